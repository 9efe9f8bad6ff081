/*
 * Shows a user's profile screen. The launching intent carries the user as JSON, a user id, or
 * both, and these are handed to a ProfileViewModel. The activity then observes that view model's
 * live data to fill in the avatar, the toolbar title and subtitle, the joined-groups list with its
 * progress and message footer, and the enabled state of the call and message buttons. Taps on a
 * group, the avatar, the message button or the call button open other screens. The report menu
 * item opens a reason dialog, and the chosen reason goes back to the view model. The lateinit
 * viewModel is assigned only in onPreCreate, so every later callback depends on that hook having
 * run.
 */
package im.grouvi.app.ui.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import im.grouvi.app.Constants
import im.grouvi.app.GsonFactory
import im.grouvi.app.adapters.ProfilePageAdapter
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.JoinedGroup
import im.grouvi.app.entity.User
import im.grouvi.app.helpers.LinkClickHelper
import im.grouvi.app.ui.dialogs.InvalidProfileDialogFragment
import im.grouvi.app.ui.dialogs.ProgressDialogFragment
import im.grouvi.app.ui.dialogs.ReportReasonDialogFragment
import im.grouvi.app.ui.extensions.UserAvatarView
import im.grouvi.app.ui.fragments.DirectChatHelperFragment

import org.jetbrains.anko.childrenSequence

import phill.app.R

class ProfileActivity : ToolbarActivity(), ProfilePageAdapter.Listener, ReportReasonDialogFragment.Listener {

    //views
    private lateinit var adapter: ProfilePageAdapter
    private lateinit var avatarImageView: UserAvatarView
    private lateinit var sendMessageBtn: LinearLayout
    private lateinit var callBtn: LinearLayout

    //vm
    private lateinit var viewModel: ProfileViewModel

    override val layoutResourceId: Int
        get() = im.grouvi.app.R.layout.activity_profile_layout

