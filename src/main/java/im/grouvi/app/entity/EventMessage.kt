package im.grouvi.app.entity

/** A line the server adds to a chat, e.g. that someone joined; its text is shown as is. */
class EventMessage : Message() {
    override val previewLabel get() = text
    override val previewText get() = ""
}
