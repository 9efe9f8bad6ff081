/*
 * One shared Gson that reads ISO dates with offsets and the entity adapters.
 */
package im.grouvi.app

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonFactory {
    val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssX").registerTypeAdapterFactory(im.grouvi.app.entity.EntityTypeAdapterFactory()).create()
}
