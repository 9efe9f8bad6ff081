/*
 * Keeps the running application and its context in static fields when the process starts, applies
 * the saved locale and starts Fresco, so that the companion helpers can resolve colors, drawables,
 * strings and plurals from anywhere.
 */
package im.grouvi.app

import android.app.Application
import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import com.facebook.drawee.backends.pipeline.Fresco
import im.grouvi.app.core.LogHelper
import im.grouvi.app.helpers.LocaleHelper

open class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // These lateinit fields are first set here; a helper called before onCreate throws
        // UninitializedPropertyAccessException.
        instance = this
        context = applicationContext
        LocaleHelper.apply(this)
        Fresco.initialize(this)
    }

    companion object {
        lateinit var instance: App
        lateinit var context: Context

        fun c(colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

        fun d(drawableRes: Int): Drawable? = ContextCompat.getDrawable(context, drawableRes)

        fun s(stringRes: Int, vararg args: Any?): String = context.getString(stringRes, *args)

        /**
         * The quantity both picks the plural form and fills its placeholder, e.g. 3 gives "3 …".
         */
        fun sp(pluralsRes: Int, quantity: Int): String = context.resources.getQuantityString(pluralsRes, quantity, quantity)

        fun logd(message: String) = LogHelper.log(App::class.java, message)

        fun loge(message: String) = LogHelper.e(App::class.java, message)
    }
}
