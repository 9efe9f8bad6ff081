/*
 * Builds and wires a view–presenter–interactor–router module that lists article authors. Author
 * data moves from a PostAuthorsManagerInterface, which pages Users as a Flowable and pushes
 * single-author updates to a listener, through the interactor. The interactor reports results to
 * its delegate as AuthorItem lists or errors, and the presenter passes them on to the view.
 * initModule sets up the links in both directions, and destroyModule later reaches back through
 * view.presenter to clear the interactor.
 */
package im.grouvi.app.modules.settings.manageArticleAuthors

import android.content.Context
import android.content.Intent

import im.grouvi.app.entity.User

import io.reactivex.Flowable

import rx.Subscription

object ArticleAuthorsModule {

    interface ViewInterface {
        var presenter: PresenterInterface

        fun showCheckMark()

        fun setAuthorItems(items: List<AuthorItem>)
        fun hideListLoadingSpinner()

        fun displayError(errorMessage: Int)
    }

    interface PresenterInterface {
        var view: ViewInterface

        val interactor: InteractorInterface

        val router: RouterInterface

        fun start()

        fun loadMore()

        fun onAuthorItemClick(position: Int)

        fun onEditAuthorClick(position: Int)
    }

    interface RouterInterface {
        fun openProfile(articleAuthor: User)
        fun editAuthor(articleAuthor: User)
    }

    interface InteractorInterface {
        var delegate: InteractorDelegateInterface
        var dataManager: PostAuthorsManagerInterface

        fun subscribeToAuthorUpdates()

        fun retrieveAuthorItems(page: Int, limit: Int)

        /**
         * Maps a list position back to its User, the type that both RouterInterface methods take.
         */
        fun articleAuthor(position: Int): User

        fun clear()
    }

    interface PostAuthorsManagerInterface {
        fun getArticleAuthors(page: Int, limit: Int): Flowable<List<User>>

        fun subscribeToAuthorUpdates(listener: AuthorUpdatesListener): Subscription
    }

    interface AuthorUpdatesListener {
        fun onAuthorUpdated(author: User)
    }

    interface InteractorDelegateInterface {
        /**
         * retrievedPage echoes the page that was asked for in retrieveAuthorItems, so the receiver
         * can tell which page the list belongs to.
         */
        fun didRetrieveItems(data: List<AuthorItem>, retrievedPage: Int)

        fun failureRetrieveItems(error: Throwable)

        fun updatedAuthorItem(authorItem: AuthorItem)
    }

    data class AuthorItem(
        val id: Long,
        val fullName: String,
        val avatarThumb: String?,
        val editable: Boolean
    )

    fun start(context: Context) {
        val intent = Intent(context, ArticleAuthorsActivity::class.java)
        context.startActivity(intent)
    }

    /**
     * The presenter and the view each hold the other, and the presenter also acts as the
     * interactor's delegate.
     */
    fun initModule(view: ViewInterface, router: RouterInterface) {
        val interactor = ArticleAuthorsInteractor()
        val presenter = ArticleAuthorsPresenter(interactor, router)
        view.presenter = presenter
        presenter.view = view
        // delegate and dataManager are assigned before subscribeToAuthorUpdates, so both are in
        // place when the subscription is made.
        interactor.apply {
            delegate = presenter
            dataManager = ArticleAuthorsManager()
            subscribeToAuthorUpdates()
        }
    }

    /**
     * Relies on view.presenter having been set by initModule, because the interactor is reachable
     * only through it.
     */
    fun destroyModule(view: ViewInterface) {
        view.presenter.interactor.clear()
    }
}
