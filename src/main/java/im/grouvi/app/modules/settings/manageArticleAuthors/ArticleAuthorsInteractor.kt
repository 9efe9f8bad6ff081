/*
 * Loads pages of article authors from the data manager, keeps the full User objects in arrival
 * order, and passes AuthorItem versions of them to the delegate. It also registers itself with the
 * data manager for author updates, replaces the stored User when one changes and reports a fresh
 * item. articleAuthor indexes that cache, so list positions match only while pages are appended in
 * the order they are shown. clear releases both the RxJava 2 disposables and the RxJava 1
 * subscriptions.
 */
package im.grouvi.app.modules.settings.manageArticleAuthors

import im.grouvi.app.core.subscribeAsync
import im.grouvi.app.entity.User
import im.grouvi.app.modules.settings.manageArticleAuthors.ArticleAuthorsModule.AuthorItem
import io.reactivex.disposables.CompositeDisposable
import rx.subscriptions.CompositeSubscription

/**
 * The Article Authors Interactor Interface Implementation - model carrying out core business data operations.
 */
class ArticleAuthorsInteractor : ArticleAuthorsModule.InteractorInterface, ArticleAuthorsModule.AuthorUpdatesListener {

    override lateinit var dataManager: ArticleAuthorsModule.PostAuthorsManagerInterface
    override lateinit var delegate: ArticleAuthorsModule.InteractorDelegateInterface

    /**
     * Page requests go through subscribeAsync with this container, while update subscriptions are
     * RxJava 1 and go to the container below.
     */
    private val disposables = CompositeDisposable()
    private val subscriptions = CompositeSubscription()

    /**
     * Grows with each loaded page and is never emptied here.
     */
    private var articleAuthors: MutableList<User> = mutableListOf()

    /**
     * Releases the subscriptions - used at destroy time.
     */
    override fun clear() {
        disposables.clear()
        // Unlike clear on the disposables, unsubscribe ends the CompositeSubscription for good:
        // anything added later is unsubscribed at once.
        subscriptions.unsubscribe()
    }

    /**
     * Attempts to retrieve a page of article authors.
     * The request happen asynchronously - callbacks are invoked after the request succeeded or failed.
     */
    override fun retrieveAuthorItems(page: Int, limit: Int) {
        // Users are cached before the delegate is called, so articleAuthor already covers the new
        // page inside that callback.
        dataManager.getArticleAuthors(page, limit).subscribeAsync(disposables, onSuccess = { users ->
            articleAuthors.addAll(users)
            delegate.didRetrieveItems(users.map { user -> AuthorItem(user.id, user.fullName, user.avatarThumb, user.unregistered) }, page)
        }, onError = { error -> delegate.failureRetrieveItems(error) })
    }

    override fun articleAuthor(position: Int): User {
        // Throws IndexOutOfBoundsException for a position beyond the authors loaded so far.
        return articleAuthors[position]
    }

    override fun subscribeToAuthorUpdates() {
        val updateSubscription = dataManager.subscribeToAuthorUpdates(this)
        subscriptions.add(updateSubscription)
    }

    override fun onAuthorUpdated(author: User) {
        // Updates for authors not yet loaded are ignored.
        val index = articleAuthors.indexOfFirst { authorIt -> authorIt.id == author.id }
        if (index != -1) {
            // Removing and re-inserting at the same index keeps every other author at its
            // position, so list positions stay valid.
            articleAuthors.removeAt(index)
            articleAuthors.add(index, author)

            // The item is built the same way as in retrieveAuthorItems, so the updated row carries
            // the same fields.
            delegate.updatedAuthorItem(
                    AuthorItem(author.id, author.fullName, author.avatarThumb, author.unregistered))
        }
    }
}
