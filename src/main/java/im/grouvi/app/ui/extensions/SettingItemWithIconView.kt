/*
 * Inflates a settings row layout into the base item view. Icon and hint attributes are first read
 * from XML into fields, then pushed into the child views in onFinishInflate, once the children
 * exist. setHint and setCounterBadge change the row afterwards.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import im.grouvi.app.R

/**
 * A settings row with an icon, a hint on the right and a counter badge.
 */
class SettingItemWithIconView : AbstractSettingItemView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Zero means no icon attribute was given, and the layout's image is left as it is.
     */
    private var icon = 0
    private var hint: String? = null

    override fun initializeViews() {
        FrameLayout.inflate(context, R.layout.view_setting_item, this)
    }

    override fun loadAttributes(attrs: AttributeSet) {
        super.loadAttributes(attrs)
        // The try/finally recycles the typed array even if one of the reads throws.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.SettingItemView, 0, 0)
        try {
            icon = ta.getResourceId(R.styleable.SettingItemView_itemIcon, 0)
            hint = ta.getString(R.styleable.SettingItemView_itemHint)
        } finally {
            ta.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        if (icon != 0) findViewById<ImageView>(R.id.item_icon).setImageResource(icon)
        hint?.let { setHint(it) }
    }

    fun setHint(hint: String) {
        findViewById<TextView>(R.id.item_hint).text = hint
    }

    /** Zero or less hides the badge. */
    fun setCounterBadge(count: Int, backgroundRes: Int = R.drawable.counter_red_background) {
        val badge = findViewById<TextView>(R.id.counter_badge)
        // Text and background are set for every count; only the visibility depends on the sign.
        badge.text = count.toString()
        badge.setBackgroundResource(backgroundRes)
        badge.visibility = if (count > 0) View.VISIBLE else View.GONE
    }
}
