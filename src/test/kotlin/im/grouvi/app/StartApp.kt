/*
 * Boots MainActivity on a fixed 360×640 dp xhdpi screen with native graphics and runs the main
 * looper's pending work. It then draws the decor view into a bitmap, saves it as a PNG, and prints
 * the screenshot path, the API server's URL and every visible non-blank text. The output path
 * comes from the start.screenshot system property, defaulting to target/start-screen.png relative
 * to the working directory.
 */
package im.grouvi.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.grouvi.app.ui.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's host part (see README): launches the app's main screen under Robolectric with
 * the API server stand-in running, writes a screenshot and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs queued main-thread work so layout has given the decor view its size; createBitmap
        // rejects a zero width or height.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.screenshot", "target/start-screen.png")).absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
        println("API server stand-in: ${TestApp.server.url}")
        println("Texts on the screen:")
        printTexts(root)
    }

    private fun printTexts(view: View) {
        // A hidden view, or one with no on-screen area, is skipped along with its whole subtree.
        if (!view.isShown || !view.getGlobalVisibleRect(android.graphics.Rect())) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        // Depth-first in child order, so texts print in view-tree order.
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
