/*
 * The picker waits for MediaLoader's gallery, then fills the album spinner and builds a
 * MediaAdapter for the chosen album. Each album change builds a new adapter that takes over the
 * previous adapter's selection, so picks survive a switch of album. All selection callbacks come
 * through one shared OnAction: in single mode the first pick finishes the screen, and in multiple
 * mode the Done button does. The result is the picked entries as JSON under selected_images, with
 * RESULT_OK.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.adapters.MediaAdapter
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.Gallery
import im.grouvi.app.entity.MediaEntry
import im.grouvi.app.gallery.MediaLoader
import im.grouvi.app.ui.dialogs.AlertDialogFragment

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * The device's photos and videos by album, to pick up to max_selectable_items of them (one, unless
 * select_mode_multiples; images only when media_types is 1); "Done" hands them back as the JSON list
 * selected_images. A single pick is handed back at once.
 */
class AlbumPickerActivity : ToolbarActivity() {
    override val layoutResourceId = R.layout.activity_album_picker

    /**
     * Kept so that onDestroy can stop listening for gallery emissions.
     */
    private var subscription: Subscription? = null
    private var adapter: MediaAdapter? = null
    private var gallery: Gallery? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.media_picker_gallery)
        val multiple = intent.getBooleanExtra("select_mode_multiples", false)
        val recyclerView = findViewById<RecyclerView>(R.id.album_recycler_view)
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        val spinner = findViewById<Spinner>(R.id.album_spinner)
        val done = findViewById<Button>(R.id.album_done_button)
        done.visibility = if (multiple) View.VISIBLE else View.GONE
        // If no adapter exists yet, an empty list is handed back.
        done.setOnClickListener { finishWith(adapter?.getPhotoSelectedEntries().orEmpty()) }

        val onAction = object : MediaAdapter.OnAction() {
            override fun onInitView(view: View) {}
            // In multiple mode a pick only adds to the selection, and the Done button finishes.
            override fun onItemSelected(entry: MediaEntry) { if (!multiple) finishWith(listOf(entry)) }
            override fun onItemDeselected(entry: MediaEntry) {}
            override fun onMaxDurationSelectedVideoItem(entry: MediaEntry) = alert(R.string.media_picker_maximum_selected_video)
            override fun onException(e: Exception) = e.printStackTrace()
            override fun onError(message: String) {}
            override fun onDestroyView() {}
            // allowSelect false means the max_selectable_items limit is reached. An allowed video
            // longer than Constants.MAX_VIDEO_DURATION gets the duration alert through
            // onMaxDurationSelectedVideoItem.
            override fun onImageClick(entry: MediaEntry, button: Button, textInfo: TextView, allowSelect: Boolean) {
                if (!allowSelect) alert(R.string.media_picker_maximum_selected_photo)
                else if (entry.isVideo && entry.duration > Constants.MAX_VIDEO_DURATION) onMaxDurationSelectedVideoItem(entry)
            }
        }
        // show reads gallery with !!, so it is only called from the subscription below, after
        // gallery is set.
        fun show(album: String?) {
            val kept = adapter?.getPhotoSelectedEntries()
            // media_types and the limit are read from the launching intent on every rebuild. The
            // cache and the shared callbacks are set before the kept selection is restored.
            adapter = MediaAdapter(Gallery(gallery!!.entriesOf(album, false)), intent.getIntExtra("media_types", 0), multiple).apply {
                setMaxSelectableItems(intent.getIntExtra("max_selectable_items", Constants.MEDIA_UPLOAD_LIMIT))
                setCacheEnabled(true)
                setOnAction(onAction)
                setPhotoSelectedEntries(kept)
            }
            recyclerView.adapter = adapter
        }
        // Emissions are handled on the main thread, and each gallery emitted rebuilds the spinner
        // and shows all media again.
        subscription = MediaLoader.subject.observeOn(AndroidSchedulers.mainThread()).subscribe { g ->
            gallery = g
            val albums = g.albums
            // Row 0 is the "all" entry, so the album rows are shifted down by one.
            spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf(getString(R.string.album_picker_all)) + albums)
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // position - 1 maps rows to albums. Row 0 gives getOrNull(-1) = null, meaning
                // every album; with albums [A, B], row 2 gives B.
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = show(albums.getOrNull(position - 1))
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            show(null)
        }
    }

    private fun alert(message: Int) = AlertDialogFragment.newAlertMessage(message).show(supportFragmentManager, "alert_message")

    private fun finishWith(entries: List<MediaEntry>) {
        setResult(Activity.RESULT_OK, Intent().putExtra("selected_images", entries.toJsonString()))
        finish()
    }

    override fun onDestroy() {
        // Unsubscribing first keeps a late gallery emission from building a new adapter after the
        // old one is destroyed.
        subscription?.unsubscribe()
        adapter?.onDestroy()
        super.onDestroy()
    }
}
