/*
 * Backs a user profile screen with live data for the user, the title, the last-seen subtitle,
 * joined groups, and progress and footer messages. init shows any user passed in at once, then
 * asks the server for the current one and, alongside that, starts paging through the user's
 * groups. A repeated init does nothing. Reporting sends a reason key and shows the outcome as a
 * toast.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.MutableLiveData
import android.text.Spannable
import android.text.SpannableString
import android.widget.Toast
import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.ApiSubscriberNew
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.JoinedGroup
import im.grouvi.app.entity.User
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.viewmodels.BaseViewModel

/**
 * A user's profile: the user as given, then as the server has them now, and the groups they are in,
 * loaded a page after another, each page handed on as it comes.
 */
class ProfileViewModel : BaseViewModel() {
    /** Why the profile can't be shown. */
    val invalidUserLiveData = SingleLiveEvent<String>()
    val userLiveData = MutableLiveData<User>()
    val titleLiveData = MutableLiveData<String>()
    val subTitleLiveData = MutableLiveData<Spannable>()
    val joinedGroupsLiveData = MutableLiveData<List<JoinedGroup>>()
    val inProgressLiveEvent = SingleLiveEvent<Boolean>()
    val footerTextLiveEvent = SingleLiveEvent<String>()
    val reportProgressLiveEvent = SingleLiveEvent<Boolean>()

    /**
     * Groups received across all pages so far; used only to tell whether the user has none.
     */
    private var groupsCount = 0

    fun init(user: User?, userId: Long?) {
        // inited stays set, so every later call returns here.
        if (inited) return
        inited = true
        user?.let { setUser(it) }
        // The given user's id takes priority over userId. With neither, the invalid-profile
        // message is posted and nothing is requested.
        val id = user?.id ?: userId ?: return invalidUserLiveData.setValue(App.s(R.string.profile_invalid))
        subscriptions.add(ApiClient.service.getUser(id).subscribeAsync(object : ApiSubscriberNew<User>() {
            override fun onSuccess(result: User) = setUser(result)
            override fun onKnownError(message: String) = invalidUserLiveData.setValue(message)
            override fun onFailure() {
                // A failure counts as an invalid profile only when no user is shown yet; if a user
                // was passed in, that data stays.
                if (userLiveData.value == null) invalidUserLiveData.value = App.s(R.string.no_internet_connection)
            }
        }))
        // Starts at page 1 without waiting for getUser.
        loadGroups(id, 1)
    }

    private fun setUser(user: User) {
        userLiveData.value = user
        titleLiveData.value = user.fullName
        subTitleLiveData.value = SpannableString(user.lastSeenString)
    }

    private fun loadGroups(userId: Long, page: Int) {
        inProgressLiveEvent.value = true
        subscriptions.add(ApiClient.service.getUserGroups(userId, page, PAGE_SIZE).subscribeAsync(object : ApiSubscriberNew<List<JoinedGroup>>() {
            override fun onSuccess(result: List<JoinedGroup>) {
                groupsCount += result.size
                if (result.isNotEmpty()) joinedGroupsLiveData.value = result
                // A full page means there may be more, so the next one is fetched at once. 45
                // groups take pages of 20, 20 and 5; 40 groups take 20, 20 and an empty third page
                // that posts nothing.
                if (result.size == PAGE_SIZE) return loadGroups(userId, page + 1)
                inProgressLiveEvent.value = false
                // The no-groups footer appears only when all the pages together held nothing.
                if (groupsCount == 0) footerTextLiveEvent.value = App.s(R.string.profile_no_joined_groups)
            }

            override fun onFailure() {
                inProgressLiveEvent.value = false
                // A failure on any page ends the progress and shows the failure footer, even if
                // earlier pages were already delivered.
                footerTextLiveEvent.value = App.s(R.string.profile_groups_failed)
            }
        }))
    }

    /** Others can be reported by a logged-in user. */
    fun isReportEnabled() = AppSession.isLoggedIn() && userLiveData.value.let { it != null && it.id != AppSession.getUser()?.id }

    fun reportUser(reasonKey: String) {
        // With no user loaded there is nothing to report, and no progress is shown.
        val user = userLiveData.value ?: return
        reportProgressLiveEvent.value = true
        subscriptions.add(ApiClient.service.reportUser(user.id, reasonKey).subscribeAsync(object : ApiSubscriberNew<Void>() {
            override fun onSuccess() = toast(App.s(R.string.profile_report_sent))
            override fun onKnownError(message: String) = toast(message)
            override fun onFailure() = toast(App.s(R.string.profile_report_failed))
            // Progress is turned off in onFinish rather than in each outcome above.
            override fun onFinish() {
                reportProgressLiveEvent.value = false
            }
        }))
    }

    private fun toast(text: String) = Toast.makeText(App.context, text, Toast.LENGTH_LONG).show()

    companion object {
        private const val PAGE_SIZE = 20
    }
}
