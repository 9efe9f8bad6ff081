package im.grouvi.app.entity

/** A channel as the server returns it to its new member, e.g. after creating a group. */
class ChannelMembership {
    lateinit var channel: Channel
}
