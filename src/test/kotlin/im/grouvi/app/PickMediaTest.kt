/*
 * Tests picking and sending media: gallery photos into a chat, a profile picture shot by a camera
 * app and cropped, a contact card, a web image, and the picker's limits on item count and video
 * length. Before each test, MediaStoreProvider is registered at both the media and the contacts
 * authorities and keeps inserted rows per URI, so the strip shows what addToGallery inserted. Each
 * test logs in by phone, opens a new group from MainActivity, opens the picker and taps thumbnails
 * after forcing a wide layout. The camera, crop and contact screens are played by writing the
 * files they would write, then handing the started intent back through receiveResult. Results are
 * checked on TestApp.server's messages, files and users, and on the chat's view model.
 */
package im.grouvi.app

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.ComponentName
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.yalantis.ucrop.UCrop
import im.grouvi.app.core.UploaderPool
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ContentMessageCache
import im.grouvi.app.entity.attachment.ContactAttachment
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.MessageStatus
import im.grouvi.app.ui.activities.AbstractChatActivity
import im.grouvi.app.ui.activities.ChatActivity
import im.grouvi.app.ui.activities.EditProfileActivity
import im.grouvi.app.ui.activities.MainActivity
import im.grouvi.app.ui.activities.WebImageSearchActivity
import im.grouvi.app.ui.extensions.ChatMessageView
import im.grouvi.app.ui.extensions.UserAvatarView
import im.grouvi.app.ui.fragments.MediaPickerFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** The host's media store: the rows a test inserts, as the device's gallery holds them. */
class MediaStoreProvider : ContentProvider() {
    /**
     * Rows keyed by the collection URI they were inserted at; LinkedHashMap keeps insertion order.
     */
    private val rows = LinkedHashMap<Uri, ArrayList<ContentValues>>()
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val list = rows.getOrPut(uri) { ArrayList() }
        // _ID is the row's 1-based place in its URI's list, so the third insert at a URI gets id 3
        // and the URI returned ends in /3.
        values!!.put(MediaStore.MediaColumns._ID, list.size + 1L)
        list += values
        return Uri.withAppendedPath(uri, list.size.toString())
    }
    /**
     * A collection URI returns its own rows. An item URI is not a key, so it falls back to its
     * parent's rows filtered to the one whose _ID is the last segment. Rows come back newest first
     * by DATE_ADDED, with only the projected columns copied.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        MatrixCursor(projection).apply {
            (rows[uri] ?: rows[Uri.parse(uri.toString().substringBeforeLast('/'))].orEmpty().filter { it.getAsLong(MediaStore.MediaColumns._ID) == uri.lastPathSegment!!.toLong() })
                .sortedByDescending { it.getAsLong(MediaStore.MediaColumns.DATE_ADDED) }.forEach { row -> addRow(projection!!.map { row.get(it) }) }
        }
    /**
     * Works on item URIs only: it removes the row with the matching _ID under the parent URI and
     * returns 1 if a row went, otherwise 0, which also covers a missing parent.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        rows[Uri.parse(uri.toString().substringBeforeLast('/'))]?.removeIf { it.getAsLong(MediaStore.MediaColumns._ID) == uri.lastPathSegment!!.toLong() }.let { if (it == true) 1 else 0 }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** Photos picked in a chat are uploaded and sent; a profile picture taken, cropped and uploaded; the picker's limits. */
@RunWith(RobolectricTestRunner::class)
class PickMediaTest {
    @get:Rule val rx = ImmediateRx()
    private val server get() = TestApp.server
    /**
     * Counter used for DATE_ADDED, so each gallery file is newer than the one added before it.
     */
    private var added = 0L

