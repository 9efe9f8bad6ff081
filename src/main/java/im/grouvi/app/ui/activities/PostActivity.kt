/*
 * Renders one post, passed as JSON in the intent, as a list with a header row followed by one row
 * per block that PostViewModel describes with a drawer object. The view model owns the post and
 * its blocks, and the activity only observes it. A post update refreshes the title and the like
 * and dislike counts and colours, then redraws every row. One-off events open the menu, a chat for
 * comments, a full-screen gallery, an outside video player, a share chooser or the forward screen.
 * showMenu and observeShare take the view model as a parameter.
 */
package im.grouvi.app.ui.activities

import android.app.Activity
import android.app.Dialog
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView

import im.grouvi.app.App
import im.grouvi.app.GsonFactory
import im.grouvi.app.R
import im.grouvi.app.adapters.holders.PostHeaderHolder
import im.grouvi.app.core.toJsonString
import im.grouvi.app.entity.MediaViewParams
import im.grouvi.app.entity.Post
import im.grouvi.app.entity.post.drawer.PostBlockImageAttachmentDrawer
import im.grouvi.app.entity.post.drawer.PostBlockImagePreviewAttachmentDrawer
import im.grouvi.app.entity.post.drawer.PostBlockVideoPreviewAttachmentDrawer
import im.grouvi.app.ui.extensions.PostBlockImageView
import im.grouvi.app.ui.extensions.PostBlockPreviewImageView
import im.grouvi.app.ui.extensions.PostBlockTextView
import im.grouvi.app.ui.extensions.PostBlockVideoView
import im.grouvi.app.ui.extensions.PostBlockView
import im.grouvi.app.viewmodels.PostViewModel

import java.io.File

/**
 * A post to read: its cover, title, views and date, and its blocks, in night colours when the
 * system is in night mode; like, dislike, comments and the post's menu below.
 */
