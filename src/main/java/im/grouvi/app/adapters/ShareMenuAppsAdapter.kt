package im.grouvi.app.adapters

/** The apps row of a share screen; only its listener is used: an app (a package name) or "more apps" chosen. */
abstract class ShareMenuAppsAdapter {
    interface Listener {
        fun onAppClick(app: String)
        fun onMoreAppsClick()
    }
}
