package im.grouvi.app.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.util.Locale

import im.grouvi.app.R
import im.grouvi.app.helpers.LocaleHelper

/** The app language: the languages the app has strings for and the device's own, each named in itself; a choice restarts the screens in it. */
class SwitchLanguageActivity : ToolbarActivity() {
    override val layoutResourceId: Int = R.layout.activity_settings_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_cell_language)
        val current = LocaleHelper.getLanguage(this)
        LocaleHelper.getLanguages(this).forEach { language ->
            val locale = Locale(language)
            addSettingRow(locale.getDisplayLanguage(locale).capitalize(), if (language == current) "✓" else "") {
                LocaleHelper.setLanguage(this, language)
                startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SwitchLanguageActivity::class.java))
        }
    }
}
