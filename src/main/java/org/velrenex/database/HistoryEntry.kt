package org.velrenex.database

/** A page that was loaded. */
class HistoryEntry(url: String, title: String) : WebPage(url, title)
