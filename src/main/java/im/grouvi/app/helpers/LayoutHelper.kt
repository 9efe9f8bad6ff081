/*
 * Collects screen measurements, unit conversions, drawable placement and tinting, text layout with
 * ellipsizing, density-bucket lookups and search-match highlighting for views. Density and the
 * shorter screen side are read once when the object is first used, so App.context must already be
 * usable by then. The width and height getters re-query the display on each call instead. The
 * text, span and tint helpers build or change the objects passed to them and share no state beyond
 * the density.
 */
package im.grouvi.app.helpers

import android.content.Context
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.support.v4.graphics.drawable.DrawableCompat
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.Size
import android.util.TypedValue
import android.view.Menu
import android.view.WindowManager

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.Theme

object LayoutHelper {

  private var density: Float = 1f
  /**
   * Smaller of the two display sides, so it stays the same in portrait and landscape; e.g.
   * 1080x1920 gives 1080.
   */
  var screenMinWidth: Int

  init {
    density = App.context.resources.displayMetrics.density
    val windowManager = App.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = windowManager.defaultDisplay
    val displaySize = Point()
    display.getSize(displaySize)
    screenMinWidth = Math.min(displaySize.x, displaySize.y)
  }

  /**
   * Read fresh on each call, so after a rotation it reports the new width.
   */
  val screenWidth: Int
    get() {
      val wm = App.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      val display = wm.defaultDisplay
      val size = Point()
      display.getSize(size)
      return size.x
    }

  val screenHeight: Int
    get() {
      val wm = App.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      val display = wm.defaultDisplay
      val size = Point()
      display.getSize(size)
      return size.y
    }

