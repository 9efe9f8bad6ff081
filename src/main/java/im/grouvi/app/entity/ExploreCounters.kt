package im.grouvi.app.entity

/** How many users the explore lists hold: the recommended ones and the new ones; null if unknown. */
class ExploreCounters {
    var defined: Int? = null
    var new: Int? = null
}
