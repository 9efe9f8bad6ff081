package im.grouvi.app.ui.fragments

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import im.grouvi.app.R
import im.grouvi.app.entity.DynamicAction

/**
 * The bottom sheet of BottomContextMenuFragmentNew for actions made at run time: a tap hands the
 * chosen action to the listener, then closes the sheet.
 */
class BottomDynamicContextMenuFragment : BottomSliderDialogFragment() {

    interface ActionChosenListener {
        fun onActionChosen(action: DynamicAction)
    }

    private var actions: List<DynamicAction> = ArrayList()
    private var listener: ActionChosenListener? = null

    override val containerView: ViewGroup by lazy {
        View.inflate(context, R.layout.fragment_bottom_sheet_actions, null) as ViewGroup
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AlertDialog.Builder(activity!!, R.style.BottomDialog).setView(containerView).create()
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val recycler = containerView.findViewById<RecyclerView>(R.id.bottom_sheet_action_recycler)
        recycler.layoutManager = LinearLayoutManager(recycler.context)
        recycler.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = actions.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.fragment_bottom_sheet_actions_item, parent, false)) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val action = actions[position]
                val icon = holder.itemView.findViewById<ImageView>(R.id.bottom_action_item_icon)
                icon.visibility = if (action.icon == null) View.GONE else View.VISIBLE
                action.icon?.let { icon.setImageURI(Uri.parse(it)) }
                holder.itemView.findViewById<TextView>(R.id.bottom_action_item_text).text = action.title
                holder.itemView.setOnClickListener {
                    listener?.onActionChosen(action)
                    dismiss()
                }
            }
        }
        recycler.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent) = processOnTouch(e)
        })
        return dialog
    }

    override fun onPause() {
        super.onPause()
        dialog?.dismiss()
    }

    companion object {
        fun show(actions: List<DynamicAction>, activity: AppCompatActivity, listener: ActionChosenListener) {
            val dialog = BottomDynamicContextMenuFragment()
            dialog.actions = actions
            dialog.listener = listener
            activity.supportFragmentManager.beginTransaction().add(dialog, "open_bottom_dynamic_context_menu").commitAllowingStateLoss()
        }
    }
}
