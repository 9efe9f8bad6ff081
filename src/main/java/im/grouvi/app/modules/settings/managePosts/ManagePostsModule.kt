/*
 * Lists the app's posts page by page, with no presenter. The activity keeps every loaded Post in
 * posts, and its adapter turns each one into a PostItem for its row. Binding the last row asks for
 * the next page. loading and ended gate loadMore, so only one request runs at a time and none runs
 * after a short page.
 */
package im.grouvi.app.modules.settings.managePosts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.backend.ApiAppSubscriber
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.Post
import im.grouvi.app.ui.activities.PostActivity
import im.grouvi.app.ui.activities.ToolbarActivity
import im.grouvi.app.ui.extensions.PostSearchAvatarView

object ManagePostsModule {
    /** A post's row: its thumbnail (PostSearchAvatarView) and title. */
    data class PostItem(val id: Long, val title: String, val avatarThumb: String?)

    /** The app only lists the posts (pick false); nothing in it picks one. */
    @Suppress("UNUSED_PARAMETER")
    fun start(context: Context, pick: Boolean) {
        context.startActivity(Intent(context, ManagePostsActivity::class.java))
    }
}

/** The app's posts for its admins, newest first, a page more each time the list's end shows; a tap opens the post. */
class ManagePostsActivity : ToolbarActivity() {
    override val layoutResourceId get() = R.layout.activity_manage_items

    val posts = ArrayList<Post>()
    private var loading = false
    private var ended = false
    private lateinit var list: RecyclerView

    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = posts.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_holder_manage_post_item, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = posts[position].let { ManagePostsModule.PostItem(it.serverId, it.title, it.thumbUrl) }
            holder.itemView.findViewById<PostSearchAvatarView>(R.id.avatar).loadThumb(item, 40)
            holder.itemView.findViewById<TextView>(R.id.title).text = item.title
            // The position is read when the row is clicked, not when it is bound, so a row reused
            // for another post opens the post it now shows.
            holder.itemView.setOnClickListener { PostActivity.start(this@ManagePostsActivity, posts[holder.adapterPosition]) }
            // Binding the last row loads the next page. The call is posted because RecyclerView
            // does not allow adapter changes while it is laying out rows.
            if (position == posts.size - 1) list.post { loadMore() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_admin_manage_posts)
        list = findViewById(R.id.recycler_view)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        loadMore()
    }

    private fun loadMore() {
        if (loading || ended) return
        loading = true
        // The page number comes from how many posts are held: with LIMIT 20, 0 posts asks for page
        // 1 and 40 posts asks for page 3.
        subscribe(ApiClient.service.getPosts(posts.size / LIMIT + 1, LIMIT), object : ApiAppSubscriber<List<Post>>() {
            override fun onSuccess(result: List<Post>) {
                loading = false
                // A page shorter than LIMIT, for example 7 posts, means there are no more pages,
                // so later loadMore calls return at once.
                ended = result.size < LIMIT
                posts += result
                adapter.notifyDataSetChanged()
                // The empty-list text shows only when no post at all has loaded.
                findViewById<TextView>(R.id.info_text).apply { setText(R.string.settings_admin_no_posts); visibility = if (posts.isEmpty()) View.VISIBLE else View.GONE }
            }
        })
    }

    companion object {
        const val LIMIT = 20
    }
}
