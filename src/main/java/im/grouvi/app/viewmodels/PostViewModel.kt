/*
 * Shows a single post as a list of block drawers with ad slots mixed in, and handles its like,
 * dislike, share, bookmark, forward, comment and media actions. init loads or derives the post's
 * article and passes it to setPost, which publishes the post through postLiveData and rebuilds
 * postBlockDrawers through updateCache. Like and dislike change counters locally through an
 * InstantAction before the API call and roll the change back if the call fails. One-shot UI
 * reactions go out through SingleLiveEvent fields, and list positions are mapped around
 * AdsProvider's slots.
 */
package im.grouvi.app.viewmodels

import android.arch.lifecycle.MutableLiveData

import im.grouvi.app.App
import im.grouvi.app.AppSession
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.core.PostsManager
import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.core.subscribeInBackground
import im.grouvi.app.entity.Action
import im.grouvi.app.entity.ActionMenuItem
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.InstantAction
import im.grouvi.app.entity.MediaViewParams
import im.grouvi.app.entity.Post
import im.grouvi.app.entity.attachment.IMediaItem
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import im.grouvi.app.entity.post.PostBlockTextH1
import im.grouvi.app.entity.post.PostBlockTextSubtitle
import im.grouvi.app.entity.post.drawer.PostBlockDrawer
import im.grouvi.app.entity.post.drawer.PostBlockDrawerFactory
import im.grouvi.app.helpers.AppHelper
import im.grouvi.app.helpers.DateHelper
import im.grouvi.app.helpers.TextHelper
import im.grouvi.app.providers.AdsProvider
import im.grouvi.app.ui.SingleLiveEvent
import im.grouvi.app.ui.extensions.PostBlockMediaViewListener

class PostViewModel : BaseViewModel(), PostBlockMediaViewListener {
    var loading: Boolean = false
    var nightMode: Boolean = false
    var fontSizeIncrement: Float = 0.toFloat()
    private var post: Post? = null
    val postLiveData: MutableLiveData<Post> = MutableLiveData()
    var postBlockDrawers: List<PostBlockDrawer> = emptyList()
    val onSharePostClickLiveEvent = SingleLiveEvent<String>()
    val onOpenCommentsGroupLiveEvent = SingleLiveEvent<Channel>()
    val showImageLiveEvent = SingleLiveEvent<MediaViewParams>()
    val playVideoLiveEvent = SingleLiveEvent<VideoPreviewAttachment>()
    val onMoreButtonClickLiveEvent = SingleLiveEvent<Post>()
    val forwardPostLiveEvent = SingleLiveEvent<Post>()
    var typeFace: String = "roboto"
    val adsProvider = AdsProvider(AppHelper.getPostAdUnitIds(), listOf(5, 10), true)

    /**
     * Drawers plus ad slots, for example 12 drawers and 2 ads give 14 items.
     */
    val numberOfAllItems: Int get() = postBlockDrawers.size + adsProvider.numberOfAds

    /**
     * The field is assigned before updateCache because updateCache reads post, not its argument.
     */
    private fun setPost(newPost: Post?) {
        post = newPost
        postLiveData.value = newPost
        // updating cache after post update
        updateCache()
    }

    /**
     * The inited flag makes later calls do nothing, so display settings and the post are taken
     * only once. A null postMessage leaves post null and the drawer list empty. With an articleId
     * the article is fetched asynchronously, and post stays null until it arrives. Without one,
     * the article is built from the message at once.
     */
    fun init(postMessage: Post?, nightMode: Boolean, fontSizeIncrement: Float, typeFace: String) {
        if (inited) return
        inited = true
        this.nightMode = nightMode
        this.fontSizeIncrement = fontSizeIncrement
        this.typeFace = typeFace
        postMessage?.let {
            val articleId = it.articleId
            if (articleId != null) {
                loading = true
                subscribeAsync(
                        PostsManager.getArticle(articleId),
                        disposables,
                        { article ->
                            loading = false
                            it.article = article
                            setPost(it)
                            markAsViewed()
                        })
            } else {
                it.article = Post.getArticleFromMessage(it)
                setPost(it)
                markAsViewed()
            }
        }
    }

    /**
     * Runs only when logged in and isViewed is exactly false, so a null post or null serverId
     * skips the request. The request's result is not observed.
     */
    private fun markAsViewed() {
        if (AppSession.isLoggedIn() && post?.isViewed == false) post?.serverId?.let {
            subscribeInBackground(ApiClient.getService().markMessageAsViewed(it))
        }
    }

    /**
     * Returns early, keeping the previous drawers, when there is no post or article. Drawers are
     * created with the current nightMode, fontSizeIncrement and typeFace, so changing these fields
     * only takes effect after this runs again. Null blocks are dropped.
     */
    fun updateCache() {
        post?.apply {
            val postArticle = article ?: return

            val blockDrawers = postArticle.blocks
                    .filterNotNull()
                    .map { PostBlockDrawerFactory.create(it, nightMode, fontSizeIncrement, typeFace) }
                    .toMutableList()

            // add title and subtitle if necessary
            if (!isInstantView) {
                // Title goes to index 0 and subtitle to index 1, ahead of the article's blocks, so
                // 5 non-null blocks yield 7 drawers.
                blockDrawers.apply {
                    add(0, PostBlockDrawerFactory.create(
                            PostBlockTextH1().apply {
                                text = postArticle.title
                            },
                            nightMode, fontSizeIncrement, typeFace))
                    add(1, PostBlockDrawerFactory.create(
                            PostBlockTextSubtitle().also {
                                // Plural resource chosen by viewsCount, with the creation date
                                // shown relative to now.
                                it.viewsCount = App.sp(R.plurals.post_views, viewsCount)
                                it.createdDate = DateHelper.getRelativeDate(createdAt)
                            },
                            nightMode, fontSizeIncrement, typeFace))
                }
            }
            postBlockDrawers = blockDrawers
        }
    }

