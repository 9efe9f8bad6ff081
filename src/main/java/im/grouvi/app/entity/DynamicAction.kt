package im.grouvi.app.entity

/** A menu action made at run time: the caller matches the chosen one by key. icon is an image URL. */
class DynamicAction(val key: String, val icon: String?, val title: String)
