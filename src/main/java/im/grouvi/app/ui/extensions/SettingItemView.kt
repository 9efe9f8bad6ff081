/*
 * A settings row that inflates its own layout, reads an optional subtitle and a switch flag from
 * XML attributes, and applies them to its child views once inflation finishes. onFinishInflate
 * uses the subtitle and showSwitch values that loadAttributes stores, so those must be loaded
 * first. The child-view fields are lateinit and are only assigned in onFinishInflate, so calling
 * any setter or getter before that point throws.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.support.v7.widget.SwitchCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

import im.grouvi.app.R

class SettingItemView : AbstractSettingItemView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    protected lateinit var itemSubtitle: TextView
    lateinit var itemSwitch: SwitchCompat
    protected lateinit var counterBadge: TextView

    private var subtitle: String? = null
    protected var showSwitch: Boolean = false

    override fun initializeViews() {
        FrameLayout.inflate(context, R.layout.view_setting_item, this)
    }

    override fun loadAttributes(attrs: AttributeSet) {
        super.loadAttributes(attrs)
        // The switch stays hidden when the flag is unset.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.SettingItemView, 0, 0)
        // The finally block recycles the TypedArray even when reading an attribute throws.
        try {
            subtitle = ta.getString(R.styleable.SettingItemView_itemSubtitle)
            showSwitch = ta.getBoolean(R.styleable.SettingItemView_showSwitch, false)
        } finally {
            ta.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        itemSubtitle = findViewById(R.id.item_subtitle)
        itemSwitch = findViewById(R.id.item_switch)
        counterBadge = findViewById(R.id.counter_badge)
        itemSwitch.visibility = if (showSwitch) VISIBLE else GONE
        // TextUtils.isEmpty treats both null and "" as empty, so a missing attribute hides the
        // subtitle instead of leaving an empty line.
        if (!TextUtils.isEmpty(subtitle)) {
            itemSubtitle.text = subtitle
            itemSubtitle.visibility = VISIBLE
        } else {
            itemSubtitle.visibility = GONE
        }
    }

    /**
     * Unlike onFinishInflate, this shows the subtitle even when given an empty string.
     */
    fun setSubtitle(subtitle: String) {
        itemSubtitle.text = subtitle
        itemSubtitle.visibility = VISIBLE
    }

    fun getSubtitle(): String {
        return itemSubtitle.text.toString()
    }

    fun toggleSwitch() {
        itemSwitch.toggle()
        invalidate()
    }

    fun setSwitchChecked(state: Boolean) {
        itemSwitch.isChecked = state
        invalidate()
    }

    fun setCounterBadge(count: Int) {
        counterBadge.text = count.toString()
        // The text is set for every count, but the badge only shows when the count is positive.
        // For example, 3 shows "3", while 0 or -1 hides the badge.
        counterBadge.visibility = if (count > 0) VISIBLE else GONE
        invalidate()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Passing the state to the switch means a disabled row also disables its switch.
        itemSwitch.isEnabled = enabled
    }
}
