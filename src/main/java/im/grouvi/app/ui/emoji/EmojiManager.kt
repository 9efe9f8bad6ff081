package im.grouvi.app.ui.emoji

import android.text.Spannable
import android.text.Spanned
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan

/**
 * Emoji come as Unicode text and are drawn by the system font; this sizes each emoji to the text
 * paint that will draw it, so an emoji inside a smaller or larger span matches the line it sits in.
 */
object EmojiManager {
    fun replaceEmoji(text: Spannable, paint: TextPaint): CharSequence {
        var i = 0
        while (i < text.length) {
            val codePoint = Character.codePointAt(text, i)
            val length = Character.charCount(codePoint)
            if (isEmoji(codePoint)) text.setSpan(AbsoluteSizeSpan(paint.textSize.toInt()), i, i + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            i += length
        }
        return text
    }

    private fun isEmoji(codePoint: Int) = codePoint in 0x1F000..0x1FAFF || codePoint in 0x2600..0x27BF
}
