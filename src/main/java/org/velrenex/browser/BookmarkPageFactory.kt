package org.velrenex.browser

/** Makes the bookmark page; nothing here asks for it yet. */
class BookmarkPageFactory