    fun onMoreButtonClick() {
        onMoreButtonClickLiveEvent.value = post
    }

    /**
     * Uses the passed post rather than the field, in a fixed order of save, share, forward. Save
     * and forward run only in a logged-in state.
     */
    fun getMenuItems(post: Post): List<ActionMenuItem> = arrayListOf<ActionMenuItem>().apply {
        add(ActionMenuItem(Action.SavePost) { onBookmarkClicked(post) })
        add(ActionMenuItem(Action.SharePost) { onShareClicked(post) })
        add(ActionMenuItem(Action.ForwardPost) { onForwardClicked(post) })
    }

    private fun onShareClicked(post: Post) {
        onSharePostClickLiveEvent.setValue(TextHelper.postUrlExternalShareText(post))
    }

    /**
     * The success callback is empty, so the UI gets no signal after bookmarking.
     */
    private fun onBookmarkClicked(post: Post) = performInLoggedInState {
        subscribeAsync(ApiClient.getService().bookmark(post.serverId), disposables, doOnSuccessCallback = {})
    }

    private fun onForwardClicked(post: Post) = performInLoggedInState {
        forwardPostLiveEvent.setValue(post)
    }

    /**
     * The current isDisliked flag picks both the request and an InstantAction whose second lambda
     * reverses its first. For example, with dislikesCount 3 and not disliked, the count shows 4 at
     * once and returns to 3 if the request fails. On success, PostsManager.updatePostMessages gets
     * the post's serial.
     */
    fun onDislikeClick() {
        performInLoggedInState {
            post?.apply {
                val preAction: InstantAction
                val actualAction = if (isDisliked) {
                    preAction = InstantAction(
                            { instantUndislikeMessage(this) },
                            { instantDislikeMessage(this) })
                    ApiClient.getService().undislikeMessage(serverId)
                } else {
                    preAction = InstantAction(
                            { instantDislikeMessage(this) },
                            { instantUndislikeMessage(this) })
                    ApiClient.getService().dislikeMessage(serverId)
                }

                // The local change is applied before subscribing, so the UI updates without
                // waiting for the server.
                preAction.run()

                subscribeAsync(
                        actualAction,
                        onFailureCallback = { preAction.rollback() },
                        doOnSuccessCallback = { PostsManager.updatePostMessages(serial) }
                )
            }
        }
    }

    /**
     * Not wrapped in performInLoggedInState. The comments channel is fetched by serverId and
     * handed to the UI on success.
     */
    fun onCommentClick() {
        post?.apply {
            subscribeAsync(
                    ApiClient.getService().commentsChannel(serverId),
                    disposables,
                    onSuccessCallback = { channel -> onOpenCommentsGroupLiveEvent.setValue(channel) }
            )
        }
    }

    /**
     * Same optimistic pattern as onDislikeClick, driven by isLiked and likesCount.
     */
    fun onLikeClick() {
        performInLoggedInState {
            post?.apply {
                val preAction: InstantAction
                val actualAction = if (isLiked) {
                    preAction = InstantAction(
                            { instantUnlikeMessage(this) },
                            { instantLikeMessage(this) })
                    ApiClient.getService().unlikeMessage(serverId)
                } else {
                    preAction = InstantAction(
                            { instantLikeMessage(this) },
                            { instantUnlikeMessage(this) })
                    ApiClient.getService().likeMessage(serverId)
                }

                preAction.run()

                subscribeAsync(
                        actualAction,
                        onFailureCallback = { preAction.rollback() },
                        doOnSuccessCallback = { PostsManager.updatePostMessages(serial) }
                )
            }
        }
    }

    /**
     * Each instant method mutates the given post in place and then passes it to setPost, which
     * re-emits it and rebuilds every drawer.
     */
    fun instantDislikeMessage(post: Post) {
        post.dislikesCount++
        post.isDisliked = true

        setPost(post)
    }

    fun instantUndislikeMessage(post: Post) {
        post.dislikesCount--
        post.isDisliked = false

        setPost(post)
    }

    fun instantLikeMessage(post: Post) {
        post.likesCount++
        post.isLiked = true

        setPost(post)
    }

    fun instantUnlikeMessage(post: Post) {
        post.likesCount--
        post.isLiked = false

        setPost(post)
    }

    /**
     * The attachment's index in the article's gallery becomes the selected tab. An attachment
     * missing from the gallery, or a null post or article, gives -1 and shows nothing.
     */
    override fun showImage(attachment: IMediaItem) {
        val galleryItems = post?.article?.galleryItems()
        val idx = galleryItems?.indexOf(attachment) ?: -1
        if (idx > -1)
            showImageLiveEvent.value = MediaViewParams(
                    message = post as ContentMessage,
                    attachments = null,
                    isBookmark = false,
                    selectedTab = idx)
    }

    override fun playVideo(attachment: VideoPreviewAttachment) {
        playVideoLiveEvent.value = attachment
    }

    /**
     * Ad slots return null. Other positions are shifted down by the number of ads before them. For
     * example, if getNumberOfAdsBeforePosition(7) returns 1, position 7 reads drawer 6.
     */
    fun getPostBlockDrawerAtPosition(position: Int) = when {
        adsProvider.hasAdAtPosition(position) -> null
        else -> postBlockDrawers[position - adsProvider.getNumberOfAdsBeforePosition(position)]
    }
}
