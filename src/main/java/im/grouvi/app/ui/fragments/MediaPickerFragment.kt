/*
 * Shows a bottom dialog for picking media: a horizontal strip of recent gallery items plus buttons
 * for the album picker, camera photo or video, web image search, GIF, contact or group sharing,
 * payment and image removal. In chat attach mode, results go to the host's ChatListener as
 * MediaEntry lists. In the other mode a single image is cropped and its path goes to
 * PhotoListener. onCreate reads the arguments and fixes targetFileName, from which the camera,
 * crop and web-search file paths are all derived. onCreateDialog builds the views and subscribes
 * to MediaLoader.subject, whose emissions rebuild the adapter, and onActivityResult dispatches
 * each returning activity by request code.
 */
package im.grouvi.app.ui.fragments

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.yalantis.ucrop.UCrop

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.Constants
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.MediaAdapter
import im.grouvi.app.core.LogHelper
import im.grouvi.app.entity.Gallery
import im.grouvi.app.entity.MediaEntry
import im.grouvi.app.entity.payment.BasePaymentAccount
import im.grouvi.app.gallery.MediaLoader
import im.grouvi.app.helpers.Helper
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.helpers.MediaHelper
import im.grouvi.app.ui.activities.AlbumPickerActivity
import im.grouvi.app.ui.activities.WebImageSearchActivity
import im.grouvi.app.ui.dialogs.AlertDialogFragment