class PostActivity : ToolbarActivity() {
    private lateinit var viewModel: PostViewModel
    override val layoutResourceId = R.layout.activity_post

    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(PostViewModel::class.java)
    }

    override fun getBaseViewModel() = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val post = GsonFactory.gson.fromJson(intent.getStringExtra(KEY_POST), Post::class.java)
        // Keeps only the night bits of uiMode and compares them with UI_MODE_NIGHT_YES (the infix
        // and binds tighter than ==). The result sets the list background and is passed to the
        // view model.
        val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        if (nightMode) list.setBackgroundColor(App.c(R.color.post_night_background))
        list.layoutManager = LinearLayoutManager(this)
        // adapter is a property set up when the activity is constructed, so it already exists here
        // even though it is declared further down.
        list.adapter = adapter
        val like = findViewById<TextView>(R.id.like_button)
        val dislike = findViewById<TextView>(R.id.dislike_button)
        like.setOnClickListener { viewModel.onLikeClick() }
        dislike.setOnClickListener { viewModel.onDislikeClick() }
        findViewById<View>(R.id.comments_button).setOnClickListener { viewModel.onCommentClick() }
        findViewById<View>(R.id.more_button).setOnClickListener { viewModel.onMoreButtonClick() }

        // A liked post shows blue and a disliked one red, otherwise dark grey.
        // notifyDataSetChanged then rebinds the header and every block with the new post.
        viewModel.postLiveData.observe(this, Observer { it?.let {
            setToolbarTitle(it.title)
            like.text = getString(R.string.post_likes, it.likesCount)
            like.setTextColor(App.c(if (it.isLiked) R.color.blue else R.color.dark_grey))
            dislike.text = getString(R.string.post_dislikes, it.dislikesCount)
            dislike.setTextColor(App.c(if (it.isDisliked) R.color.red else R.color.dark_grey))
            adapter.notifyDataSetChanged()
        } })
        viewModel.onMoreButtonClickLiveEvent.observe(this, Observer { it?.let { showMenu(this, viewModel, it) } })
        observeShare(this, this, viewModel)
        viewModel.onOpenCommentsGroupLiveEvent.observe(this, Observer { it?.let { AbstractChatActivity.start(this, channel = it) } })
        viewModel.showImageLiveEvent.observe(this, Observer { it?.let { showGallery(it) } })
        // The video is handed by its URL to whichever app handles ACTION_VIEW for it.
        viewModel.playVideoLiveEvent.observe(this, Observer { it?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.url))) } })
        viewModel.init(post, nightMode, 0f, "roboto")
    }

    /** The post's pictures over the whole screen, opened at the one tapped; swipe for the others, tap to close. */
    private fun showGallery(params: MediaViewParams) {
        // Only a Post's article gallery can be shown. With no article or no gallery items, the
        // method returns and nothing opens.
        val items = (params.message as Post).article?.galleryItems() ?: return
        Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(ViewPager(context).apply {
                adapter = object : PagerAdapter() {
                    override fun getCount() = items.size
                    // instantiateItem returns the page view itself, so each page's key object is
                    // its view, and destroyItem removes it on that basis.
                    override fun isViewFromObject(view: View, item: Any) = view === item
                    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
                    override fun instantiateItem(container: ViewGroup, position: Int) = SimpleDraweeView(context).apply {
                        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                        val file = File(items[position].smartMediaPath)
                        // A downloaded file is shown from disk; otherwise the picture loads from
                        // its URL.
                        setImageURI(if (file.exists()) Uri.fromFile(file) else Uri.parse(items[position].mediaUrl))
                        setOnClickListener { dismiss() }
                        container.addView(this)
                    }
                }
                // Set after the adapter, so the pager can move to the tapped picture.
                currentItem = params.selectedTab
            })
            show()
        }
    }

    /** The cover, then the blocks (an ad slot, which never loads, as an empty row). */
    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // Zero rows until the post is loaded, then one header row plus numberOfAllItems block
        // rows. For example, 4 items give 5 rows, and positions 1 to 4 map to drawer indices 0 to
        // 3.
        override fun getItemCount() = if (viewModel.postLiveData.value == null) 0 else viewModel.numberOfAllItems + 1

        // Position 0 is the header (type 0). Block rows shift by one to reach their drawer: a null
        // drawer is type 1, the three attachment drawers are types 2 to 4, and any other drawer is
        // type 5, a text block.
        override fun getItemViewType(position: Int) = if (position == 0) 0 else when (viewModel.getPostBlockDrawerAtPosition(position - 1)) {
            null -> 1
            is PostBlockImageAttachmentDrawer -> 2
            is PostBlockImagePreviewAttachmentDrawer -> 3
            is PostBlockVideoPreviewAttachmentDrawer -> 4
            else -> 5
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Only the header has its own holder class; every other type wraps its view in an
            // anonymous holder.
            if (viewType == 0) return PostHeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_holder_post_header, parent, false))
            val view = when (viewType) {
                1 -> View(parent.context)
                2 -> PostBlockImageView(parent.context, parent, viewModel)
                3 -> PostBlockPreviewImageView(parent.context, parent, viewModel)
                4 -> PostBlockVideoView(parent.context, parent, viewModel)
                else -> PostBlockTextView(parent.context)
            }
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The header's !! holds because getItemCount is 0 while the post is null. A type-1 row
            // has a null drawer, so nothing is bound and its plain View is never cast.
            if (holder is PostHeaderHolder) holder.bind(viewModel.postLiveData.value!!)
            else viewModel.getPostBlockDrawerAtPosition(position - 1)?.let { (holder.itemView as PostBlockView).bind(it) }
        }

        // Releases a block view before it is reused; the safe cast skips the header and the empty
        // rows.
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            (holder.itemView as? PostBlockView)?.unbind()
        }
    }

    companion object {
        private const val KEY_POST = "post"

        fun start(context: Context, post: Post) = context.startActivity(Intent(context, PostActivity::class.java).putExtra(KEY_POST, post.toJsonString()))

        /** The post's menu: save, share and forward, as the view model gives them. */
        fun showMenu(activity: Activity, viewModel: PostViewModel, post: Post) {
            val items = viewModel.getMenuItems(post)
            // Each menu item's action text becomes one row, and the tapped index picks the same
            // item, whose onSelect runs.
            AlertDialog.Builder(activity).setItems(items.map { it.action.text }.toTypedArray()) { _, i -> items[i].onSelect() }.show()
        }

        /** Shares the text the view model gives, through the apps that take text; forwards the post to chats. */
        fun observeShare(owner: LifecycleOwner, context: Context, viewModel: PostViewModel) {
            // The text goes out as text/plain through the system chooser, titled with the
            // post_share string.
            viewModel.onSharePostClickLiveEvent.observe(owner, Observer { text ->
                context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), App.s(R.string.post_share)))
            })
            viewModel.forwardPostLiveEvent.observe(owner, Observer { it?.let { ShareActivity.start(context, it) } })
        }
    }
}
