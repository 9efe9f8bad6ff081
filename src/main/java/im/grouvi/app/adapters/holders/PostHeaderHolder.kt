/*
 * Top of a post view. It shows the post image when imageUrl is non-empty; otherwise it hides the
 * image and shows an extra padding view instead. Views are looked up on every bind rather than
 * kept in fields.
 */
package im.grouvi.app.adapters.holders

import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View

import com.facebook.drawee.view.SimpleDraweeView

import im.grouvi.app.R
import im.grouvi.app.entity.Post

import kotlinx.android.extensions.LayoutContainer

class PostHeaderHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

    fun bind(post: Post) {
        if (!TextUtils.isEmpty(post.imageUrl)) {
            containerView.findViewById<SimpleDraweeView>(R.id.post_image).apply {
                visibility = View.VISIBLE
                setImageURI(post.imageUrl)
            }
        } else {
            containerView.findViewById<SimpleDraweeView>(R.id.post_image).visibility = View.GONE
        }

        // This tests the same emptiness check as above, so exactly one of the image and the
        // padding view is visible.
        containerView.findViewById<View>(R.id.text_extra_top_padding).visibility =
                if (TextUtils.isEmpty(post.imageUrl)) View.VISIBLE else View.GONE
    }
}
