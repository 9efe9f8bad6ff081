/*
 * Shows a list of media items in a swipeable pager, one MediaViewFragment per page. start turns
 * the items into JSON strings and passes the index to open; onCreate decodes them back in the same
 * order. A single tap on a video whose file is on the device plays it in a VideoView over the
 * pager. Back then stops that video before it can close the screen.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.VideoView

import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.MediaViewParams
import im.grouvi.app.entity.attachment.IMediaItem
import im.grouvi.app.ui.fragments.MediaViewFragment

import java.io.File

/** A message's photos and videos full screen, one page each, opened at the one tapped; a downloaded video plays here. */
class MediaViewActivity : BaseMediaViewActivity() {
    private lateinit var items: List<IMediaItem>
    private lateinit var pager: ViewPager
    private lateinit var videoView: VideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_view)
        // Each string is one item's JSON. The list must be present, since the !! throws without
        // it.
        items = intent.getStringArrayListExtra(keyItems)!!.map { GsonFactory.gson.fromJson(it, IMediaItem::class.java) }
        pager = findViewById(R.id.media_pager)
        videoView = findViewById(R.id.video_view)
        pager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            // A page's fragment is built only when the pager needs that page.
            override fun getItem(position: Int): Fragment = MediaViewFragment.newInstance(items[position])
            override fun getCount() = items.size
        }
        // Opens at the selected page, or at the first page if the extra is missing.
        pager.currentItem = intent.getIntExtra(keySelected, 0)
    }

    /** Plays the page's video once it is downloaded; otherwise closes. */
    override fun onSingleTapConfirmed() {
        val item = items[pager.currentItem]
        if (item.isVideo() && File(item.smartMediaPath).exists()) {
            videoView.visibility = View.VISIBLE
            videoView.setVideoPath(item.smartMediaPath)
            videoView.start()
        } else super.onSingleTapConfirmed()
    }

    override fun onBackPressed() {
        // While a video is showing, back stops and hides it and keeps the screen open; the next
        // back goes to the base handling.
        if (videoView.visibility == View.VISIBLE) {
            videoView.stopPlayback()
            videoView.visibility = View.GONE
        } else super.onBackPressed()
    }

    companion object {
        private const val keyItems = "items"
        private const val keySelected = "selected"

        fun start(context: Context, params: MediaViewParams) {
            // Attachments passed in explicitly take priority; without them, the message's own
            // media attachments are shown.
            val items = params.attachments ?: params.message.mediaAttachments()
            context.startActivity(Intent(context, MediaViewActivity::class.java)
                    .putStringArrayListExtra(keyItems, ArrayList(items.map { it.toJsonString(IMediaItem::class.java) }))
                    .putExtra(keySelected, params.selectedTab))
        }
    }
}