  fun sp(sp: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
      App.context.resources.displayMetrics)
  }

  /**
   * Rounds up, so a pixel size never comes out smaller than asked for; density 1.5 and value 1
   * give 1.5, which becomes 2.
   */
  fun dp(value: Float): Int {
    if (value == 0f) {
      return 0
    }
    return Math.ceil((density * value).toDouble()).toInt()
  }

  /**
   * Inverse of dp, also rounding up: 3 px at density 2 is 1.5, which becomes 2.
   */
  fun revertDp(value: Int): Int {
    if (value == 0) {
      return 0
    }
    return Math.ceil((value / density).toDouble()).toInt()
  }

  fun dimenToPx(dimen: Int): Int {
    return App.context.resources.getDimensionPixelSize(dimen)
  }

  fun pxToDp(px: Float): Float {
    // Divides by densityDpi over the 160 dpi baseline; at 480 dpi that ratio is 3, so 30 px gives
    // 10.
    return px / (App.context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
  }

  fun getTintedDrawable(drawableResource: Int, color: Int): Drawable? {
    return App.d(drawableResource)?.let { drawable ->
      val wrappedDrawable = DrawableCompat.wrap(drawable)
      wrappedDrawable?.mutate()
      DrawableCompat.setTint(wrappedDrawable, App.c(color))
      // Sets bounds to the intrinsic size so the drawable can be drawn at once.
      wrappedDrawable?.setBounds(0, 0, wrappedDrawable.intrinsicWidth, wrappedDrawable.intrinsicHeight)
      wrappedDrawable
    }
  }

  fun setDrawableBounds(drawable: Drawable, x: Int, y: Int) {
    drawable.setBounds(x, y, x + drawable.intrinsicWidth, y + drawable.intrinsicHeight)
  }

  fun setDrawableBoundsCenter(drawable: Drawable, x: Int, y: Int) {
    // Integer halves drop the remainder: an intrinsic width of 25 gives bounds 24 wide centred on
    // x.
    val halfWidth = drawable.intrinsicWidth / 2
    val halfHeight = drawable.intrinsicHeight / 2
    drawable.setBounds(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight)
  }

  fun generateStaticLayout(text: CharSequence?, paint: TextPaint, maxWidth: Int, maxLines: Int): StaticLayout {
    // Null text is laid out as an empty string.
    val nonNullText = text ?: ""
    if (maxLines == 1) {
      // For one line, TextUtils ellipsizes the text to maxWidth before the layout is built.
      val nText = TextUtils.ellipsize(nonNullText, paint, maxWidth.toFloat(), TextUtils.TruncateAt.END)
      return StaticLayout(
        nText,
        0,
        nText.length,
        paint,
        maxWidth,
        Layout.Alignment.ALIGN_NORMAL,
        1.0f,
        Theme.ONE_DP_IN_FLOAT,
        false
      )
    }

    val textLayout = StaticLayout(
      nonNullText,
      paint,
      maxWidth,
      Layout.Alignment.ALIGN_NORMAL,
      1.0f,
      Theme.ONE_DP_IN_FLOAT,
      false
    )

    // Text that already fits in maxLines is returned without cutting.
    if (textLayout.lineCount <= maxLines) {
      return textLayout
    }

    // Cut the text at the last allowed line and end it with an ellipsis
    val lastLineIndex = maxLines - 1
    val lastLineLeftBound: Float = textLayout.getLineLeft(lastLineIndex)
    // When the last allowed line has a non-zero left edge, the offset comes from that edge.
    // Otherwise it comes from the line's width, which normally falls near the end of the line.
    val cutOffset = if (lastLineLeftBound != 0f) {
      textLayout.getOffsetForHorizontal(lastLineIndex, lastLineLeftBound)
    } else {
      textLayout.getOffsetForHorizontal(lastLineIndex, textLayout.getLineWidth(lastLineIndex))
    }
    // The cut goes back three characters plus the ellipsis length, clamped at 0. With cutOffset 40
    // the first 36 characters are kept and "…" is appended, and the result is laid out again.
    val finalText = SpannableStringBuilder(
      nonNullText.subSequence(
        0,
        Math.max(
          0,
          cutOffset - 3
            - "…".length
        )
      )
    )
    finalText.append("…")

    return StaticLayout(
      finalText,
      paint,
      maxWidth,
      Layout.Alignment.ALIGN_NORMAL,
      1.0f,
      Theme.ONE_DP_IN_FLOAT,
      false
    )
  }

  /**
   * Maps density to a bucket name: 1.0 gives mdpi, exactly 1.5 gives hdpi, 1.75 gives xhdpi, 2.625
   * gives xxhdpi and 3.5 gives xxxhdpi.
   */
  fun getDpiSuffix(metrics: DisplayMetrics): String {
    val density = metrics.density
    return when {
      density < 1.5f ->
        "mdpi"
      density == 1.5f ->
        "hdpi"
      density > 1.5f && density <= 2.0f ->
        "xhdpi"
      density > 2.0f && density <= 3.0f ->
        "xxhdpi"
      else ->
        "xxxhdpi"
    }
  }

  /**
   * Size(width, height)
   */
  fun getBgSizeForDpi(dpiSuffix: String): Size {
    // Any unmatched suffix falls back to the same size as hdpi.
    return when (dpiSuffix) {
      "lpdi" ->
        Size(180, 320)
      "mdpi" ->
        Size(360, 640)
      "hdpi" ->
        Size(540, 960)
      "xhdpi" ->
        Size(720, 1280)
      "xxhdpi" ->
        Size(1080, 1920)
      "xxxhdpi" ->
        Size(1440, 2560)
      else ->
        Size(540, 960)
    }
  }

  fun getHighlightedSpannable(
    text: String,
    spannable: Spannable? = null,
    highlightText: String? = null
  ): Spannable {
    // A caller-supplied spannable is changed in place. Otherwise a new one is made from text.
    val spannable = spannable ?: SpannableString(text)
    highlightText?.let { _highlightText ->
      val lowercaseText = text.toLowerCase()
      val lowercaseHighlightText = _highlightText.toLowerCase()
      // Lowercasing both strings makes the match case-insensitive. Only the first occurrence is
      // coloured.
      val start = lowercaseText.indexOf(lowercaseHighlightText)
      val end = start + _highlightText.length
      // indexOf returns -1 when there is no match, so nothing is coloured then.
      if (start >= 0) {
        spannable.setSpan(
          ForegroundColorSpan(App.c(R.color.blue)),
          start,
          end,
          Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
      }
    }
    return spannable
  }

  fun getHighlightedSpannable(
    spannable: Spannable,
    highlightText: String? = null
  ): Spannable {
    // Searches the spannable's own text and puts the span on that same object.
    return getHighlightedSpannable(spannable.toString(), spannable, highlightText)
  }

  fun tintMenuIcons(menu: Menu) {
    (0 until menu.size())
      .map { menu.getItem(it) }
      .forEach { menuItem ->
        menuItem.icon?.let {
          // mutate keeps the colour filter off other menus that load the same icon resource.
          it.mutate()
          it.setColorFilter(App.c(R.color.dark_grey), PorterDuff.Mode.SRC_ATOP)
        }
      }
  }
}
