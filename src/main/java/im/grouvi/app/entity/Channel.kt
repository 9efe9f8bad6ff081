package im.grouvi.app.entity

import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

import im.grouvi.app.App

/**
 * A chat: a GroupChannel or a DirectChannel, told apart by the JSON "type" (see
 * EntityTypeAdapterFactory).
 */
abstract class Channel {
    var id = 0L
    var deleted = false

    abstract val displayTitle: String

    /** False when the channel has no title of its own, so displayTitle is a placeholder. */
    protected abstract val hasTitle: Boolean

    /** The display title; a placeholder title is drawn in the given colour. */
    fun getTitleSpannable(colorRes: Int): Spannable = SpannableString(displayTitle).apply {
        if (!hasTitle && isNotEmpty()) setSpan(ForegroundColorSpan(App.c(colorRes)), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
