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

    fun init(user: User?, userId: Long?) {
        if (inited) return
        inited = true
        user?.let { setUser(it) }
        val id = user?.id ?: userId ?: return invalidUserLiveData.setValue(App.s(R.string.profile_invalid))
        subscriptions.add(ApiClient.service.getUser(id).subscribeAsync(object : ApiSubscriberNew<User>() {
            override fun onSuccess(result: User) = setUser(result)
            override fun onKnownError(message: String) = invalidUserLiveData.setValue(message)
            override fun onFailure() {
                if (userLiveData.value == null) invalidUserLiveData.value = App.s(R.string.no_internet_connection)
            }
        }))
        inProgressLiveEvent.value = true
        // A row shows whether the session user is in its group too: their groups are listed first.
        val me = AppSession.getUser()?.takeIf { AppSession.isLoggedIn() && it.id != id }
        if (me == null) showGroups(id)
        else {
            AppSession.joinedChannelIds.clear()
            loadGroups(me.id, { page -> AppSession.joinedChannelIds += page.map { it.channel.id } }) { showGroups(id) }
        }
    }

    private fun setUser(user: User) {
        userLiveData.value = user
        titleLiveData.value = user.fullName
        subTitleLiveData.value = SpannableString(user.lastSeenString)
    }

    private fun showGroups(userId: Long) {
        var count = 0
        loadGroups(userId, {
            count += it.size
            if (it.isNotEmpty()) joinedGroupsLiveData.value = it
        }) { loaded ->
            inProgressLiveEvent.value = false
            if (!loaded) footerTextLiveEvent.value = App.s(R.string.profile_groups_failed)
            else if (count == 0) footerTextLiveEvent.value = App.s(R.string.profile_no_joined_groups)
        }
    }

    /** Hands on the user's groups a page after another, then tells whether all came. */
    private fun loadGroups(userId: Long, onPage: (List<JoinedGroup>) -> Unit, page: Int = 1, done: (Boolean) -> Unit) {
        subscriptions.add(ApiClient.service.getUserGroups(userId, page, PAGE_SIZE).subscribeAsync(object : ApiSubscriberNew<List<JoinedGroup>>() {
            override fun onSuccess(result: List<JoinedGroup>) {
                onPage(result)
                if (result.size == PAGE_SIZE) loadGroups(userId, onPage, page + 1, done) else done(true)
            }

            override fun onFailure() = done(false)
        }))
    }

    /** Others can be reported by a logged-in user. */
    fun isReportEnabled() = AppSession.isLoggedIn() && userLiveData.value.let { it != null && it.id != AppSession.getUser()?.id }

    fun reportUser(reasonKey: String) {
        val user = userLiveData.value ?: return
        reportProgressLiveEvent.value = true
        subscriptions.add(ApiClient.service.reportUser(user.id, reasonKey).subscribeAsync(object : ApiSubscriberNew<Void>() {
            override fun onSuccess() = toast(App.s(R.string.profile_report_sent))
            override fun onKnownError(message: String) = toast(message)
            override fun onFailure() = toast(App.s(R.string.profile_report_failed))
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
