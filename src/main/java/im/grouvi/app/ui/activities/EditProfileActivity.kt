/*
 * Every profile change goes through update, which sends a map of fields to the server. On success
 * it replaces the local user, stores it in the session and redraws the avatar before running a
 * follow-up step. The Save button sends the name. The media picker's callbacks handle the picture:
 * a new picture is uploaded first and the value the upload returns is sent as the avatar, while a
 * removal sends an empty avatar.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.widget.EditText
import android.widget.Toast

import im.grouvi.app.AppSession
import im.grouvi.app.Constants
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.backend.ApiAppSubscriber
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.UploaderPool
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.User
import im.grouvi.app.ui.extensions.UserAvatarView
import im.grouvi.app.ui.fragments.MediaPickerFragment

import java.util.UUID

/**
 * Editing the user's profile: the picture (picked in the media picker's profile mode, then uploaded;
 * or removed) and the name, saved to the server and kept in the session, which the Settings header shows.
 */
class EditProfileActivity : ToolbarActivity(), MediaPickerFragment.PhotoListener {
    override val layoutResourceId = R.layout.activity_edit_profile

    /**
     * Decoded from the intent's JSON and replaced by each server answer, so the picker's remove
     * option follows the latest avatar.
     */
    private lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_edit_profile)
        user = GsonFactory.gson.fromJson(intent.getStringExtra(Constants.KEY_USER), User::class.java)
        val name = findViewById<EditText>(R.id.edit_profile_name)
        name.setText(user.fullName)
        showUser(user)
        findViewById<android.view.View>(R.id.edit_profile_avatar).setOnClickListener { openPicker() }
        findViewById<android.view.View>(R.id.edit_profile_change_picture).setOnClickListener { openPicker() }
        findViewById<android.view.View>(R.id.edit_profile_save).setOnClickListener {
            // A blank or whitespace-only name is refused with a toast. Otherwise the trimmed name
            // is sent, and the screen closes only after the server accepts it.
            if (name.text.isBlank()) Toast.makeText(this, R.string.edit_profile_name_empty, Toast.LENGTH_LONG).show()
            else update(mapOf("full_name" to name.text.toString().trim())) { Toast.makeText(this, R.string.edit_profile_saved, Toast.LENGTH_SHORT).show(); finish() }
        }
    }

    private fun showUser(user: User) = findViewById<UserAvatarView>(R.id.edit_profile_avatar).load(user)

    /**
     * The picker crops to an oval and allows one item. It offers removal only when the user has an
     * avatar, and it gets the user's name as its web search text.
     */
    private fun openPicker() = MediaPickerFragment().apply {
        arguments = Bundle().apply {
            putInt("picker_fragment_mode", MediaPickerFragment.MODE_USER_PROFILE_ATTACH)
            putBoolean("crop_oval", true)
            putBoolean("allow_image_remove", user.avatar != null)
            putString("search_web_text", user.fullName)
            putInt("max_selectable_items", 1)
        }
    }.show(supportFragmentManager, "media_picker")

    /** The cropped picture: uploaded, then made the user's picture. */
    override fun onMediaSelect(mediaPath: String) {
        // A random UUID name with a .jpg suffix gives each upload a distinct file name.
        subscribe(UploaderPool.upload(mediaPath, UUID.randomUUID().toString() + ".jpg"), object : ApiAppSubscriber<String>() {
            override fun onSuccess(result: String) = update(mapOf("avatar" to result)) {}
        })
    }

    /**
     * An empty avatar value is sent for a removal. There is no follow-up step, so the screen stays
     * open.
     */
    override fun onMediaRemove() = update(mapOf("avatar" to "")) {}

    /**
     * then runs only on success, after the user, the session and the avatar view are updated.
     */
    private fun update(params: Map<String, String>, then: () -> Unit) {
        subscribe(ApiClient.service.updateProfile(params), object : ApiAppSubscriber<User>() {
            override fun onSuccess(result: User) {
                user = result
                AppSession.updateUser(result)
                showUser(result)
                then()
            }
        })
    }

    companion object {
        /** The screen hands back no result (the session user carries the changes), so fragment is not needed. */
        fun start(context: Context, user: User, fragment: Fragment? = null) {
            context.startActivity(Intent(context, EditProfileActivity::class.java).putExtra(Constants.KEY_USER, user.toJsonString()))
        }
    }
}