    @Before fun mediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, ContactsContract.AUTHORITY)  // the device's contacts
    }

    /**
     * Only one pixel is set, so two images of the same size come out the same; tests that compare
     * bytes use different sizes.
     */
    private fun jpeg(size: Int) = ByteArrayOutputStream().also { out ->
        ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 0xFF0000) }, "jpg", out)
    }.toByteArray()

    /** A file in the device's camera folder, listed in the media store as the camera app leaves it. */
    private fun addToGallery(name: String, bytes: ByteArray, duration: Long? = null): File {
        // Written under filesDir/DCIM; the media-store row points at this path through DATA.
        val file = File(App.context.filesDir, "DCIM/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // Passing a duration makes the row a video in the video collection; without one it is an
        // image.
        App.context.contentResolver.insert(if (duration == null) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaStore.MediaColumns.DATA, file.path); put(MediaStore.MediaColumns.DATE_ADDED, ++added)
                put(MediaStore.MediaColumns.SIZE, file.length()); put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "Camera")
                duration?.let { put(MediaStore.Video.VideoColumns.DURATION, it) }
            })
        return file
    }

    /** A group of the logged-in user, opened from the app's main screen. */
    private fun openChat(): Pair<Channel, ChatActivity> {
        val id = (server.channels.keys.maxOrNull() ?: 0) + 1
        server.channels[id] = JsonObject().apply { addProperty("id", id); addProperty("type", "group"); addProperty("privacy", "public"); addProperty("name", "Trip") }
        // The logged-in user is made a member on the server, so the chat opens for a member.
        server.memberships += AppSession.getUser()!!.id to id
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val channel = GsonFactory.gson.fromJson(server.channels[id], Channel::class.java)
        AbstractChatActivity.start(main, channel = channel)
        return channel to Robolectric.buildActivity(ChatActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** Taps attach; returns the picker and its strip of recent media. */
    private fun openPicker(chat: ChatActivity): Pair<MediaPickerFragment, RecyclerView> {
        chat.findViewById<View>(R.id.attach_button).performClick()
        idle()
        // The picker is a dialog fragment found by tag; its views are found through its dialog.
        val picker = chat.supportFragmentManager.findFragmentByTag("media_picker") as MediaPickerFragment
        val strip = picker.dialog!!.findViewById<RecyclerView>(R.id.picker_recent_items_recycler_view)
        return picker to strip
    }

    /** Lays the strip out wide enough for all its thumbnails and taps one. */
    private fun tap(strip: RecyclerView, position: Int) {
        strip.requestLayout()
        // A fixed 4000 by 300 px layout gives room for many thumbnails, so the view holder at the
        // requested position can exist.
        strip.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        strip.layout(0, 0, 4000, 300)
        strip.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.media_item_button).performClick()
    }

    /** The intent the activity started last for a result (earlier ones, e.g. the activity's own start, are skipped). */
    private fun lastStartedForResult(activity: Activity): Intent =
        generateSequence { shadowOf(activity).nextStartedActivity }.last()

    @Test
    fun twoPhotosPickedInAChatAreUploadedAndShownInTheSentMessage() {
        logInByPhone()
        val photos = listOf(addToGallery("a.jpg", jpeg(40)), addToGallery("b.jpg", jpeg(60)))
        val (channel, chat) = openChat()
        val (picker, strip) = openPicker(chat)
        val progress = HashMap<String, Float>()
        // Subscribes to each uploader as it is created and keeps its latest progress value per
        // file path.
        UploaderPool.uploaderSubject.subscribe { u -> u.progressSubject.subscribe { progress[u.path] = it } }
        tap(strip, 1); tap(strip, 2)  // after the camera tile, newest first
        val send = picker.dialog!!.findViewById<TextView>(R.id.picker_send_button)
        // The send label counts the two picked items.
        assertEquals(chat.getString(R.string.chat_attachment_send_n, 2), send.text.toString())
        send.performClick()
        idle()

        val stored = server.messages[channel.id]!!.last()["attachments"].asJsonArray.map { it.asJsonObject["media_url"].asString }
        assertEquals(2, stored.size)
        // Compared as sets, so upload order does not matter; each stored URL's last segment is the
        // key into server.files.
        assertEquals(setOf(photos[0].readBytes().toList(), photos[1].readBytes().toList()), stored.map { server.files[it.substringAfterLast('/')]!!.toList() }.toSet())
        // Both uploads reported progress up to 1.
        assertEquals(listOf(1f, 1f), progress.values.toList())
        val list = chat.findViewById<RecyclerView>(R.id.messages_recycler_view)
        val message = chat.messagesViewModel.items.last().message as ContentMessage
        assertEquals(MessageStatus.SENT, message.status)
        // The local message now carries the server's media URLs in the same order they are stored.
        assertEquals(stored, message.mediaAttachments().map { it.mediaUrl })
        assertTrue(list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView is ChatMessageView)
    }

    @Test
    fun aProfilePictureTakenCroppedAndUploadedShowsInSettingsAndTheNameIsSaved() {
        logInByPhone()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tab = showSettingsTab(main)
        tab.findViewById<View>(R.id.edit_profile_wrapper).performClick()
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        edit.findViewById<View>(R.id.edit_profile_change_picture).performClick()
        idle()
        val picker = edit.supportFragmentManager.findFragmentByTag("media_picker") as MediaPickerFragment

        // The camera app: allowed, it writes the shot where asked and keeps a copy in the gallery.
        shadowOf(edit.application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(edit.packageManager).addActivityIfNotPresent(ComponentName("camera", "camera.Shoot"))
        // The filter with the default category lets ACTION_IMAGE_CAPTURE resolve to the camera
        // activity.
        shadowOf(edit.packageManager).addIntentFilterForActivity(ComponentName("camera", "camera.Shoot"), IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        picker.dialog!!.findViewById<View>(R.id.picker_photo_button).performClick()
        val camera = lastStartedForResult(edit)
        val shot = jpeg(80)
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("im.grouvi.app.fileprovider", output.authority)
        File(App.context.getExternalFilesDir(null), "camera/" + output.lastPathSegment).writeBytes(shot)  // the file the provider gives out
        // The gallery copy is added before the result and must be gone afterwards, so handling the
        // camera result deletes it.
        val copy = addToGallery("copy.jpg", shot)
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, Intent())
        assertTrue(!copy.exists())

        // The crop screen crops it into the file it is given.
        val crop = lastStartedForResult(edit)
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.component!!.className)
        // The crop screen receives the shot's bytes unchanged.
        assertArrayEquals(shot, File(crop.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI)!!.path!!).readBytes())
        val cropped = jpeg(50)
        // Writing to the output URI plays the crop screen's result.
        File(crop.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!.path!!).writeBytes(cropped)
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, Intent())
        idle()

        val user = server.users[AppSession.getUser()!!.id]!!
        val avatar = user["avatar"].asString
        // The avatar stored on the server is the cropped image, byte for byte.
        assertArrayEquals(cropped, server.files[avatar.substringAfterLast('/')])
        val header = tab.findViewById<UserAvatarView>(R.id.avatar_image_view)
        // The settings header's image controller refers to the new avatar URL.
        assertTrue(header.avatarDraweeView.controller.toString().contains(avatar))

        edit.findViewById<EditText>(R.id.edit_profile_name).setText("Nora Price")
        edit.findViewById<View>(R.id.edit_profile_save).performClick()
        idle()
        // The server's user object read above is the one the save updates in place.
        assertEquals("Nora Price", user["full_name"].asString)
        assertEquals("Nora Price", tab.findViewById<TextView>(R.id.username).text.toString())
        assertTrue(edit.isFinishing)
    }

    @Test
    fun cameraAllowedAfterTheScreenIsRecreatedLeavesThePickerOpen() {
        logInByPhone()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        showSettingsTab(main).findViewById<View>(R.id.edit_profile_wrapper).performClick()
        // Keeps the controller rather than the activity, so recreate can replace the activity and
        // get returns the new one.
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        edit.get().findViewById<View>(R.id.edit_profile_change_picture).performClick()
        idle()
        (edit.get().supportFragmentManager.findFragmentByTag("media_picker") as MediaPickerFragment).dialog!!.findViewById<View>(R.id.picker_photo_button).performClick()
        val asked = shadowOf(edit.get()).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        // The screen is recreated between the permission request and its answer, which then goes
        // to the new activity with the original request code.
        edit.recreate()
        idle()
        edit.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        // The picker is still attached after the recreation and the grant.
        assertNotNull(edit.get().supportFragmentManager.findFragmentByTag("media_picker"))
    }

    @Test
    fun thePickerRefusesMoreThanTheLimitAndTooLongVideos() {
        logInByPhone()
        // One video longer than MAX_VIDEO_DURATION is added first, which makes it the oldest item.
        addToGallery("long.mp4", ByteArray(10), Constants.MAX_VIDEO_DURATION + 1000)
        // One photo more than MEDIA_UPLOAD_LIMIT allows.
        repeat(Constants.MEDIA_UPLOAD_LIMIT + 1) { addToGallery("p$it.jpg", jpeg(8)) }
        val (_, chat) = openChat()
        val (picker, strip) = openPicker(chat)
        tap(strip, Constants.MEDIA_UPLOAD_LIMIT + 2)  // the oldest: the video
        idle()
        assertNotNull(chat.supportFragmentManager.findFragmentByTag("ShowMaxVideoDuration"))
        // The camera tile sits at 0 and the photos at 1 to MEDIA_UPLOAD_LIMIT + 1, so this taps
        // every photo; the final tap goes past the limit and is refused.
        for (position in 1..Constants.MEDIA_UPLOAD_LIMIT + 1) tap(strip, position)
        idle()
        assertNotNull(chat.supportFragmentManager.findFragmentByTag("ShowMaxPhoto"))
        // The label stays at the limit, so the refused tap added nothing.
        assertEquals(chat.getString(R.string.chat_attachment_send_n, Constants.MEDIA_UPLOAD_LIMIT),
            picker.dialog!!.findViewById<TextView>(R.id.picker_send_button).text.toString())
    }

    @Test
    fun aRefusedUploadLeavesTheMessageFailedAndUnsent() {
        logInByPhone()
        // A zero-byte file, which the test expects the upload to refuse.
        addToGallery("empty.jpg", ByteArray(0))
        val (channel, chat) = openChat()
        val (picker, strip) = openPicker(chat)
        tap(strip, 1)
        // Attach, unlike the picker's send button, is followed by the chat's own send button.
        picker.dialog!!.findViewById<View>(R.id.picker_attach_button).performClick()
        chat.findViewById<View>(R.id.send_button).performClick()
        idle()
        // orEmpty covers a channel that has no message list on the server.
        assertTrue(server.messages[channel.id].orEmpty().isEmpty())
        assertEquals(MessageStatus.ERROR, (chat.messagesViewModel.items.last().message as ContentMessage).status)
        assertEquals(chat.getString(R.string.chat_upload_failed), ShadowToast.getTextOfLatestToast())
    }

    /** In a new chat of a new user, taps the picker's button; returns what it started for a result. */
    private fun startFromPicker(button: Int): Triple<Channel, ChatActivity, Intent> {
        logInByPhone()
        val (channel, chat) = openChat()
        openPicker(chat).first.dialog!!.findViewById<View>(button).performClick()
        return Triple(channel, chat, lastStartedForResult(chat))
    }

    @Test
    fun aContactPickedInAChatIsSentAsAContactCard() {
        val (channel, chat, pick) = startFromPicker(R.id.picker_contact_button)
        // The contact picker is started on the phones URI, which the provider registered at the
        // contacts authority answers.
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.data)
        // Inserting at the pick URI yields the row's item URI, which is handed back as the pick's
        // result.
        val row = App.context.contentResolver.insert(pick.data!!, ContentValues().apply {
            put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Carl Diaz"); put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+15550001")
        })
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, Intent().setData(row))
        idle()

        val stored = server.messages[channel.id]!!.last()["attachments"].asJsonArray[0].asJsonObject
        assertEquals(listOf("contact", "Carl Diaz", "+15550001"), listOf("type", "name", "phone").map { stored[it].asString })
        val item = chat.messagesViewModel.items.last()
        val contact = (item.message as ContentMessage).attachments.single() as ContactAttachment
        assertEquals(MessageStatus.SENT, (item.message as ContentMessage).status)
        // The card's cache is looked up by the attachment's hash code, and its rendered title
        // shows the contact's name.
        assertEquals("Carl Diaz", (item.cache as ContentMessageCache).getAttachmentCache(contact.hashCode())!!.titleLayout!!.text.toString())
    }

    @Test
    fun aWebImageChosenThroughGifIsSentAsAPhoto() {
        val (channel, chat, search) = startFromPicker(R.id.picker_gif_button)
        // The GIF button opens WebImageSearchActivity and tells it, in media_path, where to put
        // the chosen image.
        assertEquals(WebImageSearchActivity::class.java.name, search.component!!.className)
        val image = jpeg(30)
        File(search.getStringExtra("media_path")!!).apply { parentFile!!.mkdirs(); writeBytes(image) }  // as the search screen crops the chosen image
        shadowOf(chat).receiveResult(search, Activity.RESULT_OK, Intent())
        idle()
        val url = server.messages[channel.id]!!.last()["attachments"].asJsonArray[0].asJsonObject["media_url"].asString
        // The uploaded file equals what was left at media_path.
        assertArrayEquals(image, server.files[url.substringAfterLast('/')])
    }
}
