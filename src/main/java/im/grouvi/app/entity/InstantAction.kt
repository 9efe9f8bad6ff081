package im.grouvi.app.entity

/** A change shown at once, before the server confirms it; rollback undoes it if the server fails. */
class InstantAction(val run: () -> Unit, val rollback: () -> Unit)
