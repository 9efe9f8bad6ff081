/*
 * Lists the backgrounds from two string arrays, names and colour values, matched by index. A tap
 * stores the row's value in Preferences and rebuilds the whole list, so the tick moves to the new
 * row.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout

import im.grouvi.app.R
import im.grouvi.app.core.Preferences

/** The chat background: plain colours, each row painted in its own; the chosen one is marked and kept in Preferences. */
class SetChatBackgroundActivity : ToolbarActivity() {
    override val layoutResourceId: Int = R.layout.activity_settings_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_cell_chat_background)
        showBackgrounds()
    }

    private fun showBackgrounds() {
        // Each pick re-adds every row, so the old rows must go first or the list would grow on
        // each tap.
        findViewById<LinearLayout>(R.id.settings_list).removeAllViews()
        val names = resources.getStringArray(R.array.chatbackgroundnames)
        // Each value must be a string that Color.parseColor accepts, and names needs at least as
        // many entries as values, or this throws.
        resources.getStringArray(R.array.chatbackgroundvalues).forEachIndexed { i, value ->
            addSettingRow(names[i], if (value == Preferences.chatBackground) "✓" else "") {
                Preferences.chatBackground = value
                showBackgrounds()
            }.setBackgroundColor(Color.parseColor(value))
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SetChatBackgroundActivity::class.java))
        }
    }
}
