package im.grouvi.app.helpers

import android.text.Spannable
import android.text.Spanned
import android.text.style.BackgroundColorSpan

import im.grouvi.app.App
import im.grouvi.app.R

object TextHelper {
    /** The text with each case-insensitive occurrence of the search term highlighted. */
    fun getHighlightedSearchTerm(text: Spannable, searchTerm: String): CharSequence {
        val term = searchTerm.trim()
        if (term.isEmpty()) return text
        var at = text.indexOf(term, ignoreCase = true)
        while (at >= 0) {
            text.setSpan(BackgroundColorSpan(App.c(R.color.color_highlight)), at, at + term.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            at = text.indexOf(term, at + term.length, ignoreCase = true)
        }
        return text
    }
}
