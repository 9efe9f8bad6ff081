/*
 * Models the fixed set of explore and search entries, each carrying a count. Every property and
 * method chooses its result with a `when` over the concrete subtype, so nothing is stored beyond
 * `counter`. Each entry maps to an emoji drawn through EmojiManager, a string resource id for its
 * title, and the type strings it filters by.
 */
package im.grouvi.app.entity

import android.text.SpannableString
import android.text.TextPaint

import im.grouvi.app.R
import im.grouvi.app.ui.emoji.EmojiManager

/**
 * Because the class is sealed, the `when` blocks in `getEmoji` and `title` list every subtype with
 * no `else`, so adding a subtype fails to compile until both gain a branch.
 */
sealed class ExploreItem {
    data class RecommendedUsers(override val counter: Int) : ExploreItem()
    data class RecommendedGroups(override val counter: Int): ExploreItem()
    data class NewUsers(override val counter: Int): ExploreItem()
    data class NewGroups(override val counter: Int): ExploreItem()
    data class PopularGroups(override val counter: Int): ExploreItem()
    data class ContactFilter(override val counter: Int): ExploreItem()
    data class GroupFilter(override val counter: Int): ExploreItem()
    data class LinkFilter(override val counter: Int): ExploreItem()
    data class ImageFilter(override val counter: Int): ExploreItem()
    data class VideoFilter(override val counter: Int): ExploreItem()
    data class PaymentFilter(override val counter: Int): ExploreItem()
    data class MostLikedFilter(override val counter: Int): ExploreItem()

    /**
     * Builds the emoji through `getEmojiSpannable`, which hands the given paint to EmojiManager so
     * the glyph can be sized to the text it sits beside.
     */
    fun getEmoji(textPaint: TextPaint): CharSequence? {
        return when (this) {
            is RecommendedGroups -> getEmojiSpannable("\uD83C\uDFC6", textPaint)
            is RecommendedUsers -> getEmojiSpannable("\uD83D\uDE0E", textPaint)
            is NewGroups -> getEmojiSpannable("✨", textPaint)
            is NewUsers -> getEmojiSpannable("\uD83D\uDC76\uD83C\uDFFB", textPaint)
            is PopularGroups -> getEmojiSpannable("⭐", textPaint)
            is MostLikedFilter -> getEmojiSpannable("\uD83D\uDC4D", textPaint)
            is ContactFilter -> getEmojiSpannable("\uD83D\uDC64", textPaint)
            is GroupFilter -> getEmojiSpannable("\uD83D\uDC65", textPaint)
            is LinkFilter -> getEmojiSpannable("\uD83D\uDD17", textPaint)
            is ImageFilter -> getEmojiSpannable("\uD83D\uDCF7", textPaint)
            is VideoFilter -> getEmojiSpannable("\uD83C\uDFA5", textPaint)
            is PaymentFilter -> getEmojiSpannable("\uD83D\uDCB8", textPaint)
        }
    }

    /**
     * Supplied by each subtype's constructor, so data-class equality and copies include the count
     * as well as the kind.
     */
    abstract val counter: Int

    /**
     * Several kinds share one title: RecommendedUsers and RecommendedGroups resolve to the same
     * resource, and NewUsers and NewGroups do too.
     */
    val title: Int
        get() = when (this) {
            is RecommendedUsers -> R.string.main_groups_search_recommended
            is RecommendedGroups -> R.string.main_groups_search_recommended
            is NewUsers -> R.string.main_groups_search_new
            is PopularGroups -> R.string.main_groups_search_popular
            is NewGroups -> R.string.main_groups_search_new
            is ContactFilter -> R.string.chat_search_filters_contacts
            is GroupFilter -> R.string.chat_search_filters_groups
            is LinkFilter -> R.string.chat_search_filters_links
            is ImageFilter -> R.string.chat_search_filters_images
            is VideoFilter -> R.string.chat_search_filters_videos
            is PaymentFilter -> R.string.chat_search_filters_payments
            is MostLikedFilter -> R.string.chat_search_filters_most_liked
        }

    /**
     * This `when` ends in `else`, so a new subtype compiles without a branch here and gets an
     * empty list. PaymentFilter is the only kind with two values, "payment" and "payment_request".
     * MostLikedFilter and the recommended, new and popular kinds also fall through to the empty
     * list.
     */
    val filters: List<String>
        get() = when (this) {
            is ContactFilter -> listOf("contact")
            is GroupFilter -> listOf("group")
            is LinkFilter -> listOf("link")
            is ImageFilter -> listOf("image")
            is VideoFilter -> listOf("video")
            is PaymentFilter -> listOf("payment", "payment_request")
            else -> listOf()
        }

    private fun getEmojiSpannable(emoji: String, textPaint: TextPaint): CharSequence = EmojiManager.replaceEmoji(SpannableString(emoji), textPaint)
}
