package im.grouvi.app.core

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.ExploreCounters
import im.grouvi.app.entity.User
import rx.subjects.PublishSubject

/** Lists the server keeps for everyone (explore counters, recommended users): the last fetched copy and a stream of fresh ones. */
object RemoteDataManager {
    var exploreUserCounts: ExploreCounters? = null
        private set
    val exploreUserCountsSubject: PublishSubject<ExploreCounters> = PublishSubject.create()

    var recommendedUsers: List<User>? = null
        private set
    val recommendedUsersSubject: PublishSubject<List<User>> = PublishSubject.create()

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
