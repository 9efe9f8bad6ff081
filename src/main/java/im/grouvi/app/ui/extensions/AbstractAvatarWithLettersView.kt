/*
 * Shows an avatar as either a loaded image or coloured initials, building on the image loading of
 * AbstractAvatarView. load stores the name and colour, then either shows the letters at once when
 * the url is empty, or hides them and starts the image load. If the load fails, the superclass
 * hook redraws the letters from those stored values. onFinishInflate must run before load or
 * onMeasure, since it finds the letters view they use.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.support.v4.graphics.drawable.DrawableCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.helpers.ColorHelper

abstract class AbstractAvatarWithLettersView : AbstractAvatarView {

    /**
     * Kept from the last load call so that a later failed image load can redraw the same initials.
     */
    private var name = ""
    private var color = ColorHelper.unregisteredUserColor
    private lateinit var lettersTextView: TextView

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()
        lettersTextView = this.findViewById(R.id.letters_text_view)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Text size follows the measured height: a 44 px tall avatar gets 20 px letters.
        lettersTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, measuredHeight / 2.2f)
    }

    protected fun load(url: String?, lowResImageUrl: String? = null,
                       name: String, color: Int) {
        this.name = name
        this.color = color

        // A null or empty url skips loading entirely.
        if (TextUtils.isEmpty(url))
            showLetters(name, color)
        else {
            lettersTextView.visibility = View.GONE
            loadImage(url, lowResImageUrl)
        }
    }

    override fun onImageLoadFail() {
        showLetters(name, color)
    }

    protected fun showLetters(name: String, color: Int) {
        lettersTextView.visibility = View.VISIBLE
        lettersTextView.text = generateSymbolTitle(name)

        var background = App.d(shapeResource)
        // Tinting goes through the wrapped drawable; if none comes back, the letters get no
        // background.
        background = if (background != null) DrawableCompat.wrap(background) else null

        if (background != null) DrawableCompat.setTint(background, color)
        lettersTextView.background = background
    }

    // Initials: first letters of the first and last words, or the first letter of the name.
    private fun generateSymbolTitle(name: String?) = if (name == null || name.isEmpty()) "" else name.split(" ".toRegex()).filter { it.isNotEmpty() }.toTypedArray().let { it ->
        if (it.size >= 2) it[0].substring(0, 1).toUpperCase() + it[it.size - 1].substring(0, 1).toUpperCase()
        else name.substring(0, 1).toUpperCase()
    }

    /**
     * Subclasses may override this to give the initials another background shape.
     */
    open val shapeResource get() = R.drawable.group_background_rounded_rectangle
}
