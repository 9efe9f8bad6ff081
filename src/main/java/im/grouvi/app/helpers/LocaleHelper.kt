package im.grouvi.app.helpers

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import im.grouvi.app.R
import java.util.Locale

object LocaleHelper {
    private fun prefs(context: Context) = context.getSharedPreferences("locale", Context.MODE_PRIVATE)

    /** The language the user chose in the app, else the device's. */
    fun getLanguage(context: Context): String = prefs(context).getString("language", null) ?: Locale.getDefault().language

    /** The languages the app has strings for, then the device's own. */
    fun getLanguages(context: Context): List<String> =
        (context.resources.getStringArray(R.array.languages).toList() + Resources.getSystem().configuration.locale.language).distinct()

    /** Keeps the chosen language and applies it to the app; screens made after this use it. */
    fun setLanguage(context: Context, language: String) {
        prefs(context).edit().putString("language", language).apply()
        apply(context.applicationContext)
    }

    /** Puts the chosen language in the context's resources and makes it the default locale; returns the context. */
    fun apply(context: Context): Context {
        val locale = Locale(getLanguage(context))
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        return context
    }
}
