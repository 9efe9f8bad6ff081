/*
 * Binds a fixed Action to the callback run when it is chosen.
 */
package im.grouvi.app.entity

class ActionMenuItem(val action: Action, val onSelect: () -> Unit) : OptionMenuItem()