import java.io.File
import java.util.ArrayList
import java.util.UUID

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class MediaPickerFragment : AppDialogFragment() {

    /**
     * Bundle key under which targetFileName survives recreation.
     */
    private val FILE_NAME = "file_name"

    /**
     * Implemented by the host activity and picked up by a safe cast in onActivityCreated;
     * sendImmediately is true only from the send button.
     */
    interface ChatListener {

        fun onPaymentAttach()

        fun onMediasSelect(entries: List<MediaEntry>, sendImmediately: Boolean = false)

        fun onGifClick()

        fun onContactShareClick()

        fun onGroupShareClick()

    }

    /**
     * Receives a single image path after cropping or web search, or a removal request; also
     * obtained from the host activity.
     */
    interface PhotoListener {

        fun onMediaSelect(mediaPath: String)

        fun onMediaRemove()

    }

    private var chatListener: ChatListener? = null
    private var photoListener: PhotoListener? = null

    /**
     * Holds MODE_CHAT_ATTACH or MODE_USER_PROFILE_ATTACH; every check compares against
     * MODE_CHAT_ATTACH, so any other value takes the single-image branches.
     */
    private var mode: Int = 0
    private var channelId: Long = 0
    private var showPaymentAttachButton: Boolean = false
    private var showGroupShareButton: Boolean = false
    private var cropOval: Boolean = false
    /**
     * Set in onCreateDialog when more than five buttons are visible; onChangeSelectedItems then
     * overrides it as the selection changes.
     */
    private var doubleLinedButtons: Boolean = false

    private var buttonsFirstLine: LinearLayout? = null
    private var buttonsSecondLine: LinearLayout? = null

    private var galleryButton: TextView? = null
    private var searchWebButton: TextView? = null
    private var photoButton: TextView? = null
    private var videoButton: TextView? = null
    private var shareGroupButton: TextView? = null
    private var contactButton: TextView? = null
    private var sendGifButton: TextView? = null
    private var attachButton: TextView? = null
    private var attachPaymentButton: TextView? = null
    private var removeImageButton: TextView? = null
    private var cancelButton: TextView? = null
    private var sendButton: TextView? = null

    /**
     * Visible buttons in display order, rebuilt by initButtons; layoutButtons splits this list
     * across the two rows.
     */
    private val buttons = ArrayList<View?>()

    private var recentItemsRecyclerView: RecyclerView? = null
    private var mediaAdapter: MediaAdapter? = null
    /**
     * Created in initAdapter and also used by onActivityResult to report errors; it stays null
     * until the first gallery emission, so errors reported before then are not shown.
     */
    private var onAction: MediaAdapter.OnAction? = null

    private var subscription: Subscription? = null

    private var rootView: View? = null

    /**
     * Both values are filled in initAdapter from the arguments and also passed on to the album
     * picker, so before the first gallery emission they are still false and 0.
     */
    private var selectModeMultiple: Boolean = false
    private var maxSelectableItems: Int = 0

    /**
     * Random base name shared by imageFile, videoFile and cacheImagePath; the camera and crop
     * activities write to files named from it.
     */
    private var targetFileName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fragment's own saved state is still read from savedInstanceState below.
        super.onCreate(null)
        // Bundle.getInt returns 0 for a missing key, which equals MODE_CHAT_ATTACH; the elvis
        // default only applies when there are no arguments at all.
        mode = arguments?.getInt("picker_fragment_mode") ?: MODE_CHAT_ATTACH
        channelId = arguments?.getLong("channel_id") ?: 0
        showPaymentAttachButton = arguments?.getBoolean("show_payment_attach_button", false) ?: false
        showGroupShareButton = arguments?.getBoolean("show_group_share_button", false) ?: false
        cropOval = arguments?.getBoolean("crop_oval", false) ?: false
        // Reusing the saved name lets a result that arrives after recreation find the file the
        // camera or crop step wrote.
        if (savedInstanceState != null) {
            targetFileName = savedInstanceState.getString(FILE_NAME)
        } else {
            targetFileName = UUID.randomUUID().toString().toLowerCase()
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(FILE_NAME, targetFileName)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Uses the bottom dialog style; the window below is stretched to full width and pinned to
        // the bottom.
        val builder = activity?.let { AlertDialog.Builder(it, R.style.BottomDialog) }

        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_media_picker, null)
        builder?.setView(rootView)

        recentItemsRecyclerView = rootView!!.findViewById<RecyclerView>(R.id.picker_recent_items_recycler_view)
        // Gives every thumbnail the same left and right margin.
        recentItemsRecyclerView!!.addItemDecoration(
                ItemDecoration(
                        LayoutHelper.dimenToPx(R.dimen.picker_image_margin_left),
                        LayoutHelper.dimenToPx(R.dimen.picker_image_margin_right)
                )
        )
        // With no item animator, selection changes and data reloads redraw without animation.
        recentItemsRecyclerView!!.setItemAnimator(null)

        buttonsFirstLine = rootView!!.findViewById<LinearLayout>(R.id.picker_buttons_first_line)
        buttonsSecondLine = rootView!!.findViewById<LinearLayout>(R.id.picker_buttons_second_line)

        galleryButton = rootView!!.findViewById<TextView>(R.id.picker_gallery_button)
        searchWebButton = rootView!!.findViewById<TextView>(R.id.picker_web_button)
        photoButton = rootView!!.findViewById<TextView>(R.id.picker_photo_button)
        videoButton = rootView!!.findViewById<TextView>(R.id.picker_video_button)
        shareGroupButton = rootView!!.findViewById<TextView>(R.id.picker_share_group_button)
        contactButton = rootView!!.findViewById<TextView>(R.id.picker_contact_button)
        sendGifButton = rootView!!.findViewById<TextView>(R.id.picker_gif_button)
        attachPaymentButton = rootView!!.findViewById<TextView>(R.id.picker_attach_payment_button)
        removeImageButton = rootView!!.findViewById<TextView>(R.id.picker_remove_image_button)
        cancelButton = rootView!!.findViewById<TextView>(R.id.picker_cancel_button)
        attachButton = rootView!!.findViewById<TextView>(R.id.picker_attach_button)
        sendButton = rootView!!.findViewById<TextView>(R.id.picker_send_button)

        // Must run before initButtons, because initButtons collects only the buttons that are
        // VISIBLE at that moment.
        setButtonVisibilities()

        recentItemsRecyclerView!!.setLayoutManager(LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false))
        recentItemsRecyclerView!!.setHasFixedSize(true)

        galleryButton?.setOnClickListener { loadImageFromGallery() }
        removeImageButton?.setOnClickListener { removeImage() }
        searchWebButton?.setOnClickListener { loadImageFromWeb() }
        photoButton?.setOnClickListener { loadImageFromCamera() }
        videoButton?.setOnClickListener { loadVideoFromCamera() }
        sendGifButton?.setOnClickListener { onGifPickerClick() }
        contactButton?.setOnClickListener { onContactShareClick() }
        shareGroupButton?.setOnClickListener { onGroupShareClick() }
        cancelButton?.setOnClickListener { dismiss() }
        // Forwards the adapter's selection with sendImmediately left false, so the host only
        // attaches it; the send button passes true instead.
        attachButton?.setOnClickListener {
            mediaAdapter?.getPhotoSelectedEntries()?.let { entries -> chatListener?.onMediasSelect(entries) }
            dismiss()
        }
        sendButton?.setOnClickListener {
            sendPhotoAttachments()
        }

        val dialog = builder?.create()
        val window = dialog?.window
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.BOTTOM)

        // Every emission is delivered on the main thread and replaces the adapter through
        // initAdapter; the subscription is released in dismiss.
        subscription = MediaLoader.subject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Gallery> {
                    override fun call(gallery: Gallery) {
                        initAdapter(gallery)
                    }
                })

        // The reload is requested only after the subscription above is in place.
        MediaLoader.reload()
        initButtons()
        // With six visible buttons the flag is true, and layoutButtons puts three in each row;
        // five or fewer stay on one row.
        doubleLinedButtons = (buttons.size > 5)
        layoutButtons()

        return dialog!!
    }

    /**
     * Applies the mode rules to the buttons. The share-group and contact buttons both follow
     * showGroupShareButton. In chat mode the payment button is never hidden; it only gets a click
     * listener when the user's first merchant account uses an available payment service, and
     * otherwise it shows the disabled drawable and does nothing. In the other mode the remove
     * button is hidden unless allow_image_remove is true, and is otherwise left as it is.
     */
    private fun setButtonVisibilities() {
        shareGroupButton!!.visibility = if (showGroupShareButton) View.VISIBLE else View.GONE
        contactButton!!.visibility = if (showGroupShareButton) View.VISIBLE else View.GONE
        if (mode == MODE_CHAT_ATTACH) {
            searchWebButton?.visibility = View.GONE
            removeImageButton?.visibility = View.GONE
            photoButton?.visibility = View.GONE
            cancelButton?.visibility = View.GONE

            if (showPaymentAttachButton && AppSession.user != null
                    && !AppSession.user!!.merchantAccounts.isEmpty()
                    && Helper.getAvailablePaymentServicesNames().contains((AppSession.user!!.merchantAccounts[0] as BasePaymentAccount).paymentService)) {

                attachPaymentButton?.setOnClickListener(
                        View.OnClickListener { _ ->
                            chatListener?.onPaymentAttach()
                            dismiss()
                        }
                )
            } else {
                attachPaymentButton?.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.button_picker_attach_payment_disabled, 0, 0)
            }
        } else {
            videoButton?.visibility = View.GONE
            attachPaymentButton?.visibility = View.GONE
            sendGifButton?.visibility = View.GONE
            searchWebButton?.visibility = View.VISIBLE
            if (arguments?.getBoolean("allow_image_remove", false) != true) {
                removeImageButton?.visibility = View.GONE
            }
        }
    }

    /**
     * Order here is the on-screen order. Cancel and attach are added as a pair when cancel is
     * visible, even if attach is gone. When neither payment nor attach is visible, cancel is left
     * out entirely. In the non-chat mode with nothing selected, for example, cancel is visible but
     * is not placed in a row.
     */
    private fun initButtons() {
        buttons.clear()
        if (galleryButton?.visibility == View.VISIBLE)
            buttons.add(galleryButton)
        if (searchWebButton?.visibility == View.VISIBLE)
            buttons.add(searchWebButton)
        if (photoButton?.visibility == View.VISIBLE)
            buttons.add(photoButton)
        if (videoButton?.visibility == View.VISIBLE)
            buttons.add(videoButton)
        if (shareGroupButton?.visibility == View.VISIBLE) {
            buttons.add(shareGroupButton)
        }
        if (contactButton?.visibility == View.VISIBLE) {
            buttons.add(contactButton)
        }
        if (sendGifButton?.visibility == View.VISIBLE)
            buttons.add(sendGifButton)
        if (attachPaymentButton?.visibility == View.VISIBLE)
            buttons.add(attachPaymentButton)
        if (removeImageButton?.visibility == View.VISIBLE)
            buttons.add(removeImageButton)

        if (attachPaymentButton?.visibility == View.VISIBLE || attachButton?.visibility == View.VISIBLE) {
            if (cancelButton?.visibility == View.VISIBLE) {
                buttons.add(cancelButton)
                buttons.add(attachButton)
            } else if (attachButton?.visibility == View.VISIBLE) {
                buttons.add(attachButton)
            }
        }

        if (sendButton?.visibility == View.VISIBLE)
            buttons.add(sendButton)
    }

    /**
     * Rebuilds the list, then detaches every view from both rows before re-adding, since a view
     * can be added to only one parent. The split is at size / 2, so an odd count puts the extra
     * button in the second row: seven buttons become three and four.
     */
    private fun layoutButtons() {
        initButtons()
        buttonsFirstLine?.removeAllViews()
        buttonsSecondLine?.removeAllViews()

        if (doubleLinedButtons) {
            for (button in buttons.subList(0, buttons.size / 2)) {
                buttonsFirstLine?.addView(button)
            }
            for (button in buttons.subList(buttons.size / 2, buttons.size)) {
                buttonsSecondLine?.addView(button)
            }
        } else {
            for (button in buttons) {
                buttonsFirstLine?.addView(button)
            }
        }

    }

    /**
     * Resets all buttons to VISIBLE, reapplies the mode rules, and then applies the given
     * visibility only to the buttons that survive those rules. Passing GONE hides everything the
     * mode would show, while VISIBLE restores the mode's default set.
     */
    private fun setAllButtonsVisibility(visibility: Int) {
        galleryButton!!.visibility = View.VISIBLE
        searchWebButton!!.visibility = View.VISIBLE
        photoButton!!.visibility = View.VISIBLE
        videoButton!!.visibility = View.VISIBLE
        shareGroupButton!!.visibility = View.VISIBLE
        contactButton!!.visibility = View.VISIBLE
        sendGifButton!!.visibility = View.VISIBLE
        attachButton!!.visibility = View.VISIBLE
        attachPaymentButton!!.visibility = View.VISIBLE
        removeImageButton!!.visibility = View.VISIBLE
        cancelButton!!.visibility = View.VISIBLE
        sendButton!!.visibility = View.VISIBLE
        setButtonVisibilities()
        initButtons()
        for (button in buttons) {
            button!!.visibility = visibility
        }
    }

    private fun onGifPickerClick() {
        if (chatListener != null) {
            chatListener!!.onGifClick()
        }
        dismiss()
    }

    private fun onContactShareClick() {
        if (chatListener != null) {
            chatListener!!.onContactShareClick()
        }
        dismiss()
    }

    /**
     * Starter users get an alert and the picker stays open; everyone else is forwarded to the host
     * and the picker closes.
     */
    private fun onGroupShareClick() {
        if (AppSession.user != null && AppSession.user!!.starter) {
            AlertDialogFragment.newAlertMessage(R.string.chat_attach_group_direct_if_new_user_alert_text).show((activity as? AppCompatActivity)?.supportFragmentManager, "alert_message")
        } else {
            chatListener?.onGroupShareClick()
            dismiss()
        }
    }

    private fun sendPhotoAttachments() {
        mediaAdapter?.getPhotoSelectedEntries()?.let { entries -> chatListener?.onMediasSelect(entries, true) }
        dismiss()
    }

    /**
     * Either listener stays null if the host does not implement it, and calls through it are then
     * skipped. The dismiss listener routes closing by back press or by touching outside through
     * the overridden dismiss, so the subscription and the fragment are cleaned up.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        chatListener = activity as? ChatListener
        photoListener = activity as? PhotoListener
        dialog.setOnDismissListener({ this.dismiss() })
    }

    /**
     * Recomputes the buttons from the adapter's current selection. In chat mode with, say, three
     * items selected, everything is hidden except cancel, "attach 3" and "send 3" on a single row.
     * With none selected, the mode's default buttons return on two rows. In the other mode, attach
     * with the count replaces cancel. layoutButtons at the end rebuilds the rows from the new
     * visibilities.
     */
    fun onChangeSelectedItems() {
        val photoSelectedEntries = mediaAdapter?.getPhotoSelectedEntries()
        val selectedItems = photoSelectedEntries?.size ?: 0
        if (mode == MODE_CHAT_ATTACH) {
            if (selectedItems > 0) {
                setAllButtonsVisibility(View.GONE)
                cancelButton!!.visibility = View.VISIBLE
                attachButton!!.visibility = View.VISIBLE
                attachButton!!.text = App.s(R.string.chat_attachment_attach_count, selectedItems)
                sendButton!!.visibility = View.VISIBLE
                sendButton!!.text = App.s(R.string.chat_attachment_send_n, selectedItems)
                doubleLinedButtons = false
            } else {
                setAllButtonsVisibility(View.VISIBLE)
                cancelButton!!.visibility = View.GONE
                attachButton!!.visibility = View.GONE
                sendButton!!.visibility = View.GONE
                searchWebButton?.visibility = View.GONE
                removeImageButton?.visibility = View.GONE
                photoButton?.visibility = View.GONE
                cancelButton?.visibility = View.GONE
                doubleLinedButtons = true
            }
        } else {
            if (selectedItems > 0) {
                attachButton!!.visibility = View.VISIBLE
                attachButton!!.text = App.s(R.string.chat_attachment_attach_count, selectedItems)
                cancelButton!!.visibility = View.GONE
            } else {
                attachButton!!.visibility = View.GONE
                if (showGroupShareButton)
                    cancelButton!!.visibility = View.VISIBLE

            }
        }
        layoutButtons()

    }

    /**
     * A PNG is first decoded, has its transparency painted white, and is saved as a JPEG at
     * quality 90 under a new random name in the cache folder. Only that copy is cropped. The crop
     * is written to cacheImagePath, and UCrop started with this fragment returns to
     * onActivityResult with UCrop.REQUEST_CROP, where the cropped file is delivered.
     */
    internal fun cropImage(imagePath: String) {
        var imagePath = imagePath
        if (MediaHelper.imageIsPng(imagePath)) {
            val bitmap = BitmapFactory.decodeFile(imagePath, BitmapFactory.Options());
            val opaqueBitmap = MediaHelper.paintImageTransparencyIntoWhite(bitmap)
            imagePath = MediaHelper.mediaCacheFolderPath + UUID.randomUUID().toString().toLowerCase() + ".jpg";
            MediaHelper.saveBitmapToFile(opaqueBitmap, imagePath, 90);
        }
        val uri = Uri.fromFile(File(imagePath))
        val uCrop = MediaHelper.defaultConfig(
                UCrop.of(uri, Uri.fromFile(File(cacheImagePath))),
                cropOval
        )
        activity?.let { uCrop.start(it, this) }
    }

    /**
     * Non-OK results skip every branch and just close the picker. A branch that returns keeps the
     * picker open, either because a crop is pending, an error or limit alert was shown, or the
     * selection was only updated.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            var filePath: String? = null
            var entries: List<MediaEntry>? = null
            when (requestCode) {
                // images picked in the album picker
                10 -> {
                    if (data != null) {
                        val jsonEntries = data.getStringExtra("selected_images")
                        entries = if (jsonEntries != null) {
                            try {
                                GsonFactory.gson.fromJson(jsonEntries, object : TypeToken<List<MediaEntry>>() {

                                }.getType())
                            } catch (e: JsonParseException) {
                                e.printStackTrace()
                                null
                            }

                        } else null
                        if (mode == MODE_CHAT_ATTACH) {
                            if (entries != null)
                                chatListener?.onMediasSelect(entries)
                        } else {
                            filePath = entries?.firstOrNull()?.path
                            if (filePath != null)
                                cropImage(filePath)
                            return
                        }
                    }
                }
                // photo taken with the camera
                11 -> {
                    try {
                        val imageCameraPath = MediaHelper.removeLatestDuplicateItem(imageFile, false)
                        if (mode == MODE_CHAT_ATTACH) {
                            entries = mutableListOf(MediaEntry(MediaHelper.MediaType.IMAGE, imageCameraPath))
                            chatListener?.onMediasSelect(entries)
                        } else {
                            filePath = imageCameraPath
                            cropImage(filePath)
                            return
                        }
                    } catch (e: Exception) {
                        onAction?.onException(e)
                        return
                    }
                }
                // video recorded with the camera
                12 -> {
                    try {
                        val videoPath = MediaHelper.removeLatestDuplicateItem(videoFile, true)
                        val entry = MediaEntry(MediaHelper.MediaType.VIDEO, videoPath)
                        if (entry.duration > Constants.MAX_VIDEO_DURATION) {
                            onAction?.onMaxDurationSelectedVideoItem(entry)
                            return
                        } else {
                            entries = mutableListOf(entry)
                            chatListener?.onMediasSelect(entries)
                        }
                    } catch (e: Exception) {
                        LogHelper.e(e)
                        onAction?.onException(e)
                        return
                    }
                }
                // selection changed in the album picker
                15 -> {
                    if (data != null) {
                        val jsonEntries = data.getStringExtra("selected_images")
                        entries = if (jsonEntries != null) {
                            try {
                                GsonFactory.gson.fromJson(jsonEntries, object : TypeToken<List<MediaEntry>>() {

                                }.getType())
                            } catch (e: JsonParseException) {
                                e.printStackTrace()
                                null
                            }

                        } else null
                        if (mode == MODE_CHAT_ATTACH) {
                            entries = mediaAdapter?.setPhotoSelectedEntries(entries)
                            mediaAdapter?.notifyPhotoSelectedEntries(entries)
                            onChangeSelectedItems()
                            mediaAdapter?.notifyDataSetChanged()
                        } else {
                            filePath = entries?.firstOrNull()?.path
                            if (filePath != null) cropImage(filePath)
                        }
                    }
                    return
                }
                // image picked from the web search
                16 -> {
                    try {
                        filePath = MediaEntry(MediaHelper.MediaType.IMAGE, cacheImagePath).path
                        if (filePath != null) {
                            photoListener?.onMediaSelect(filePath)
                        }
                    } catch (e: Exception) {
                        onAction?.onException(e)
                        return
                    }
                }
                // cacheImagePath is the UCrop destination set in cropImage.
                UCrop.REQUEST_CROP -> {
                    try {
                        filePath = MediaEntry(MediaHelper.MediaType.IMAGE, cacheImagePath).path
                        if (filePath != null) {
                            photoListener?.onMediaSelect(filePath)
                        }
                    } catch (e: Exception) {
                        onAction?.onException(e)
                        return
                    }
                }
            }
        }
        dismiss()
    }

    fun loadImageFromCamera() {
        performWithPermission(Manifest.permission.CAMERA, Runnable {
            val intent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, MediaHelper.getFileUriViaFileProvider(imageFile))
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile))
            }

            if (intent.resolveActivity(activity?.packageManager) != null) {
                AppSession.keepConnection = true
                startActivityForResult(intent, 11)
            }
        })
    }

    /**
     * Same flow as the photo capture, but it writes to videoFile and returns with request 12.
     */
    private fun loadVideoFromCamera() {
        performWithPermission(Manifest.permission.CAMERA, Runnable {
            val intent = Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, MediaHelper.getFileUriViaFileProvider(videoFile))
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile))
            }

            if (intent.resolveActivity(activity?.packageManager) != null) {
                AppSession.keepConnection = true
                startActivityForResult(intent, 12)
            }
        })
    }

    /**
     * Passes the limits that initAdapter read from the arguments; the result returns with request
     * 10.
     */
    private fun loadImageFromGallery() {
        val intent = Intent(activity, AlbumPickerActivity::class.java)
        intent.putExtra("max_selectable_items", maxSelectableItems)
        intent.putExtra("select_mode_multiples", selectModeMultiple)
        // profile pictures: images only
        if (mode == MODE_USER_PROFILE_ATTACH)
            intent.putExtra("media_types", 1)
        startActivityForResult(intent, 10)
    }

    private fun removeImage() {
        photoListener?.onMediaRemove()
        dismiss()
    }

    /**
     * The search activity is told where to write its image and whether the crop is oval; the
     * result returns with request 16.
     */
    private fun loadImageFromWeb() {
        val searchWebText = arguments?.getString("search_web_text", "")
        val intent = Intent(activity, WebImageSearchActivity::class.java)
        intent.putExtra("media_path", cacheImagePath)
        intent.putExtra("search_web_text", searchWebText)
        intent.putExtra("crop_oval", cropOval)
        startActivityForResult(intent, 16)
    }

    override fun showPermissionError() {
        AlertDialogFragment.newAlertMessage(R.string.you_need_to_allow_this_permission).show((activity as? AppCompatActivity)?.supportFragmentManager, "alert_message")
    }

    /**
     * Recomputed on each access from targetFileName, so onActivityResult reads the same file the
     * capture intent was given.
     */
    private val imageFile: File
        get() = MediaHelper.getFileInAppFolder(targetFileName!! + ".jpg")

    private val videoFile: File
        get() = MediaHelper.getFileInAppFolder(targetFileName!! + ".mp4")

    /**
     * Besides closing the dialog, it stops the gallery subscription and removes this fragment with
     * commitAllowingStateLoss, so the removal also works after the host has saved its state. Any
     * exception here is logged and swallowed.
     */
    override fun dismiss() {
        try {
            super.dismiss()
            if (subscription != null) {
                subscription!!.unsubscribe()
                subscription = null
            }
            val activity = activity
            if (activity != null) {
                val fragmentManager = activity.supportFragmentManager
                if (fragmentManager != null) {
                    fragmentManager.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
                }
            }
        } catch (e: Exception) {
            LogHelper.e(e)
        }

    }

    /**
     * Lets the adapter release its resources and drops view references before the fragment goes
     * away.
     */
    override fun onDestroy() {
        if (mediaAdapter != null) mediaAdapter!!.onDestroy()
        mediaAdapter = null
        onAction = null
        recentItemsRecyclerView = null
        attachButton = null
        rootView = null
        super.onDestroy()
    }

    /**
     * Creates the cache folders on every access; the same path serves as both the web search
     * output and the crop destination.
     */
    private val cacheImagePath: String
        get() {
            val path = MediaHelper.mediaCacheFolderPath + targetFileName + ".jpg"
            MediaHelper.createDirectories(path)
            return path
        }

    /**
     * Runs on every gallery emission and builds a fresh callback object and adapter. The
     * RecyclerView is always created first in onCreateDialog, so it is ready here.
     */
    fun initAdapter(gallery: Gallery) {
        onAction = object : MediaAdapter.OnAction() {

            override fun onInitView(view: View) {

            }

            // In the non-chat mode, selecting or deselecting an item reports to photoListener and
            // closes the picker; in chat mode the picker stays open.
            override fun onItemSelected(entry: MediaEntry) {
                entry.path?.let { photoListener?.onMediaSelect(it) }
                if (mode != MODE_CHAT_ATTACH) {
                    dismiss()
                }
            }

            override fun onItemDeselected(entry: MediaEntry) {
                photoListener?.onMediaRemove()
                if (mode != MODE_CHAT_ATTACH) {
                    dismiss()
                }
            }

            override fun onMaxDurationSelectedVideoItem(entry: MediaEntry) {
                AlertDialogFragment.newAlertMessage(
                        R.string.media_picker_maximum_selected_video
                ).show((activity as? AppCompatActivity)?.supportFragmentManager, "ShowMaxVideoDuration")
            }

            override fun onException(e: Exception) {
                e.printStackTrace()
                Toast.makeText(activity, e.localizedMessage, Toast.LENGTH_LONG).show()
            }

            override fun onError(message: String) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }

            override fun onDestroyView() {

            }

            // The thumbnail is loaded first, even when selection is refused. The max-photo alert
            // is shown when the adapter reports no room for another item, and a video over
            // Constants.MAX_VIDEO_DURATION gets the duration alert.
            override fun onImageClick(entry: MediaEntry, button: Button, textInfo: TextView, allowSelect: Boolean) {
                MediaHelper.loadImageThumbIntoView(entry.path, button)
                if (!allowSelect) {
                    // maximum number of selected items reached
                    AlertDialogFragment
                            .newAlertMessage(R.string.media_picker_maximum_selected_photo)
                            .show((activity as? AppCompatActivity)?.supportFragmentManager, "ShowMaxPhoto")
                    return
                }
                if (allowSelect) {
                    if (MediaHelper.getMediaType(entry.path) == MediaHelper.MediaType.VIDEO) {
                        if (entry.duration > Constants.MAX_VIDEO_DURATION) {
                            onMaxDurationSelectedVideoItem(entry)
                            return
                        }
                    }
                }

            }

        }
        // With arguments present but no key, getInt returns 0 rather than
        // Constants.MEDIA_UPLOAD_LIMIT; the default applies only when arguments are null.
        maxSelectableItems = arguments?.getInt("max_selectable_items")
                ?: Constants.MEDIA_UPLOAD_LIMIT
        selectModeMultiple = arguments?.getBoolean("select_mode_multiples", false) ?: false
        mediaAdapter = MediaAdapter(gallery, 0, selectModeMultiple)
        mediaAdapter?.setMaxSelectableItems(maxSelectableItems)
        mediaAdapter?.setThumbSize(0)
        mediaAdapter?.setCacheEnabled(true)
        mediaAdapter?.setOnAction(onAction)
        // Only chat mode turns on the adapter's header view.
        if (mode == MODE_CHAT_ATTACH)
            mediaAdapter!!.setEnabledHeaderView(true)
        if (recentItemsRecyclerView != null)
            recentItemsRecyclerView!!.setAdapter(mediaAdapter)
    }

    /**
     * Sets fixed horizontal offsets for every item and leaves the top and bottom at zero.
     */
    class ItemDecoration(private val left: Int, private val right: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.left = left
            outRect.right = right
        }
    }

    /**
     * Values passed in the "picker_fragment_mode" argument.
     */
    companion object {
        val MODE_CHAT_ATTACH = 0
        val MODE_USER_PROFILE_ATTACH = 1
    }
}
