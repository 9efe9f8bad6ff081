/*
 * Renders one post preview row in a RecyclerView and reports taps back to the adapter. The init
 * block wires single-click handlers on the post wrapper and the more button, and each reads
 * adapterPosition only when tapped. The adapter calls bind for each row it shows. Because holders
 * are recycled, bind sets every view's state on both sides of each condition, so nothing from the
 * previous post carries over. The layout id sits in a JvmField companion value so Java code can
 * read it as a plain static field.
 */
package im.grouvi.app.adapters.holders

import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.core.setOnSingleClickListener
import im.grouvi.app.entity.Post
import im.grouvi.app.helpers.ColorHelper
import im.grouvi.app.helpers.DateHelper

class PostPreviewViewHolder(itemView: View,
                            private val onClick: (Int) -> Unit,
                            private val onMoreButtonClick: (Int) -> Unit)
    : RecyclerView.ViewHolder(itemView) {

    private val postWrapper = itemView.findViewById<FrameLayout>(R.id.post_wrapper)
    private val titleTextView = itemView.findViewById<TextView>(R.id.title)
    private val videoDurationTextView = itemView.findViewById<TextView>(R.id.video_duration)
    private val videoIcon = itemView.findViewById<ImageView>(R.id.video_icon)
    private val likesCountTextView = itemView.findViewById<TextView>(R.id.likes_count)
    private val likesIcon = itemView.findViewById<ImageView>(R.id.likes_icon)
    private val dislikesCountTextView = itemView.findViewById<TextView>(R.id.dislikes_count)
    private val dislikesIcon = itemView.findViewById<ImageView>(R.id.dislikes_icon)
    private val commentsCountTextView = itemView.findViewById<TextView>(R.id.comments_count)
    private val commentsIcon = itemView.findViewById<ImageView>(R.id.comments_icon)
    private val imageView = itemView.findViewById<SimpleDraweeView>(R.id.image_view)
    private val dimView = itemView.findViewById<View>(R.id.image_dim)
    private val moreButton = itemView.findViewById<ImageView>(phill.app.R.id.more_button)
    private val newLabel = itemView.findViewById<TextView>(R.id.new_label)

    init {

        // The position is read when the tap happens, not captured at bind, so it follows the row
        // if items move after binding.
        postWrapper.setOnSingleClickListener {
            onClick(adapterPosition)
        }

        moreButton.setOnSingleClickListener {
            onMoreButtonClick(adapterPosition)
        }
    }


    fun bind(post: Post, isNew: Boolean) {

        // The dim overlay is darker when there is a picture behind it and lighter when there is
        // none.
        if (post.imageUrl != null) {
            val uri = Uri.parse(post.imageUrl)
            imageView.setImageURI(uri)
            dimView.setBackgroundColor(App.c(R.color.post_dim_darker))
        } else {
            imageView.setImageURI("")
            dimView.setBackgroundColor(App.c(R.color.post_dim_lighter))
        }


        titleTextView.text = post.title
        val hierarchy = imageView.hierarchy
        // The placeholder gradient comes from serverId and is set again on every bind, so a
        // recycled row never shows the previous post's placeholder.
        hierarchy.setPlaceholderImage(ColorHelper.gradientDrawable(post.serverId))

        likesCountTextView.text = post.likesCount.toString()
        dislikesCountTextView.text = post.dislikesCount.toString()
        commentsCountTextView.text = post.commentsCount.toString()


        // The text is set even for a duration of 0; the next visibility lines hide it in that
        // case.
        videoDurationTextView.text = DateHelper.getDurationString(post.videoDuration)
        videoIcon.visibility = if (post.isYoutube) View.VISIBLE else View.GONE
        videoDurationTextView.visibility = if (post.videoDuration > 0) View.VISIBLE else View.GONE
        // Each icon and its count share one condition, so they show and hide together. For
        // likesCount 0 both are GONE; for 3 both are VISIBLE with text "3".
        likesIcon.visibility = if (post.likesCount > 0) View.VISIBLE else View.GONE
        likesCountTextView.visibility = if (post.likesCount > 0) View.VISIBLE else View.GONE
        dislikesIcon.visibility = if (post.dislikesCount > 0) View.VISIBLE else View.GONE
        dislikesCountTextView.visibility = if (post.dislikesCount > 0) View.VISIBLE else View.GONE
        commentsIcon.visibility = if (post.commentsCount > 0) View.VISIBLE else View.GONE
        commentsCountTextView.visibility = if (post.commentsCount > 0) View.VISIBLE else View.GONE

        newLabel.visibility = if (isNew) View.VISIBLE else View.GONE
    }


    companion object {
        @JvmField
        val layoutResourceId = R.layout.view_holder_post_preview
    }

}
