package im.grouvi.app.entity

import com.google.gson.annotations.SerializedName

import im.grouvi.app.entity.attachment.ImageAttachment
import im.grouvi.app.entity.attachment.ImagePreviewAttachment
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import im.grouvi.app.entity.post.Article
import im.grouvi.app.entity.post.PostBlockAttachment
import im.grouvi.app.entity.post.PostBlockText

/** A message of the Posts tab, read as an article, with its likes, dislikes and comments. */
class Post : ContentMessage() {
    var title = ""
    @SerializedName("image_url") var imageUrl: String? = null
    @SerializedName("thumb_url") var thumbUrl: String? = null
    @SerializedName("likes_count") var likesCount = 0
    @SerializedName("dislikes_count") var dislikesCount = 0
    @SerializedName("comments_count") var commentsCount = 0
    @SerializedName("views_count") var viewsCount = 0
    @SerializedName("liked") var isLiked = false
    @SerializedName("disliked") var isDisliked = false
    /** Whether the session user has seen it; null when unknown. */
    @SerializedName("viewed") var isViewed: Boolean? = null
    /** The length of its video in seconds; 0 without a video. */
    @SerializedName("video_duration") var videoDuration = 0
    @SerializedName("youtube") var isYoutube = false
    /** The article to load for it; null when the post itself is the article. */
    @SerializedName("article_id") var articleId: Long? = null
    /** An instant view article has its own title blocks. */
    @SerializedName("instant_view") var isInstantView = false
    var article: Article? = null

    companion object {
        /** The post as an article: its text, then each attachment the reader can draw. */
        fun getArticleFromMessage(post: Post) = Article().apply {
            title = post.title
            blocks = listOfNotNull(post.text?.takeIf { it.isNotBlank() }?.let { PostBlockText().apply { text = it } }) +
                post.attachments.filter { it is ImageAttachment || it is ImagePreviewAttachment || it is VideoPreviewAttachment }
                    .map { PostBlockAttachment().apply { attachment = it } }
        }
    }
}
