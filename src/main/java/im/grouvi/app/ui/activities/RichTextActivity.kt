/*
 * Shows the EULA, formatted from HTML, under the login_eula toolbar title.
 */
package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.widget.TextView
import im.grouvi.app.R

/** The terms of use (EULA) that a user accepts at login. */
class RichTextActivity : ToolbarActivity() {
    override val layoutResourceId = R.layout.activity_rich_text

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.login_eula)
        // The app's name fills the placeholder in eula_text before the HTML becomes styled text.
        // fromHtml without flags is deprecated on newer Android, hence the suppression.
        @Suppress("DEPRECATION")
        findViewById<TextView>(R.id.rich_text).text = Html.fromHtml(getString(R.string.eula_text, getString(R.string.app_name)))
    }

    companion object {
        fun start(context: Context) = context.startActivity(Intent(context, RichTextActivity::class.java))
    }
}
