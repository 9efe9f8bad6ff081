package im.grouvi.app.entity

/** The device's photos and videos, newest first, and the albums (folders) they are in. */
class Gallery(val entries: List<MediaEntry>) {
    val albums: List<String> get() = entries.mapNotNull { it.album }.distinct()

    fun entriesOf(album: String?, imagesOnly: Boolean) = entries.filter { (album == null || it.album == album) && (!imagesOnly || !it.isVideo) }
}
