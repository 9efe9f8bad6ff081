/*
 * Empty abstract base type for option menu entries.
 */
package im.grouvi.app.entity

abstract class OptionMenuItem
