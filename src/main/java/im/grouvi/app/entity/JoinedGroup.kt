package im.grouvi.app.entity

/** A group that a user is in, as listed on the user's profile. */
class JoinedGroup {
    var channel = GroupChannel()
}
