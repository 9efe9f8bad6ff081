/*
 * Edits an existing unregistered user or creates a new one through a three-field form. The user
 * arrives as JSON in the intent and is parsed lazily. Whether it is present decides the toolbar
 * title, where the prefill comes from, and whether save updates that user by id or creates a new
 * one. A successful save publishes the returned user on AppSession.unregisteredUserUpdated and
 * closes the screen.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText

import im.grouvi.app.AppSession
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.backend.ApiAppSubscriber
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.User

/** Adds an unregistered user (a profile the app's admins keep, e.g. an article author) or edits one. */
class UnregisteredUserActivity : ToolbarActivity() {

    /**
     * Because this is nonzero, ToolbarActivity.onCreate sets the layout before this class's
     * onCreate body runs, so the lazy findViewById calls below find the fields.
     */
    override val layoutResourceId get() = R.layout.activity_unregistered_user

    private val user by lazy { intent.getStringExtra(EXTRA_USER)?.let { GsonFactory.gson.fromJson(it, User::class.java) } }
    /**
     * Index 0 is the name, 1 the description and 2 the phone, both when prefilling and when save
     * builds the request.
     */
    private val fields by lazy { listOf(R.id.full_name, R.id.description, R.id.contact_phone).map { findViewById<EditText>(it) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(if (user == null) R.string.settings_add_user_new else R.string.settings_add_user_edit)
        // Fields are prefilled only on first creation, so after recreation they keep what was
        // typed. A user's name and phone take priority over the name and phone extras.
        if (savedInstanceState == null) listOf(user?.fullName ?: intent.getStringExtra(EXTRA_NAME), user?.description, user?.contactPhone ?: intent.getStringExtra(EXTRA_PHONE))
            .forEachIndexed { i, value -> fields[i].setText(value) }
        findViewById<android.view.View>(R.id.save_button).setOnClickListener { save() }
    }

    private fun save() {
        val params = hashMapOf("full_name" to fields[0].text.toString(), "description" to fields[1].text.toString(), "contact_phone" to fields[2].text.toString())
        val request = user?.let { ApiClient.service.updateUnregisteredUser(it.id, params) } ?: ApiClient.service.createUnregisteredUser(params)
        subscribe(request, object : ApiAppSubscriber<User>() {
            override fun onSuccess(result: User) {
                AppSession.unregisteredUserUpdated.onNext(result)
                finish()
            }
        })
    }

    companion object {
        private const val EXTRA_USER = "user"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_PHONE = "phone"

        /** With no user, a new one, its name and phone filled in if given. */
        fun start(context: Context, user: User?, name: String? = null, phone: String? = null) {
            // Every extra is put even when null. The user travels as JSON and is parsed back in
            // the user property.
            context.startActivity(Intent(context, UnregisteredUserActivity::class.java)
                .putExtra(EXTRA_USER, user?.toJsonString()).putExtra(EXTRA_NAME, name).putExtra(EXTRA_PHONE, phone))
        }
    }
}
