package im.grouvi.app.core

import im.grouvi.app.entity.Message
import rx.Observable
import rx.subjects.BehaviorSubject

/**
 * The last message of each of the user's channels as the last sync brought them, in memory.
 */
object MessagesManager {
    private val lastMessages = BehaviorSubject.create<List<Message>>(emptyList())

    /** Replaces the last messages with what the server sent. */
    fun update(list: List<Message>) = lastMessages.onNext(list)

    /** One message a channel, the newest; emits once, at once. */
    fun getAllLastByChannels(): Observable<List<Message>> = lastMessages.first()
}
