package im.grouvi.app.core

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.ExploreCounters
import im.grouvi.app.entity.User
import rx.subjects.BehaviorSubject

/** Lists the server keeps for everyone (explore counters, recommended users): the last fetched copy and a stream of fresh ones, which hands a late subscriber the latest. */
object RemoteDataManager {
    var exploreUserCounts: ExploreCounters? = null
        private set
    val exploreUserCountsSubject: BehaviorSubject<ExploreCounters> = BehaviorSubject.create()

    var recommendedUsers: List<User>? = null
        private set
    val recommendedUsersSubject: BehaviorSubject<List<User>> = BehaviorSubject.create()

    fun syncExploreUserCounts() {
        subscribeInBackground(ApiClient.service.getExploreUserCounts().doOnNext {
            exploreUserCounts = it
            exploreUserCountsSubject.onNext(it)
        })
    }

    fun syncRecommendedUsers() {
        subscribeInBackground(ApiClient.service.getRecommendedUsers().doOnNext {
            recommendedUsers = it
            recommendedUsersSubject.onNext(it)
        })
    }
}
