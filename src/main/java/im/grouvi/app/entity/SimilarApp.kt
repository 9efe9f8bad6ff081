package im.grouvi.app.entity

/** Another app on the same platform, with the link that opens it. */
class SimilarApp {
    var id = 0L
    var name = ""
    var url = ""
}
