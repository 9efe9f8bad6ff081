package im.grouvi.app.helpers

import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.Post

object TextHelper {
    /** The post's title and its link on the server, for sharing outside the app. */
    fun postUrlExternalShareText(post: Post) = "${post.title}\n${ApiClient.baseUrl}posts/${post.serverId}"

    /** The text with each match of the term, in any case, drawn in blue; a blank term leaves it as it is. */
    fun getHighlightedSearchTerm(text: Spannable, searchTerm: String): CharSequence {
        if (searchTerm.isBlank()) return text
        val s = SpannableString(text)
        Regex(Regex.escape(searchTerm), RegexOption.IGNORE_CASE).findAll(text).forEach {
            s.setSpan(ForegroundColorSpan(App.c(R.color.blue)), it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return s
    }
}
