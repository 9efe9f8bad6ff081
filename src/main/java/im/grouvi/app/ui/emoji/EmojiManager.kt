package im.grouvi.app.ui.emoji

import android.text.Spannable
import android.text.Spanned
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan

/**
 * Emoji arrive as Unicode and the system font draws them; this sizes each run of them to the
 * paint's text size, so they match the text they are drawn with.
 */
object EmojiManager {
    private fun isEmojiPart(c: Int) = c == 0x200D || c == 0xFE0F || c == 0x20E3 ||
        Character.getType(c) == Character.OTHER_SYMBOL.toInt() || c in 0x1F3FB..0x1F3FF

    fun replaceEmoji(text: Spannable, paint: TextPaint): Spannable {
        var start = -1
        var i = 0
        while (i <= text.length) {
            val c = if (i < text.length) Character.codePointAt(text, i) else -1
            if (c >= 0 && isEmojiPart(c)) {
                if (start < 0) start = i
            } else if (start >= 0) {
                text.setSpan(AbsoluteSizeSpan(paint.textSize.toInt()), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                start = -1
            }
            i += if (c >= 0) Character.charCount(c) else 1
        }
        return text
    }
}
