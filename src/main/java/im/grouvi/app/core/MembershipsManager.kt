package im.grouvi.app.core

import im.grouvi.app.entity.Membership
import rx.Observable
import rx.subjects.BehaviorSubject

/** The session user's memberships as the last sync brought them, in memory. */
object MembershipsManager {
    private val memberships = BehaviorSubject.create<List<Membership>>(emptyList())

    fun update(list: List<Membership>) = memberships.onNext(list)

    /** The current memberships; emits once. */
    fun get(): Observable<List<Membership>> = memberships.first()
}
