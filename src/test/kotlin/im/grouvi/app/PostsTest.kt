/*
 * Robolectric tests drive the Posts tab and PostActivity against posts, articles and files placed
 * on TestApp.server before any activity is built. Each test seeds the server, builds MainActivity,
 * idles the main looper, and follows the intents recorded by the activity shadows from screen to
 * screen. The helpers work together: postsList finds the list, row scrolls a position into view
 * and returns its bound item, and tap sends a raw touch pair. Downloads run in the background, so
 * progress is polled with waitFor until DownloaderPool is empty and the local file exists.
 */
package im.grouvi.app

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonParser
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.DownloaderPool
import im.grouvi.app.core.Preferences
import im.grouvi.app.entity.attachment.localMediaPath
import im.grouvi.app.ui.activities.ChatActivity
import im.grouvi.app.ui.activities.MainActivity
import im.grouvi.app.ui.activities.PostActivity
import im.grouvi.app.ui.extensions.PostBlockImageView
import im.grouvi.app.ui.extensions.PostBlockPreviewImageView
import im.grouvi.app.ui.extensions.PostBlockVideoView
import im.grouvi.app.ui.fragments.PostsFragment
import im.grouvi.app.viewmodels.PostViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The Posts tab and reading a post, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class PostsTest {
    @get:Rule val rx = ImmediateRx()
    /**
     * A getter, so each use reads TestApp.server at that moment instead of a value captured when
     * the test instance was built.
     */
    private val server get() = TestApp.server

    /**
     * Returns whatever server.addPost returns, and the share-and-reactions test reads the stored
     * post's "id" from that result.
     */
    private fun addPost(json: String) = server.addPost(JsonParser.parseString(json).asJsonObject)

    private fun postsList(main: MainActivity): RecyclerView {
        // Idling first lets the fragment create its view and adapter. first{} throws if no
        // PostsFragment is attached, and the !! fails if its view has not been created.
        idle()
        return main.supportFragmentManager.fragments.first { it is PostsFragment }.view!!.findViewById(R.id.recycler_view)
    }

    private fun RecyclerView.row(position: Int): View {
        // RecyclerView only has view holders for positions that are laid out, so the position is
        // scrolled in and the layout pass is run first. The !! fails the test if it is still
        // unbound. Reaching the last row this way is also what loads the next page in the paging
        // test.
        scrollToPosition(position)
        idle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * A down event and then an up event at (1,1), with zero times and no meta state. Unlike
     * performClick, this goes through dispatchTouchEvent, so touch listeners and onTouchEvent
     * handlers run as well as click listeners.
     */
    private fun View.tap() = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        .forEach { dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0)) }

    @Test
    fun postsTabShowsServerPostsNewestFirstPageByPage() {
        // The titles run from "Post 0" to "Post 24", so newest first puts "Post 24" at row 0.
        repeat(25) { addPost("""{"title": "Post $it", "likes_count": 3}""") }
        val list = postsList(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertEquals("Post 24", list.row(0).findViewById<TextView>(R.id.title).text.toString())
        // The first page shows 21 items, one more than the 20-post page size that the next line
        // divides by.
        assertEquals(21, list.adapter!!.itemCount)
        // One extra page per 20 posts on the server. With 25 posts the loop runs once and reaches
        // the fifth older post. With 45 it runs twice.
        repeat(server.posts.size / 20) { list.row(list.adapter!!.itemCount - 1) } // other tests' posts may be on the server too
        // Once every page has loaded, the count matches the posts exactly, with no extra item left
        // over.
        assertEquals(server.posts.size, list.adapter!!.itemCount)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tapOpensPostWithTitleAndEveryBlockKind() {
        val media = "${server.url}media/"
        val files = "${server.url}files/"
        // The full picture and its thumbnail are registered as two separate PNGs under files/.
        server.files["p1.png"] = MediaTest.png(60)
        server.files["p1t.png"] = MediaTest.png(10)
        // Removes any local copy left by an earlier run, so the picture really has to be
        // downloaded here.
        File(localMediaPath("${files}p1.png")).delete()
        // With auto-download on, the picture row starts fetching its file as soon as it is shown.
        // The reuse test turns this off and relies on a tap instead.
        Preferences.isAutoDownloadImagesAlways = true
        // Article 1 holds one block of each kind: six text kinds, an image, a gif link, a video
        // link and an audio block.
        server.articles[1] = JsonParser.parseString("""{"title": "Every kind", "blocks": [
            {"type": "text", "text": "Plain"}, {"type": "h2", "text": "Two"}, {"type": "h3", "text": "Three"},
            {"type": "code", "text": "x = 1"}, {"type": "quote", "text": "Said"}, {"type": "list_item", "text": "Item"},
            {"type": "attachment", "caption": "Cap", "attachment": {"type": "image", "media_url": "${files}p1.png", "thumb_url": "${files}p1t.png", "width": 300, "height": 200}},
            {"type": "attachment", "attachment": {"type": "link", "subtype": "gif", "url": "${media}2.gif", "width": 200, "height": 100}},
            {"type": "attachment", "attachment": {"type": "link", "subtype": "video", "url": "${media}3.mp4", "image_url": "${media}3.jpg", "width": 320, "height": 180}},
            {"type": "audio"}]}""").asJsonObject
        // The post only refers to the article by article_id, so PostActivity has to load the
        // blocks from server.articles.
        addPost("""{"title": "Every kind", "article_id": 1}""")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        postsList(main).row(0).findViewById<View>(R.id.post_wrapper).performClick()
        // Robolectric records the started intent without launching it, so the next line builds
        // PostActivity from it by hand.
        val intent = shadowOf(main).nextStartedActivity
        val post = Robolectric.buildActivity(PostActivity::class.java, intent).setup().get()
        idle()
        assertEquals("Every kind", post.findViewById<TextView>(R.id.toolbar_title).text.toString())
        // Each drawer's class name is reduced to its kind. For example, a class named
        // PostBlockTextH1Drawer becomes TextH1.
        val drawers = ViewModelProviders.of(post).get(PostViewModel::class.java).postBlockDrawers.map { it.javaClass.simpleName.removeSuffix("Drawer").removePrefix("PostBlock") }
        // There are 11 drawers for 10 blocks. Two text drawers lead the list, then come the six
        // text blocks and three attachment drawers. The gif link maps to ImagePreviewAttachment
        // and the video link to VideoPreviewAttachment, and the audio block gets no drawer.
        assertEquals(listOf("TextH1", "TextSubtitle", "Text", "TextH2", "TextH3", "TextCode", "TextQuote", "ListItem",
            "ImageAttachment", "ImagePreviewAttachment", "VideoPreviewAttachment"), drawers)

        val list = post.findViewById<RecyclerView>(R.id.recycler_view)
        // The picture's file is downloaded as it shows, and a tap opens the gallery on it.
        val picture = list.row(9) as PostBlockImageView
        // The `as?` yields null when the latest dialog's first content child is not a ViewPager,
        // so gallery() is null until the gallery itself is showing.
        fun gallery() = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as? ViewPager
        // The download counts as finished only when the file is on disk and DownloaderPool holds
        // no downloader for its URL any more.
        waitFor { File(localMediaPath("${files}p1.png")).exists() && DownloaderPool.getDownloader("${files}p1.png") == null }
        // A tap as the download ends may still find it running; the next one opens the gallery.
        waitFor { picture.tap(); gallery() != null }
        // The picture is the gallery's first page.
        assertEquals(0, gallery()!!.currentItem)
        (list.row(10) as PostBlockPreviewImageView).tap()
        // The gif preview opens the same gallery at page 1, so the gallery holds both image-like
        // attachments in block order.
        assertEquals(1, gallery()!!.currentItem)
        (list.row(11) as PostBlockVideoView).tap()
        // The video preview opens no gallery. It starts an ACTION_VIEW intent on the video's URL.
        shadowOf(post).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW to "${media}3.mp4", it.action to it.dataString) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPictureRowReusedForAnotherPictureDownloadsItOnTap() {
        val files = "${server.url}files/"
        // For r1 and r2, registers the full PNG and the thumbnail, and deletes any local copy of
        // the full file.
        listOf("r1", "r2").forEach { server.files["$it.png"] = MediaTest.png(60); server.files["${it}t.png"] = MediaTest.png(10); File(localMediaPath("$files$it.png")).delete() }
        // With auto-download off, neither picture is fetched until its row is tapped.
        Preferences.isAutoDownloadImagesAlways = false
        // For example, "r1" gives media_url files/r1.png and thumb_url files/r1t.png, each with a
        // 300x200 size.
        val block = { name: String -> """{"type": "attachment", "attachment": {"type": "image", "media_url": "$files$name.png", "thumb_url": "$files${name}t.png", "width": 300, "height": 200}}""" }
        server.articles[2] = JsonParser.parseString("""{"title": "Two pictures", "blocks": [${block("r1")}, ${block("r2")}]}""").asJsonObject
        addPost("""{"title": "Two pictures", "article_id": 2}""")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        postsList(main).row(0).findViewById<View>(R.id.post_wrapper).performClick()
        val list = Robolectric.buildActivity(PostActivity::class.java, shadowOf(main).nextStartedActivity).setup().get().findViewById<RecyclerView>(R.id.recycler_view)
        idle()
        // The adapter positions whose rows are picture views. The first belongs to r1 and the
        // second to r2.
        val pictures = (0 until list.adapter!!.itemCount).filter { list.row(it) is PostBlockImageView }
        val row = list.row(pictures[0])
        fun gallery() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        // Tapping is repeated until r1's download has started, or has already finished and left
        // the file in place.
        waitFor { row.tap(); DownloaderPool.getDownloader("${files}r1.png") != null || File(localMediaPath("${files}r1.png")).exists() }
        waitFor { File(localMediaPath("${files}r1.png")).exists() && DownloaderPool.getDownloader("${files}r1.png") == null }
        // Once r1 is on the device, a tap shows a dialog. Here gallery() is any latest dialog that
        // is still showing.
        waitFor { row.tap(); gallery() != null }
        // Dismissing the dialog means the final check sees a showing dialog only if the r2 tap
        // opens a new one.
        gallery()!!.dismiss()
        // The list reuses the row for the second picture, which is not on the device yet: a tap downloads it.
        val holder = list.getChildViewHolder(row)
        // Reproduces list reuse by hand: the holder is recycled and then rebound to r2's position,
        // so the same view now shows a picture whose file is missing.
        list.adapter!!.onViewRecycled(holder)
        list.adapter!!.bindViewHolder(holder, pictures[1])
        // On the reused row, a tap has to start r2's download.
        waitFor { row.tap(); DownloaderPool.getDownloader("${files}r2.png") != null || File(localMediaPath("${files}r2.png")).exists() }
        // That tap must not open the gallery.
        assertEquals(null, gallery())
    }

    @Test
    fun commentsShareAndReactionsThatRollBackWhenServerFails() {
        // Likes are recorded per user: the server mark checked below includes the session user's
        // id.
        logInByPhone()
        val stored = addPost("""{"title": "Liked"}""")
        // Reads the post back through the app's API, so the intent extra carries it in the form
        // the app receives. Index 0 relies on the newest post coming first.
        val sent = ApiClient.service.getPosts(1, 1).toBlocking().first()[0]
        val post = Robolectric.buildActivity(PostActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), PostActivity::class.java).putExtra("post", GsonFactory.gson.toJson(sent))).setup().get()
        val like = post.findViewById<TextView>(R.id.like_button)
        val dislike = post.findViewById<TextView>(R.id.dislike_button)
        post.findViewById<View>(R.id.comments_button).performClick()
        // The comments button starts ChatActivity.
        assertEquals(ChatActivity::class.java.name, shadowOf(post).nextStartedActivity.component!!.className)
        post.findViewById<View>(R.id.more_button).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val share = shadowOf(post).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the title, a newline, then the server URL followed by posts/ and the
        // post id.
        assertEquals("Liked\n${server.url}posts/${stored["id"]}", share.getStringExtra(Intent.EXTRA_TEXT))
        like.performClick()
        assertEquals("Like 1", like.text.toString())
        // The like reached the server as a ("like", user id, post id) mark.
        assertEquals(true, Triple("like", AppSession.getUser()!!.id, stored["id"].asLong) in server.postMarks)
        // Once the post is removed from the server, the next reaction request fails.
        server.posts.remove(stored)
        dislike.performClick()
        // After the failed dislike, the label shows the count from before the tap.
        assertEquals("Dislike 0", dislike.text.toString())
    }
}
