package im.grouvi.app.helpers

import android.content.Context
import java.util.Locale

object LocaleHelper {
    /** The language the user chose in the app, else the device's. */
    fun getLanguage(context: Context): String =
        context.getSharedPreferences("locale", Context.MODE_PRIVATE).getString("language", null) ?: Locale.getDefault().language
}
