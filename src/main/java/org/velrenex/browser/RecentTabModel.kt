package org.velrenex.browser

/** The tabs closed recently; nothing here keeps any yet. */
class RecentTabModel
