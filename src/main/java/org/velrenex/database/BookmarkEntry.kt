package org.velrenex.database

/** A bookmarked page. */
class BookmarkEntry(url: String, title: String) : WebPage(url, title)
