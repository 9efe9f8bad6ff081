package im.grouvi.app.ui.activities

/** A full-screen viewer of pictures; a single tap on the picture closes it. */
abstract class BaseMediaViewActivity : AppActivity() {
    open fun onSingleTapConfirmed() = finish()
}