    override fun onPreCreate() {
        super.onPreCreate()
        // Scoped to this activity through ViewModelProviders, so the same instance is kept while
        // the activity is recreated on a configuration change.
        viewModel = ViewModelProviders.of(this)[ProfileViewModel::class.java]

        //prepare user data
        val user: User? = intent.getStringExtra(keyUser)?.let {
            // A malformed user string is logged and becomes null, so init gets no user instead of
            // the activity crashing.
            try {
                GsonFactory.gson.fromJson<User>(it, object : TypeToken<User>() {}.type)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
        }

        // getLongExtra needs a default, so hasExtra decides between the id and null. Without that
        // check a missing id would arrive as 0. For example, start(context, user = u) leads to
        // init(u, null).
        viewModel.init(
            user,
            if (intent.hasExtra(keyUserId)) intent.getLongExtra(keyUserId, 0) else null
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        adapter = ProfilePageAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view).apply {
            adapter = this@ProfileActivity.adapter
            layoutManager = LinearLayoutManager(this@ProfileActivity)
        }

        avatarImageView = findViewById(R.id.avatar_image_view)
        sendMessageBtn = findViewById(im.grouvi.app.R.id.send_message)
        callBtn = findViewById(im.grouvi.app.R.id.call)

        sendMessageBtn.setOnClickListener { onSendMessageClick() }
        callBtn.setOnClickListener { onCallClick() }

        viewModel.invalidUserLiveData?.observe(this, Observer {
            it?.let {
                InvalidProfileDialogFragment.newInstance(it)
                    .show(supportFragmentManager, "invalid_profile")
            }
        })

        // Each new user value redraws the avatar, both buttons and the info rows. It then
        // invalidates the options menu so that onPrepareOptionsMenu re-checks isReportEnabled for
        // this user.
        viewModel.userLiveData?.observe(this, Observer { user ->
            user?.let {
                //avatar
                setUserAvatar(it)

                //enable/disable call button
                val isCallEnabled = !TextUtils.isEmpty(user.contactPhone)
                // The container's clickability and its children's enabled state change together,
                // so a disabled button also looks disabled. An empty or null contactPhone gives
                // isCallEnabled = false.
                callBtn.apply {
                    isClickable = isCallEnabled
                    for (child in childrenSequence()) {
                        child.isEnabled = isCallEnabled
                    }
                }

                //enable/disable message button depending if user is registered
                sendMessageBtn.apply {
                    // Unregistered users cannot be messaged, so the message button is turned off
                    // in the same way as the call button.
                    isClickable = !user.unregistered
                    for (child in childrenSequence()) {
                        child.isEnabled = !user.unregistered
                    }
                }

                //set user info
                adapter.setUserInfo(user)

                //update options menu
                invalidateOptionsMenu()
            }
        })

        viewModel.titleLiveData?.observe(this, Observer {
            it?.let {
                setToolbarTitle(it)
            }
        })

        viewModel.subTitleLiveData?.observe(this, Observer {
            it?.let {
                setToolbarSubTitle(it)
            }
        })

        viewModel.joinedGroupsLiveData?.observe(this, Observer {
            it?.let { adapter.addGroups(it) }
        })

        //footer progress
        viewModel.inProgressLiveEvent.observe(this, Observer {
            // A null value counts as false and hides the footer spinner.
            if (it == true) adapter.setFooterInProgress(true) else adapter.setFooterInProgress(false)
        })

        //footer text
        viewModel.footerTextLiveEvent.observe(this, Observer {
            it?.let { adapter.setFooterMessage(it) }
        })

        //report user progress live event
        viewModel.reportProgressLiveEvent.observe(this, Observer {
            // Shows or hides the progress dialog tagged "report_progress" according to the emitted
            // flag.
            it?.let { ProgressDialogFragment.toggle(supportFragmentManager, "report_progress", it) }
        })
    }

    override fun onStop() {
        closeOptionsMenu()
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(im.grouvi.app.R.menu.user_profile, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Runs every time the menu is prepared, so the report item follows whatever the view model
        // currently allows.
        menu.findItem(im.grouvi.app.R.id.menu_action_report_user).isVisible = viewModel.isReportEnabled()

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            im.grouvi.app.R.id.menu_action_report_user -> {
                // The dialog answers through ReportReasonDialogFragment.Listener, which this
                // activity implements in onReportWithReason.
                ReportReasonDialogFragment().show(supportFragmentManager, "report_reason")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onGroupClick(joinedGroup: JoinedGroup) {
        AbstractChatActivity.start(this, channel = joinedGroup.channel)
    }

    fun onSendMessageClick() {
        // Does nothing until a user with an id has been emitted.
        viewModel.userLiveData?.value?.id?.let {
            DirectChatHelperFragment.start(this, it)
        }
    }

    private fun onCallClick() {
        viewModel.userLiveData?.value?.formattedPhoneNumber?.let {
            LinkClickHelper.openDialActivity(it)
        }
    }

    /**
     * Opens the full-size avatar viewer only when the user has a non-empty avatar. The user is
     * passed along as JSON under Constants.KEY_USER.
     */
    private fun onAvatarClick() {
        viewModel.userLiveData?.value?.let { user ->
            if (!TextUtils.isEmpty(user.avatar)) {
                startActivity(
                    Intent(this, ProfileAvatarViewActivity::class.java).apply {
                        putExtra(Constants.KEY_USER, user.toJsonString())
                    }
                )
            }
        }
    }

    override fun onReportWithReason(reasonKey: String) {
        viewModel.reportUser(reasonKey)
    }

    private fun setUserAvatar(user: User) {
        avatarImageView.load(user)
        // Called on every user update, and each call replaces the previous click listener.
        avatarImageView.setOnClickListener { onAvatarClick() }
    }

    companion object {
        private const val keyUser = "user"
        private const val keyUserId = "user_id"

        /**
         * Both extras are optional and are written only when non-null. The activity decodes them
         * in onPreCreate under the same keys.
         */
        fun start(
            context: Context,
            user: User? = null,
            userId: Long? = null,
            fragment: Fragment? = null
        ) {
            val intent = Intent(context, ProfileActivity::class.java).apply {
                if (user != null) putExtra(keyUser, user.toJsonString())
                if (userId != null) putExtra(keyUserId, userId)
            }
            // startActivity returns Unit, so the context is used only when fragment is null. For
            // example, start(ctx, userId = 5, fragment = f) launches from f, so a result or back
            // stack tied to the fragment stays with it.
            fragment?.startActivity(intent) ?: kotlin.run { context.startActivity(intent) }
        }
    }
}
