package im.grouvi.app.entity

import im.grouvi.app.App
import im.grouvi.app.R

/** The chat of the session user with one other user. */
class DirectChannel : Channel() {
    var user = User()

    override val displayTitle get() = user.fullName.ifBlank { App.s(R.string.entity_unknown_user) }
    override val hasTitle get() = user.fullName.isNotBlank()
}
