package org.velrenex.database

/** A page that the search box can suggest. */
open class WebPage(val url: String, val title: String) {

    override fun toString() = title.ifEmpty { url }
}
