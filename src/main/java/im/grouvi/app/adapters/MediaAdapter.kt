/*
 * Lists a gallery's entries as square buttons with thumbnails decoded from file paths and
 * optionally kept in an LRU cache; only images are listed when imagesOnly is 1. Selection lives in
 * selected, whose order gives the numbers drawn. Taps go through onClick, which first reports to
 * OnAction and then toggles the selection. The setters send no notify, so they take effect on
 * later view creation or binds only.
 */
package im.grouvi.app.adapters

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import im.grouvi.app.Constants
import im.grouvi.app.R
import im.grouvi.app.entity.Gallery
import im.grouvi.app.entity.MediaEntry
import im.grouvi.app.helpers.LayoutHelper
import im.grouvi.app.helpers.MediaHelper
import im.grouvi.app.ui.fragments.MediaPickerFragment

/**
 * Thumbnails of a gallery's photos and videos to pick, up to a number of them (one at a time unless
 * multiple), each showing its place in the selection or a video's length; in front, when enabled, a
 * tile that takes a photo with the camera.
 */
class MediaAdapter(private val gallery: Gallery, private val imagesOnly: Int, private val selectModeMultiple: Boolean) :
        RecyclerView.Adapter<MediaAdapter.Holder>() {

    /** What happens to the thumbnails; onImageClick comes first, with whether the tap may select. */
    abstract class OnAction {
        abstract fun onInitView(view: View)
        abstract fun onItemSelected(entry: MediaEntry)
        abstract fun onItemDeselected(entry: MediaEntry)
        abstract fun onMaxDurationSelectedVideoItem(entry: MediaEntry)
        abstract fun onException(e: Exception)
        abstract fun onError(message: String)
        abstract fun onDestroyView()
        abstract fun onImageClick(entry: MediaEntry, button: Button, textInfo: TextView, allowSelect: Boolean)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val button: Button = view.findViewById(R.id.media_item_button)
        val textInfo: TextView = view.findViewById(R.id.media_item_info)
    }

    private val entries = gallery.entriesOf(null, imagesOnly == 1)
    /**
     * Kept in selection order: index + 1 is the number drawn on a selected thumbnail.
     */
    private val selected = ArrayList<MediaEntry>()
    /**
     * Taps enforce this only in multiple mode, while setPhotoSelectedEntries always trims to it.
     */
    private var maxSelectableItems = Constants.MEDIA_UPLOAD_LIMIT
    private var thumbSize = 0
    private var cache: LruCache<String, Bitmap>? = null
    private var onAction: OnAction? = null
    private var headerView = false

    fun setMaxSelectableItems(max: Int) { maxSelectableItems = max }
    /** 0 for the picker's own size. */
    fun setThumbSize(size: Int) { thumbSize = size }
    /**
     * Holds up to 60 bitmaps keyed by path, because LruCache counts entries unless sizeOf is
     * overridden; each call drops the old cache.
     */
    fun setCacheEnabled(enabled: Boolean) { cache = if (enabled) LruCache(60) else null }
    fun setOnAction(action: OnAction?) { onAction = action }
    fun setEnabledHeaderView(enabled: Boolean) { headerView = enabled }

    /**
     * Returns a copy, so callers cannot change the selection through it.
     */
    fun getPhotoSelectedEntries(): List<MediaEntry>? = ArrayList(selected)

    /** Selects these entries (at most the maximum) instead; returns what is selected. */
    fun setPhotoSelectedEntries(list: List<MediaEntry>?): List<MediaEntry>? {
        selected.clear()
        // Keeps the first maxSelectableItems, e.g. 12 given with a maximum of 10 keeps the first
        // 10; null leaves nothing selected.
        list?.take(maxSelectableItems)?.let { selected.addAll(it) }
        return getPhotoSelectedEntries()
    }

    fun notifyPhotoSelectedEntries(list: List<MediaEntry>?) = list?.forEach { e -> entries.indexOf(e).takeIf { it >= 0 }?.let { notifyItemChanged(it + offset) } }

    fun onDestroy() {
        cache?.evictAll()
        onAction?.onDestroyView()
        onAction = null
    }

    /**
     * 1 while the camera tile takes position 0; every mapping between adapter positions and
     * entries adds or subtracts it.
     */
    private val offset get() = if (headerView) 1 else 0

    override fun getItemCount() = entries.size + offset

    override fun getItemViewType(position: Int) = if (position < offset) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_media_item, parent, false)
        if (thumbSize > 0) view.layoutParams.apply { width = thumbSize; height = thumbSize }
        onAction?.onInitView(view)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        if (position < offset) {
            // The camera tile: the picker that shows this strip takes the photo.
            holder.button.setBackgroundResource(R.drawable.picker_camera_tile)
            holder.textInfo.setText(R.string.media_picker_camera)
            holder.button.setOnClickListener { v ->
                (v.context as? FragmentActivity)?.supportFragmentManager?.fragments?.filterIsInstance<MediaPickerFragment>()?.lastOrNull()?.loadImageFromCamera()
            }
            return
        }
        val entry = entries[position - offset]
        // Cleared first because holders are reused; otherwise a row with no path or a failed
        // decode would show the previous entry's thumbnail.
        holder.button.background = null
        try {
            entry.path?.let { path ->
                (cache?.get(path) ?: MediaHelper.decodeThumb(path, LayoutHelper.dimenToPx(R.dimen.picker_thumb_size))?.also { cache?.put(path, it) })
                        ?.let { holder.button.background = BitmapDrawable(holder.button.resources, it) }
            }
        } catch (e: Exception) {
            onAction?.onException(e)
        }
        val index = selected.indexOf(entry)
        holder.textInfo.text = when {
            index >= 0 -> (index + 1).toString()
            // Millisecond duration shown as minutes and seconds, e.g. 125000 gives 2:05.
            entry.isVideo -> "%d:%02d".format(entry.duration / 60000, entry.duration / 1000 % 60)
            else -> ""
        }
        holder.textInfo.isSelected = index >= 0
        holder.button.setOnClickListener { onClick(entry, holder) }
    }

    private fun onClick(entry: MediaEntry, holder: Holder) {
        val isSelected = entry in selected
        // Deselecting is always allowed, and so is any tap in single mode, since it replaces the
        // choice; multiple mode refuses a new pick at the limit, e.g. 10 of 10.
        val allowSelect = isSelected || !selectModeMultiple || selected.size < maxSelectableItems
        onAction?.onImageClick(entry, holder.button, holder.textInfo, allowSelect)
        // Also refuses new videos longer than MAX_VIDEO_DURATION, e.g. 301000 ms.
        if (!allowSelect || (!isSelected && entry.isVideo && entry.duration > Constants.MAX_VIDEO_DURATION)) return
        if (isSelected) {
            selected.remove(entry)
            // Every row is redrawn because removing one entry renumbers all later selections.
            notifyDataSetChanged()
            onAction?.onItemDeselected(entry)
        } else {
            if (!selectModeMultiple) selected.clear()
            selected.add(entry)
            notifyDataSetChanged()
            onAction?.onItemSelected(entry)
        }
    }
}
