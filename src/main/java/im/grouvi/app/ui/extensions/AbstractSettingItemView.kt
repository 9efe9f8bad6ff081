/*
 * Base for settings rows. It reads the title and the bottom-line flag from XML attributes, lets
 * the subclass build its views, then applies both once inflation finishes.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import im.grouvi.app.R

/**
 * A settings row: a title and a bottom line, laid out by the subclass's initializeViews.
 */
abstract class AbstractSettingItemView : FrameLayout {

    /**
     * initializeViews runs from the constructors, so the views it builds must include item_title
     * and bottom_line before setTitle or setShowBottomLine is called.
     */
    constructor(context: Context) : super(context) {
        initializeViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        loadAttributes(attrs)
        initializeViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        loadAttributes(attrs)
        initializeViews()
    }

    /**
     * These initializers run before each constructor body, so they do not overwrite what
     * loadAttributes stores.
     */
    private var title: String? = null
    private var showBottomLine = true

    abstract fun initializeViews()

    open fun loadAttributes(attrs: AttributeSet) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.SettingItemView, 0, 0)
        try {
            title = ta.getString(R.styleable.SettingItemView_itemTitle)
            // The bottom line is shown unless the attribute turns it off.
            showBottomLine = ta.getBoolean(R.styleable.SettingItemView_showBottomLine, true)
        } finally {
            ta.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        title?.let { setTitle(it) }
        setShowBottomLine(showBottomLine)
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.item_title).text = title
    }

    fun setShowBottomLine(show: Boolean) {
        findViewById<View>(R.id.bottom_line).visibility = if (show) View.VISIBLE else View.GONE
    }
}
