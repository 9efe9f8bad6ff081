/*
 * Shows a list of actions in a dialog pinned to the bottom of the screen, where tapping a row runs
 * that action and closes the menu. show() creates the fragment, assigns items and adds it through
 * a fragment transaction. onCreateDialog then builds the dialog around the inflated container and
 * attaches a RecyclerView whose adapter reads the fragment's items directly. Items are only held
 * in a property and are not put into arguments, so a fragment recreated by the system starts with
 * the empty default list.
 */
package im.grouvi.app.ui.fragments

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import im.grouvi.app.R
import im.grouvi.app.entity.ActionMenuItem

class BottomContextMenuFragmentNew : BottomSliderDialogFragment() {

    interface ItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * The click listener is registered once, when the holder is created, and reads adapterPosition
     * only at click time, so it reports the row's current position rather than the one it was
     * bound at.
     */
    inner class ActionViewHolder internal constructor(itemView: View, listener: ItemClickListener) : RecyclerView.ViewHolder(itemView) {
        internal var icon: ImageView = itemView.findViewById(R.id.bottom_action_item_icon)
        internal var text: TextView = itemView.findViewById(R.id.bottom_action_item_text)

        init {
            itemView.setOnClickListener { listener.onItemClick(adapterPosition) }
        }

        fun bind(item: ActionMenuItem) {
            icon.setImageResource(item.action.iconResId)
            text.text = item.action.text
        }
    }

    /**
     * Serves as both the adapter and the click listener for every holder, and reads the outer
     * fragment's items on each call instead of keeping its own copy.
     */
    private inner class ActionsAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemClickListener {

        /**
         * The cast holds because onCreateViewHolder is the only place holders are made, and it
         * only ever creates ActionViewHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ActionViewHolder).bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ActionViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.fragment_bottom_sheet_actions_item, parent, false),
                    this)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * The item's callback runs before the dialog is dismissed; the dismiss is skipped when the
         * fragment has no dialog.
         */
        override fun onItemClick(position: Int) {
            items[position].onSelect.invoke()
            dialog?.dismiss()
        }
    }

    /**
     * With the empty default the list shows zero rows.
     */
    var items : List<ActionMenuItem> = ArrayList()

    override val containerView: ViewGroup by lazy {
        View.inflate(context, R.layout.fragment_bottom_sheet_actions, null) as ViewGroup
    }

    private var mDialog : Dialog? = null

    /**
     * The builder is null when the fragment is not attached to an activity, and then every
     * following mDialog call is skipped by the safe calls.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = activity?.let { AlertDialog.Builder(it, R.style.BottomDialog) }
        builder?.setView(containerView)
        mDialog = builder?.create()
        mDialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mDialog?.window?.setGravity(android.view.Gravity.BOTTOM)
        mDialog?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        val actionsRecycler = containerView.findViewById<RecyclerView>(R.id.bottom_sheet_action_recycler)
        actionsRecycler?.layoutManager = LinearLayoutManager(actionsRecycler.context)
        actionsRecycler?.adapter = ActionsAdapter()

        // Touches on the list are passed to the slider so the sheet can be dragged away
        actionsRecycler?.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            // Whatever processOnTouch returns decides whether the list takes the gesture away from
            // its rows.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                return processOnTouch(e)
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }
        })

        return mDialog as Dialog
    }

    /**
     * Closing on pause keeps the menu from still being open when the user returns to the screen.
     */
    override fun onPause() {
        super.onPause()

        dialog?.dismiss()
    }

    companion object {

        /**
         * commitAllowingStateLoss lets the menu be added even after the activity has saved its
         * state, at the cost of the transaction being dropped if that state is restored.
         */
        fun show(activity: AppCompatActivity, items : List<ActionMenuItem>) {
            val dialog = BottomContextMenuFragmentNew()
            dialog.items = items

            val transaction = activity.supportFragmentManager.beginTransaction()
            transaction.add(dialog, "open_bottom_context_menu")
            transaction.commitAllowingStateLoss()
        }
    }
}
