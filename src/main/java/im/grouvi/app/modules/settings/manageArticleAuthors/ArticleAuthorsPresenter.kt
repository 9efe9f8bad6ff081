/*
 * Drives the authors list. A page loader asks the interactor for each page, and the interactor
 * answers through didRetrieveItems or failureRetrieveItems. Each result reaches the view as a copy
 * of the loader's list. A tap looks up the author at that position through the interactor and
 * hands it to the router.
 */
package im.grouvi.app.modules.settings.manageArticleAuthors

import im.grouvi.app.R
import im.grouvi.app.modules.settings.PageLoader
import im.grouvi.app.modules.settings.manageArticleAuthors.ArticleAuthorsModule.AuthorItem

/** Pages through the article authors; a tap opens the author, the edit button edits an unregistered one. */
class ArticleAuthorsPresenter(
    override val interactor: ArticleAuthorsModule.InteractorInterface,
    override val router: ArticleAuthorsModule.RouterInterface
) : ArticleAuthorsModule.PresenterInterface, ArticleAuthorsModule.InteractorDelegateInterface {

    override lateinit var view: ArticleAuthorsModule.ViewInterface

    private val pages = PageLoader<AuthorItem> { page, limit -> interactor.retrieveAuthorItems(page, limit) }
    private val items get() = pages.items

    override fun start() = loadMore()

    override fun loadMore() = pages.loadMore()

    override fun onAuthorItemClick(position: Int) = router.openProfile(interactor.articleAuthor(position))

    override fun onEditAuthorClick(position: Int) = router.editAuthor(interactor.articleAuthor(position))

    override fun didRetrieveItems(data: List<AuthorItem>, retrievedPage: Int) {
        if (pages.received(data, retrievedPage)) view.hideListLoadingSpinner()
        // The view always gets a new list, so later edits to the loader's items do not change what
        // it holds.
        view.setAuthorItems(items.toList())
    }

    override fun failureRetrieveItems(error: Throwable) {
        pages.failed()
        view.hideListLoadingSpinner()
        view.displayError(R.string.settings_admin_authors_load_error)
    }

    override fun updatedAuthorItem(authorItem: AuthorItem) {
        // If the updated author is not among the loaded items, the list stays as it is, but the
        // view is still refreshed and the check mark is still shown.
        val index = items.indexOfFirst { it.id == authorItem.id }
        if (index != -1) items[index] = authorItem
        view.setAuthorItems(items.toList())
        view.showCheckMark()
    }
}
