/*
 * Searches for pictures on the web, shows them in a three-column grid, and turns a tapped picture
 * into a cropped file for the caller. A search replaces the images list and redraws the grid. A
 * tap downloads the full picture into the media cache and opens UCrop on it with media_path as the
 * destination. Only when UCrop returns RESULT_OK does this screen finish with RESULT_OK, with no
 * data attached; the caller reads the file at media_path.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import com.facebook.drawee.view.SimpleDraweeView
import com.yalantis.ucrop.UCrop

import im.grouvi.app.R
import im.grouvi.app.backend.ApiAppSubscriber
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.backend.DownloadSubscriber
import im.grouvi.app.core.DownloaderPool
import im.grouvi.app.entity.WebImage
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.helpers.MediaHelper

import java.io.File
import java.util.UUID

/**
 * Pictures found on the web for search_web_text (or what is typed); the one tapped is downloaded,
 * cropped (in an oval frame when crop_oval) into media_path, and the screen returns RESULT_OK.
 */
class WebImageSearchActivity : ToolbarActivity() {
    /**
     * Set here so ToolbarActivity inflates the layout before the findViewById calls in onCreate.
     */
    override val layoutResourceId = R.layout.activity_web_image_search

    private val images = ArrayList<WebImage>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.media_picker_web)
        val recyclerView = findViewById<RecyclerView>(R.id.web_search_recycler_view)
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = images.size
            // Each cell is a bare SimpleDraweeView, full column width and a fixed thumb height.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(SimpleDraweeView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutHelper.dimenToPx(R.dimen.picker_thumb_size))
            }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val image = images[position]
                (holder.itemView as SimpleDraweeView).setImageURI(image.thumbUrl ?: image.url)
                holder.itemView.setOnClickListener { pick(image) }
            }
        }
        val input = findViewById<EditText>(R.id.web_search_input)
        // Returns true, consuming the action, only for the search key; other editor actions pass
        // through.
        input.setOnEditorActionListener { _, action, _ -> (action == EditorInfo.IME_ACTION_SEARCH).also { if (it) search(input.text.toString()) } }
        // A blank or missing search_web_text leaves the field empty and starts no search.
        intent.getStringExtra("search_web_text")?.takeIf { it.isNotBlank() }?.let { input.setText(it); search(it) }
    }

    private fun search(query: String) {
        // The query is trimmed before it is sent, but the field's text is left as typed.
        subscribe(ApiClient.service.searchImages(query.trim()), object : ApiAppSubscriber<List<WebImage>>() {
            override fun onSuccess(result: List<WebImage>) {
                images.clear()
                images.addAll(result)
                findViewById<RecyclerView>(R.id.web_search_recycler_view).adapter?.notifyDataSetChanged()
            }
        })
    }

    /** Downloads the picture, then crops it into media_path. */
    private fun pick(image: WebImage) {
        // A random UUID gives each pick its own cache file, so two picks never share a download
        // target.
        val path = MediaHelper.mediaCacheFolderPath + UUID.randomUUID() + ".img"
        subscribe(DownloaderPool.startDownloader(image.url, path).subject, object : DownloadSubscriber<Float>() {
            override fun onProgress(progress: Float) {}
            override fun onNoConnection() {}
            override fun onFailure() {}
            override fun onFinish() {}
            override fun onSuccess() {
                // media_path must be in the intent, because the !! throws otherwise. UCrop reports
                // back through onActivityResult with REQUEST_CROP.
                MediaHelper.defaultConfig(UCrop.of(Uri.fromFile(File(path)), Uri.fromFile(File(intent.getStringExtra("media_path")!!))),
                        intent.getBooleanExtra("crop_oval", false)).start(this@WebImageSearchActivity)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled crop leaves the grid open so another picture can be picked.
        if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
