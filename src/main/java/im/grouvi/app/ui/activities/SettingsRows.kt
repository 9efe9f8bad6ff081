package im.grouvi.app.ui.activities

import android.app.Activity
import android.widget.LinearLayout
import im.grouvi.app.R
import im.grouvi.app.ui.extensions.SettingItemWithIconView

/** Adds a row (title, hint on the right) to the screen's settings_list; a tap runs the action. */
fun Activity.addSettingRow(title: String, hint: String = "", onClick: (() -> Unit)? = null) =
    SettingItemWithIconView(this).also { row ->
        row.setTitle(title)
        row.setHint(hint)
        row.setShowBottomLine(true)
        onClick?.let { action -> row.setOnClickListener { action() } }
        findViewById<LinearLayout>(R.id.settings_list).addView(row)
    }
