// Stand-in for the BottomNavigationViewEx library, which no registry here serves: the support
// library's BottomNavigationView with the switches and label sizes that the app sets.
package com.ittianyu.bottomnavigationviewex

import android.content.Context
import android.support.design.R
import android.support.design.bottomnavigation.LabelVisibilityMode
import android.support.design.widget.BottomNavigationView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView

class BottomNavigationViewEx(context: Context, attrs: AttributeSet? = null) : BottomNavigationView(context, attrs) {
    private var smallTextSize = 0f
    private var largeTextSize = 0f

    fun enableItemShiftingMode(enable: Boolean) {
        isItemHorizontalTranslationEnabled = enable
    }

    fun enableShiftingMode(enable: Boolean) {
        labelVisibilityMode = if (enable) LabelVisibilityMode.LABEL_VISIBILITY_SELECTED else LabelVisibilityMode.LABEL_VISIBILITY_LABELED
    }

    fun enableAnimation(enable: Boolean) {
        (getChildAt(0) as? ViewGroup)?.layoutTransition = if (enable) android.animation.LayoutTransition() else null
    }

    fun setSmallTextSize(sp: Float) { smallTextSize = sp; requestLayout() }

    fun setLargeTextSize(sp: Float) { largeTextSize = sp; requestLayout() }

    fun setTextSize(sp: Float) { setSmallTextSize(sp); setLargeTextSize(sp) }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The menu view builds its item views anew when items are added, so the sizes are applied
        // to whatever items exist at each measure.
        val menuView = getChildAt(0) as? ViewGroup
        for (i in 0 until (menuView?.childCount ?: 0)) {
            val item = menuView!!.getChildAt(i)
            if (smallTextSize > 0) item.findViewById<TextView>(R.id.smallLabel)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallTextSize)
            if (largeTextSize > 0) item.findViewById<TextView>(R.id.largeLabel)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTextSize)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
