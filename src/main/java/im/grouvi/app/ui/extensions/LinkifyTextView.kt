/*
 * Turns every text set on the view into a spannable in which web addresses found by Linkify become
 * clickable spans. A tap on one reports the address to the listener instead of opening it.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

/** Text whose web addresses are links; a tap on one goes to the listener. */
class LinkifyTextView(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    interface Listener {
        fun onLinkClick(url: String)
    }

    var listener: Listener? = null

    init {
        // LinkMovementMethod makes the clickable spans respond to taps.
        movementMethod = LinkMovementMethod.getInstance()
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        val spannable = SpannableString(text ?: "")
        Linkify.addLinks(spannable, Linkify.WEB_URLS)
        for (span in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            // Each URLSpan is swapped for a ClickableSpan over the same range, so taps reach the
            // listener rather than the default URL handling.
            spannable.removeSpan(span)
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) { listener?.onLinkClick(span.url) }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        super.setText(spannable, BufferType.SPANNABLE)
    }
}
