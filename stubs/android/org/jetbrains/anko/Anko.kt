// Stand-in for the Anko library (org.jetbrains.anko), which no registry here serves: only the
// member that the app calls.
package org.jetbrains.anko

import android.view.View
import android.view.ViewGroup

/** The view group's direct children, in order. */
fun ViewGroup.childrenSequence(): Sequence<View> = (0 until childCount).asSequence().map { getChildAt(it) }
