/*
 * Pages posts into a RecyclerView: the adapter appends a spinner row while more may come, and
 * binding that row posts a call to loadMore, which asks PostsManager for the next page and appends
 * it. loading, page and allLoaded are shared between adapter and loader; they and posts live on
 * the fragment, so they outlast a destroyed view. Each view subscribes to post updates and drops
 * the subscription in onDestroyView.
 */
package im.grouvi.app.ui.fragments

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import im.grouvi.app.R
import im.grouvi.app.adapters.holders.LoadingProgressbarViewHolder
import im.grouvi.app.adapters.holders.PostPreviewViewHolder
import im.grouvi.app.core.PostsManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.Post
import im.grouvi.app.ui.activities.PostActivity
import im.grouvi.app.ui.extensions.FragmentToolbar
import im.grouvi.app.viewmodels.PostViewModel
import rx.Subscription

/**
 * The Posts tab: the server's posts, newest first, a page more each time the list reaches its end;
 * a tap opens the post, the more button its menu. A post changed by a like elsewhere is swapped in.
 */
class PostsFragment : BaseTabFragment() {
    private lateinit var viewModel: PostViewModel
    private val posts = ArrayList<Post>()
    private var page = 0
    private var loading = false
    private var allLoaded = false
    private var updates: Subscription? = null

    override fun onPreCreate() {
        viewModel = ViewModelProviders.of(this).get(PostViewModel::class.java)
    }

    override fun getBaseViewModel() = viewModel

    override fun builder(): FragmentToolbar = FragmentToolbar.Builder()
        .withId(phill.app.R.id.toolbar)
        .withTitleId(R.id.toolbar_title)
        .withTitle(R.string.tab_posts)
        .build()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_posts, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@PostsFragment.adapter
        }
        PostActivity.observeShare(viewLifecycleOwner, view.context, viewModel)
        updates = PostsManager.postUpdatedSubject.subscribe { post ->
            val index = posts.indexOfFirst { it.serial == post.serial }
            // Posts not loaded here are ignored; a loaded one is replaced and only its row
            // redrawn.
            if (index >= 0) {
                posts[index] = post
                adapter.notifyItemChanged(index)
            }
        }
    }

    override fun onDestroyView() {
        // Without this each new view would add another live subscription.
        updates?.unsubscribe()
        super.onDestroyView()
    }

    private fun loadMore() {
        // Ignores a bind of the spinner while a request runs or after the last page.
        if (loading || allLoaded) return
        loading = true
        // Pages start at 1: with page 0 the first call asks for page 1. Both last callbacks clear
        // loading, so a failed request does not block a later try.
        subscribeAsync(PostsManager.getPosts(page + 1, PAGE_SIZE), viewModel.disposables, { result ->
            page++
            allLoaded = result.size < PAGE_SIZE
            // After allLoaded is set: a full page of 20 keeps the spinner row, a page of 7 marks
            // the end and removes it.
            posts += result
            adapter.notifyDataSetChanged()
        }, { loading = false }, { loading = false })
    }

    /** The posts, then a spinner row while more may come; binding the spinner loads the next page. */
    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // With 40 posts and more to come this gives 41 rows; row 40 is the spinner, type 1.
        override fun getItemCount() = posts.size + if (allLoaded) 0 else 1

        override fun getItemViewType(position: Int) = if (position < posts.size) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 0) PostPreviewViewHolder(inflater.inflate(PostPreviewViewHolder.layoutResourceId, parent, false),
                { PostActivity.start(parent.context, posts[it]) }, { PostActivity.showMenu(activity!!, viewModel, posts[it]) })
            else LoadingProgressbarViewHolder(inflater.inflate(LoadingProgressbarViewHolder.layoutResourceId, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The second argument is true only when isViewed is exactly false.
            if (holder is PostPreviewViewHolder) holder.bind(posts[position], posts[position].isViewed == false)
            else if (holder is LoadingProgressbarViewHolder) {
                holder.bind(true)
                // Deferred with post, since RecyclerView forbids changing its data while it binds;
                // loadMore may call notifyDataSetChanged.
                holder.itemView.post { loadMore() }
            }
        }
    }

    companion object {
        private const val PAGE_SIZE = 20

        fun newInstance(position: Int = 0) = PostsFragment().apply {
            arguments = Bundle().apply {
                putInt("position", position)
            }
        }
    }
}
