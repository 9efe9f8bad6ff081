package im.grouvi.app.viewmodels

import im.grouvi.app.App
import im.grouvi.app.R

class MainViewModel : BaseViewModel() {
    /** Whether this build shows the Posts tab. */
    val postsVisible: Boolean = App.s(R.string.posts_visible) == "true"
}
