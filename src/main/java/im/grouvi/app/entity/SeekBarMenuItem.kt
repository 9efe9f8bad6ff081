package im.grouvi.app.entity

/** A menu item with a seek bar; onSelect gets the value chosen. */
class SeekBarMenuItem(val onSelect: (Float) -> Unit) : OptionMenuItem()
