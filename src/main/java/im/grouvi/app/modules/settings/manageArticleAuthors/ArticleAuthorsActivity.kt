/*
 * Shows the article authors in a list and serves as both the view and the router of its module.
 * Row taps, edit taps and reaching the list's bottom go to the presenter, which answers through
 * the view and router methods here. The module is set up in onCreate and torn down in onDestroy.
 */
package im.grouvi.app.modules.settings.manageArticleAuthors

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import android.widget.Toast

import im.grouvi.app.R
import im.grouvi.app.entity.User
import im.grouvi.app.ui.activities.ProfileActivity
import im.grouvi.app.ui.activities.ToolbarActivity
import im.grouvi.app.ui.activities.UnregisteredUserActivity

/** The article authors; an unregistered author's row has an edit button. */
class ArticleAuthorsActivity : ToolbarActivity(), ArticleAuthorsModule.ViewInterface, ArticleAuthorsModule.RouterInterface {

    override lateinit var presenter: ArticleAuthorsModule.PresenterInterface

    override val layoutResourceId get() = R.layout.activity_manage_items

    /**
     * The listener reads presenter only when a row event fires, so the adapter can be built before
     * presenter is set, as long as no event arrives before onCreate finishes.
     */
    val adapter = ArticleAuthorsAdapter(object : ArticleAuthorsAdapter.Listener {
        override fun onItemClick(position: Int) = presenter.onAuthorItemClick(position)
        override fun onEditClick(position: Int) = presenter.onEditAuthorClick(position)
        override fun onBottomReached() = presenter.loadMore()
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(R.string.settings_admin_authors)
        findViewById<RecyclerView>(R.id.recycler_view).let {
            it.adapter = adapter
            it.layoutManager = LinearLayoutManager(this)
        }
        // presenter is lateinit and start() reads it on the next line, so whatever assigns it must
        // already have run; initModule is called just before.
        ArticleAuthorsModule.initModule(this, this)
        presenter.start()
    }

    override fun onDestroy() {
        ArticleAuthorsModule.destroyModule(this)
        super.onDestroy()
    }

    override fun showCheckMark() = Toast.makeText(this, R.string.settings_admin_saved, Toast.LENGTH_SHORT).show()

    override fun setAuthorItems(items: List<ArticleAuthorsModule.AuthorItem>) {
        // The adapter gets its own mutable copy of the items and then redraws every row.
        adapter.items = items.toMutableList()
        adapter.notifyDataSetChanged()
    }

    override fun hideListLoadingSpinner() {
        adapter.showLoadingSpinner = false
        adapter.notifyDataSetChanged()
    }

    override fun displayError(errorMessage: Int) {
        findViewById<TextView>(R.id.info_text).apply { setText(errorMessage); visibility = View.VISIBLE }
    }

    override fun openProfile(articleAuthor: User) = ProfileActivity.start(this, user = articleAuthor)

    override fun editAuthor(articleAuthor: User) = UnregisteredUserActivity.start(this, articleAuthor)
}
