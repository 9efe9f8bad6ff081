/*
 * Exercises photo tiles in a chat, the full-screen viewer and DownloaderPool downloads, under
 * Robolectric with native graphics. groupWithPhotos seeds TestApp.server with a public group that
 * holds an event line and a three-photo message, whose full images and thumbnails are random PNGs
 * in server.files. The test opens that group from MainActivity and taps a tile by sending touch
 * events at its computed centre. It then follows the intents the chat starts. Local copies are
 * deleted first, so download state depends only on DownloaderPool and on whether a file exists at
 * localMediaPath.
 */
package im.grouvi.app

import android.content.Intent
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import im.grouvi.app.core.DownloaderPool
import im.grouvi.app.core.Preferences
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.attachment.localMediaPath
import im.grouvi.app.ui.activities.AbstractChatActivity
import im.grouvi.app.ui.activities.ChatActivity
import im.grouvi.app.ui.activities.MainActivity
import im.grouvi.app.ui.activities.MediaViewActivity
import im.grouvi.app.ui.extensions.ChatMessageView
import im.grouvi.app.ui.extensions.MediaHolder
import im.grouvi.app.ui.extensions.SubView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** A chat message's photos full screen, and their download. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {
    private val server get() = TestApp.server



    /** A group with an event line and a message of three photos; returns the channel and the photos' URLs. */
    private fun groupWithPhotos(): Pair<Channel, List<String>> {
        // The new id is one past the largest channel key, or 1 on an empty map, so groups left by
        // other tests are not overwritten.
        val id = (server.channels.keys.maxOrNull() ?: 0) + 1
        server.channels[id] = JsonObject().apply { addProperty("id", id); addProperty("type", "group"); addProperty("privacy", "public"); addProperty("name", "Photos") }
        server.addMessage(id, JsonObject().apply { addProperty("type", "event"); addProperty("text", "Ann joined") })
        // The part after files/ is the key in server.files; for channel 5, for example, the second
        // photo's URL ends in 5-photo2.png.
        val urls = (1..3).map { "${server.url}files/$id-photo$it.png" }
        val photos = JsonArray()
        urls.forEachIndexed { i, url ->
            server.files["$id-photo${i + 1}.png"] = png(200)
            server.files["$id-thumb${i + 1}.png"] = png(20)
            photos.add(JsonObject().apply {
                addProperty("type", "image"); addProperty("media_url", url); addProperty("thumb_url", "${server.url}files/$id-thumb${i + 1}.png")
                addProperty("width", 200); addProperty("height", 200)
            })
        }
        server.addMessage(id, JsonObject().apply {
            add("attachments", photos); add("user", JsonObject().apply { addProperty("id", 880000 + id); addProperty("full_name", "Ann Adams") })
        })
        // The channel is parsed from the same JSON the server holds, so its fields match what the
        // chat later requests.
        return GsonFactory.gson.fromJson(server.channels[id], Channel::class.java) to urls
    }

    /** Taps a photo tile of the row as a finger does, at the tile's centre. */
    private fun tapPhoto(row: View, index: Int) {
        // Reads private fields by reflection; getDeclaredField throws if the row view's field
        // names change.
        fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
        val grid = field(row, "componentsSubView") as SubView
        val tile = (field(grid, "holders") as List<*>)[index] as MediaHolder
        // The point adds up offsets from the row down to the tile: the bubble's left edge, the
        // grid's and the tile's positions, and half the tile's width. The y value does the same,
        // starting from the top margin.
        val x = (field(row, "bubbleX") as Int) + grid.x + tile.x + tile.width / 2f
        val y = (field(row, "topMargin") as Int) + grid.y + tile.y + tile.height / 2f
        // A down and then an up at the same point, both with zero times, go straight to the row,
        // so the row's own touch handling decides which tile was hit.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { row.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0)) }
        idle()
    }

    /** With auto-download off, a first tap on a tile downloads its photo and a second opens the viewer on it; the viewer downloads another photo with progress. */
    @Test
    fun theViewerOpensAtThePhotoAndDownloadsItWithProgress() {
        // With auto-download off, a tile whose file is missing needs a tap before it downloads.
        Preferences.isAutoDownloadImagesAlways = false
        val (channel, urls) = groupWithPhotos()
        // Removes any copies left by earlier runs, so every photo starts out not downloaded.
        urls.forEach { File(localMediaPath(it)).delete() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AbstractChatActivity.start(main, channel = channel)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = chat.findViewById<RecyclerView>(R.id.messages_recycler_view)
        // The two items are the event line and the photo message; childCount checks that both have
        // been laid out.
        waitFor { list.adapter!!.itemCount == 2 && list.childCount == 2 }
        assertTrue(list.getChildAt(1) is ChatMessageView)
        // Taps that come before the tile shows do nothing; the first after it starts the download.
        waitFor { tapPhoto(list.getChildAt(1), 1); DownloaderPool.getDownloader(urls[1]) != null || File(localMediaPath(urls[1])).exists() }
        // The first tap only started the download, so no activity was started.
        assertTrue(shadowOf(chat).nextStartedActivity == null)
        waitFor { File(localMediaPath(urls[1])).exists() && DownloaderPool.getDownloader(urls[1]) == null }
        // A tap as the download ends may still find it running; the next one opens the viewer.
        var opened: Intent? = null
        waitFor { tapPhoto(list.getChildAt(1), 1); opened = shadowOf(chat).nextStartedActivity; opened != null }

        val viewer = Robolectric.buildActivity(MediaViewActivity::class.java, opened).setup().get()
        val pager = viewer.findViewById<ViewPager>(R.id.media_pager)
        // The viewer holds all three photos and opens on the tapped one, index 1.
        assertEquals(3, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
        // Picks the first photo's page, which has not been downloaded; its fragment argument names
        // the gallery item.
        val page = viewer.supportFragmentManager.fragments.first { it.arguments!!.getString("gallery_item")!!.contains("photo1") }.view!!
        val button = page.findViewById<View>(R.id.action_button)
        val progressView = page.findViewById<View>(R.id.progress_view)
        button.performClick()
        assertEquals(View.VISIBLE, progressView.visibility)
        val progress = ArrayList<Float>()
        // The subscription comes after the click, so it may miss early progress or find the
        // downloader already gone. That is why it uses ?. and why the check below accepts an empty
        // list.
        DownloaderPool.getDownloader(urls[0])?.subject?.subscribe({ progress += it }, {})
        waitFor { File(localMediaPath(urls[0])).exists() && button.visibility == View.GONE }
        assertEquals(View.GONE, progressView.visibility)
        // Either no progress was seen, or the last value seen is 1f, a finished download.
        assertTrue(progress.isEmpty() || progress.last() == 1f)
        // The third photo was never tapped or opened, so it has no local file.
        assertFalse(File(localMediaPath(urls[2])).exists())
    }

    @Test
    fun aCancelledDownloadLeavesNoFile() {
        val (_, urls) = groupWithPhotos()
        val path = localMediaPath(urls[2])
        File(path).delete()
        var failed = false
        // cancel is called straight after start, before the subscription; the subject's error
        // callback is what marks the download as ended.
        DownloaderPool.startDownloader(urls[2], path).apply { cancel() }.subject.subscribe({}, { failed = true })
        waitFor { failed }
        assertFalse(File(path).exists())
        // A cancelled download is dropped from the pool as well as leaving no file.
        assertEquals(null, DownloaderPool.getDownloader(urls[2]))
    }

    companion object {
        /** A PNG of noise, about size x size x 3 bytes. */
        fun png(size: Int) = ByteArrayOutputStream().also { out ->
            ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB).apply {
                // A random colour for each pixel keeps PNG compression from shrinking the file, so
                // the byte size grows with the square of size.
                for (x in 0 until size) for (y in 0 until size) setRGB(x, y, (Math.random() * 0xFFFFFF).toInt())
            }, "png", out)
        }.toByteArray()
    }
}
