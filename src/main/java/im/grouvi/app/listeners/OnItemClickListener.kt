/*
 * Reports a tap on a list row by its position.
 */
package im.grouvi.app.listeners

interface OnItemClickListener {
    fun onItemClick(position: Int)
}
