package org.velrenex.database

/** A suggested search: its title is the query. */
class SearchSuggestion(title: String) : WebPage("", title)
