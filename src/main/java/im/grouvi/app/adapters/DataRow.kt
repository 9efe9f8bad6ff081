package im.grouvi.app.adapters

/** A row of a sectioned list: its kind and either a header text or an index into the kind's list. */
class DataRow(val type: Int, val text: String = "", val position: Int = -1) {
    constructor(type: Int, position: Int) : this(type, "", position)
}
