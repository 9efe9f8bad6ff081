/*
 * Gson asks this factory for each type it adapts; for a type in a family it returns an adapter,
 * otherwise null. Reading buffers the JSON into a tree, walks from the asked class down through
 * the families' key fields to the most specific kind named, and hands the tree to Gson's next
 * adapter for that exact class. Writing serializes with the runtime class's adapter, then fills in
 * missing key fields from the same families table.
 */
package im.grouvi.app.entity

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import im.grouvi.app.entity.attachment.ArticleAttachment
import im.grouvi.app.entity.attachment.Attachment
import im.grouvi.app.entity.attachment.ContactAttachment
import im.grouvi.app.entity.attachment.GroupAttachment
import im.grouvi.app.entity.attachment.IMediaItem
import im.grouvi.app.entity.attachment.ImageAttachment
import im.grouvi.app.entity.attachment.ImagePreviewAttachment
import im.grouvi.app.entity.attachment.LinkPreviewAttachment
import im.grouvi.app.entity.attachment.MessageAttachment
import im.grouvi.app.entity.attachment.PaymentAttachment
import im.grouvi.app.entity.attachment.PaymentRequestAttachment
import im.grouvi.app.entity.attachment.UserAttachment
import im.grouvi.app.entity.attachment.VideoAttachment
import im.grouvi.app.entity.attachment.VideoPreviewAttachment
import im.grouvi.app.entity.post.PostBlock
import im.grouvi.app.entity.post.PostBlockAttachment
import im.grouvi.app.entity.post.PostBlockText
import im.grouvi.app.entity.post.PostBlockTextCode
import im.grouvi.app.entity.post.PostBlockTextH1
import im.grouvi.app.entity.post.PostBlockTextH2
import im.grouvi.app.entity.post.PostBlockTextH3
import im.grouvi.app.entity.post.PostBlockTextListItem
import im.grouvi.app.entity.post.PostBlockTextQuote
import im.grouvi.app.entity.post.PostBlockTextSubtitle

import java.lang.reflect.Modifier

/**
 * Reads the entities that come in kinds as the kind that their JSON names: a channel, message,
 * post block or attachment by "type", a link preview then by "subtype". An IMediaItem is read as an
 * attachment. Writing adds the "type" where the kind has no field for it. A JSON kind that does not
 * fit the type asked for is read as that type; an unknown post block is read as null.
 */
class EntityTypeAdapterFactory : TypeAdapterFactory {
    /** The kinds of base by the value of key; the null key stands for no value. */
    private class Family(val base: Class<*>, val key: String, vararg kinds: Pair<String?, Class<*>>) {
        /**
         * mapOf keeps insertion order, which write relies on; a null entry, where present, is the
         * kind used when the key is absent.
         */
        val kinds = mapOf(*kinds)
    }

    // A family of a subclass comes after its base's.
    private val families = listOf(
        Family(Channel::class.java, "type", "group" to GroupChannel::class.java, "direct" to DirectChannel::class.java,
            null to GroupChannel::class.java),
        Family(Message::class.java, "type", "content" to ContentMessage::class.java, "event" to EventMessage::class.java,
            "post" to Post::class.java, null to ContentMessage::class.java),
        Family(Attachment::class.java, "type", "image" to ImageAttachment::class.java, "video" to VideoAttachment::class.java,
            "link" to LinkPreviewAttachment::class.java, "group" to GroupAttachment::class.java,
            "user" to UserAttachment::class.java, "article" to ArticleAttachment::class.java,
            "message" to MessageAttachment::class.java, "contact" to ContactAttachment::class.java,
            "payment" to PaymentAttachment::class.java, "payment_request" to PaymentRequestAttachment::class.java),
        Family(LinkPreviewAttachment::class.java, "subtype", "image" to ImagePreviewAttachment::class.java,
            "gif" to ImagePreviewAttachment::class.java, "video" to VideoPreviewAttachment::class.java),
        Family(PostBlock::class.java, "type", "text" to PostBlockText::class.java, "h1" to PostBlockTextH1::class.java,
            "h2" to PostBlockTextH2::class.java, "h3" to PostBlockTextH3::class.java, "code" to PostBlockTextCode::class.java,
            "quote" to PostBlockTextQuote::class.java, "list_item" to PostBlockTextListItem::class.java,
            "subtitle" to PostBlockTextSubtitle::class.java, "attachment" to PostBlockAttachment::class.java)
    )

    @Suppress("UNCHECKED_CAST")
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        // IMediaItem is an interface outside the families, so it is read as an Attachment.
        val asked = if (type.rawType == IMediaItem::class.java) Attachment::class.java else type.rawType
        // Null makes Gson try its next factory; a subclass of a base, e.g. ImagePreviewAttachment
        // asked directly, still matches.
        if (families.none { it.base.isAssignableFrom(asked) }) return null
        // Inside the adapter object below, this would mean the adapter, not the factory.
        val factory = this
        val trees = gson.getAdapter(JsonElement::class.java)
        // getDelegateAdapter skips this factory, so the exact class gets Gson's next adapter
        // instead of looping back here.
        fun delegate(c: Class<*>) = gson.getDelegateAdapter(factory, TypeToken.get(c)) as TypeAdapter<Any>

        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T?) {
                if (value == null) {
                    out.nullValue()
                    return
                }
                // Serialized as its runtime class, not T, so a subclass's own fields are written.
                val tree = delegate(value.javaClass).toJsonTree(value)
                // Each family the value belongs to may add its key unless the tree has it; only an
                // exact class match adds one, the first in map order, so an ImagePreviewAttachment
                // gets subtype "image", never "gif".
                families.filter { it.base.isInstance(value) && !tree.asJsonObject.has(it.key) }.forEach { f ->
                    f.kinds.entries.firstOrNull { it.key != null && it.value == value.javaClass }
                        ?.let { tree.asJsonObject.addProperty(f.key, it.key) }
                }
                trees.write(out, tree)
            }

            override fun read(reader: JsonReader): T? {
                // The whole value is buffered because the key may follow other fields; the
                // delegate then reads the tree again.
                val tree = trees.read(reader)
                // JSON null, arrays and primitives read as null.
                if (!tree.isJsonObject) return null
                var kind: Class<*> = asked
                while (true) {
                    // The last family whose base fits is the most specific one, since the list
                    // puts bases first.
                    val f = families.lastOrNull { it.base.isAssignableFrom(kind) } ?: break
                    // A missing or non-primitive key looks up the null entry.
                    val next = f.kinds[tree.asJsonObject.get(f.key)?.takeIf { it.isJsonPrimitive }?.asString]
                    // E.g. asked Attachment with type "link" and subtype "video": Attachment's
                    // family gives LinkPreviewAttachment, its family gives VideoPreviewAttachment,
                    // and the next round names it again and stops. The subtype check keeps the
                    // result inside the asked type.
                    if (next == null || next == kind || !kind.isAssignableFrom(next)) break
                    kind = next
                }
                // A kind still abstract after the walk, e.g. an unlisted post block type left at
                // an abstract asked base, reads as null instead of being instantiated.
                return if (Modifier.isAbstract(kind.modifiers)) null else delegate(kind).fromJsonTree(tree) as T
            }
        }
    }
}
