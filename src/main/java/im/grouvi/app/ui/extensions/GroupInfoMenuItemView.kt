/*
 * Builds a group info row in code: a 48dp-tall title that takes the spare width, followed by a
 * count. setMenu fills both fields and chooses the count's text colour and its background.
 */
package im.grouvi.app.ui.extensions

import android.content.Context
import android.support.annotation.StringRes
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.helpers.LayoutHelper

/** A row of the group info screen: a title and its count, on a red badge when it asks for attention. */
class GroupInfoMenuItemView(context: Context) : LinearLayout(context) {
    val titleView = TextView(context).apply { textSize = 16f; setTextColor(App.c(R.color.black)) }
    val countView = TextView(context).apply { textSize = 14f; gravity = Gravity.CENTER }

    init {
        gravity = Gravity.CENTER_VERTICAL
        LayoutHelper.dp(16f).let { setPadding(it, 0, it, 0) }
        // Width 0 with weight 1 gives the title whatever space the count leaves.
        addView(titleView, LayoutParams(0, LayoutHelper.dp(48f), 1f).apply { gravity = Gravity.CENTER_VERTICAL })
        addView(countView)
        titleView.gravity = Gravity.CENTER_VERTICAL
    }

    fun setMenu(@StringRes title: Int, count: Int, badge: Boolean, backgroundResId: Int) {
        titleView.setText(title)
        // A count of zero or less shows no number.
        countView.text = if (count > 0) count.toString() else ""
        countView.setTextColor(App.c(if (badge) R.color.white else R.color.grey))
        // Background 0 removes any badge left over from an earlier call.
        countView.setBackgroundResource(if (badge && count > 0) R.drawable.counter_red_background else 0)
        LayoutHelper.dp(6f).let { countView.setPadding(it, 0, it, 0) }
        setBackgroundResource(backgroundResId)
    }
}
