package im.grouvi.app.helpers

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

object ColorHelper {
    private val palette = intArrayOf(
        0xFFE57373.toInt(), 0xFFF06292.toInt(), 0xFFBA68C8.toInt(), 0xFF7986CB.toInt(),
        0xFF4FC3F7.toInt(), 0xFF4DB6AC.toInt(), 0xFF81C784.toInt(), 0xFFFFB74D.toInt()
    )

    val unregisteredUserColor = Color.GRAY

    /** The same id always gets the same colour. */
    fun colorForId(id: Long): Int = palette[Math.floorMod(id, palette.size.toLong()).toInt()]

    /** A diagonal gradient from the id's colour to the next one, e.g. behind a post without a picture. */
    fun gradientDrawable(id: Long) = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(colorForId(id), colorForId(id + 1)))
}
