package im.grouvi.app.modules.settings.manageArticleAuthors

import im.grouvi.app.R
import im.grouvi.app.modules.settings.manageArticleAuthors.ArticleAuthorsModule.AuthorItem

/** Pages through the article authors; a tap opens the author, the edit button edits an unregistered one. */
class ArticleAuthorsPresenter(
    override val interactor: ArticleAuthorsModule.InteractorInterface,
    override val router: ArticleAuthorsModule.RouterInterface
) : ArticleAuthorsModule.PresenterInterface, ArticleAuthorsModule.InteractorDelegateInterface {

    override lateinit var view: ArticleAuthorsModule.ViewInterface

    private val items = ArrayList<AuthorItem>()
    private var nextPage = 1
    private var loading = false
    private var allLoaded = false

    override fun start() = loadMore()

    // The adapter asks on every bind near the end, so a page already on its way is not asked again.
    override fun loadMore() {
        if (loading || allLoaded) return
        loading = true
        interactor.retrieveAuthorItems(nextPage, limit)
    }

    override fun onAuthorItemClick(position: Int) = router.openProfile(interactor.articleAuthor(position))

    override fun onEditAuthorClick(position: Int) = router.editAuthor(interactor.articleAuthor(position))

    override fun didRetrieveItems(data: List<AuthorItem>, retrievedPage: Int) {
        loading = false
        items += data
        nextPage = retrievedPage + 1
        if (data.size < limit) {
            allLoaded = true
            view.hideListLoadingSpinner()
        }
        view.setAuthorItems(items.toList())
    }

    override fun failureRetrieveItems(error: Throwable) {
        loading = false
        view.hideListLoadingSpinner()
        view.displayError(R.string.settings_admin_authors_load_error)
    }

    override fun updatedAuthorItem(authorItem: AuthorItem) {
        val index = items.indexOfFirst { it.id == authorItem.id }
        if (index != -1) items[index] = authorItem
        view.setAuthorItems(items.toList())
        view.showCheckMark()
    }

    companion object {
        private const val limit = 20
    }
}
