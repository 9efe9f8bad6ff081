package im.grouvi.app.core

import im.grouvi.app.entity.Message
import rx.Observable
import rx.subjects.BehaviorSubject

/** The newest message of each of the user's channels as the last sync brought them, in memory. */
object MessagesManager {
    private val lastMessages = BehaviorSubject.create<List<Message>>(emptyList())

    fun updateLast(list: List<Message>) = lastMessages.onNext(list)

    /** The last message of each channel that has one; emits once. */
    fun getAllLastByChannels(): Observable<List<Message>> = lastMessages.first()
}
