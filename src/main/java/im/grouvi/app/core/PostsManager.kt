package im.grouvi.app.core

import im.grouvi.app.backend.ApiClient
import im.grouvi.app.entity.Post
import im.grouvi.app.entity.post.Article
import rx.Observable
import rx.subjects.PublishSubject

/** The posts of the Posts tab and the articles they open, from the server. */
object PostsManager {
    /** A post as the server has it now, e.g. after a like; the lists showing it swap it in. */
    val postUpdatedSubject: PublishSubject<Post> = PublishSubject.create()

    /** Newest first, page counts from 1. */
    fun getPosts(page: Int, limit: Int): Observable<List<Post>> = ApiClient.service.getPosts(page, limit)

    fun getArticle(articleId: Long): Observable<Article> = ApiClient.service.getArticle(articleId)

    /** Reads the post at this serial again and passes it on to postUpdatedSubject. */
    fun updatePostMessages(serial: Long) {
        subscribeAsync(ApiClient.service.getPostBySerial(serial), onSuccessCallback = { postUpdatedSubject.onNext(it) })
    }
}
