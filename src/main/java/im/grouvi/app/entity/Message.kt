package im.grouvi.app.entity

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ForegroundColorSpan

import com.google.gson.annotations.SerializedName

import im.grouvi.app.App
import im.grouvi.app.ui.emoji.EmojiManager

import java.util.Date

/**
 * A message of a channel: a ContentMessage (a Post is one) or an EventMessage, told apart by the
 * JSON "type".
 */
abstract class Message {
    @SerializedName("id") var serverId = 0L
    /** The message's place in its channel, counted up by the server. */
    var serial = 0L
    @SerializedName("channel_id") var channelId = 0L
    @SerializedName("created_at") var createdAt = Date()
    var text: String? = null

    open val isMine: Boolean get() = false

    /** The sender's name, shown before a preview in a group. */
    open val previewUserName: String? get() = null

    /** What a preview starts with, in its second colour, e.g. "Photo". */
    protected open val previewLabel: String? get() = null
    protected open val previewText: String get() = text.orEmpty()

    /** One line for the chat list: the label in labelColorRes, then the text in textColorRes. */
    fun getPreviewTextSpannable(textColorRes: Int, labelColorRes: Int, textPaint: TextPaint): CharSequence {
        val s = SpannableStringBuilder()
        val label = previewLabel
        val text = previewText.replace('\n', ' ').trim()
        if (!label.isNullOrEmpty()) {
            s.append(label, ForegroundColorSpan(App.c(labelColorRes)), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (text.isNotEmpty()) s.append(", ")
        }
        if (text.isNotEmpty()) s.append(text, ForegroundColorSpan(App.c(textColorRes)), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return EmojiManager.replaceEmoji(s, textPaint)
    }
}
