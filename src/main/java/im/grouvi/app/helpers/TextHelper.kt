package im.grouvi.app.helpers

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.Post

object TextHelper {
    /** The post's title and its link on the server, for sharing outside the app. */
    fun postUrlExternalShareText(post: Post) = "${post.title}\n${ApiClient.baseUrl}posts/${post.serverId}"
}
