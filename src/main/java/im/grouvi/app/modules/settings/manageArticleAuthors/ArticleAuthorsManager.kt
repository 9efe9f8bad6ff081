package im.grouvi.app.modules.settings.manageArticleAuthors

import im.grouvi.app.AppSession
import im.grouvi.app.backend.ApiClient
import rx.android.schedulers.AndroidSchedulers

/** The article authors on the API server; an unregistered author that an admin edits comes back changed. */
class ArticleAuthorsManager : ArticleAuthorsModule.PostAuthorsManagerInterface {
    override fun getArticleAuthors(page: Int, limit: Int) = ApiClient.service.getArticleAuthors(page, limit)

    override fun subscribeToAuthorUpdates(listener: ArticleAuthorsModule.AuthorUpdatesListener) =
        AppSession.unregisteredUserUpdated.filter { it != null }.observeOn(AndroidSchedulers.mainThread()).subscribe { listener.onAuthorUpdated(it!!) }
}
