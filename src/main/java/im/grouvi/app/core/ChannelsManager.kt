package im.grouvi.app.core

import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.Privacy
import rx.Observable
import rx.subjects.BehaviorSubject

/**
 * The user's channels as the last sync brought them, in memory.
 */
object ChannelsManager {
    private val channels = BehaviorSubject.create<List<Channel>>(emptyList())

    /** Replaces the channels with what the server sent. */
    fun update(list: List<Channel>) = channels.onNext(list)

    /** The current channels; emits once. */
    fun get(): Observable<List<Channel>> = channels.first()

    fun contains(channelId: Long) = channels.value.any { it.id == channelId }

    /** The channel of that privacy among the current ones, or null; emits once. */
    fun getByPrivacy(privacy: Privacy): Observable<Channel?> =
        channels.first().map { list -> list.firstOrNull { (it as? GroupChannel)?.privacy == privacy } }
}
