// Stand-in for the Kotlin Android Extensions' synthetic view accessors of layout activity_manage_items
// (made by a Gradle-only compiler plugin): the views that the code reads, looked up by id.
package kotlinx.android.synthetic.main.activity_manage_items

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import im.grouvi.app.R

val Activity.recycler_view: RecyclerView get() = findViewById(R.id.recycler_view)
val Activity.progress_bar: View get() = findViewById(R.id.progress_bar)
val Activity.info_text: TextView get() = findViewById(R.id.info_text)
