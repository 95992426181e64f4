package org.velrenex.browser

import android.content.SharedPreferences
import io.reactivex.Scheduler
import org.velrenex.browser.activity.BrowserActivity
import java.util.logging.Logger

/** Drives the browser screen's tabs. */
class BrowserPresenter(
    view: BrowserActivity,
    isIncognito: Boolean,
    userPreferences: SharedPreferences,
    private val tabsManager: TabsManager,
    mainScheduler: Scheduler,
    private val homePageFactory: () -> String,
    bookmarkPageFactory: BookmarkPageFactory,
    recentTabModel: RecentTabModel,
    private val logger: Logger
) {

    /** Opens the first tab on the home page. */
    fun setupTabs() {
        val url = homePageFactory()
        tabsManager.newTab(url)
        logger.info("First tab opened on $url")
    }

    /** A suggestion was searched: the focus moves from the search box to the page. */
    fun onSuggestionSelected() {
        tabsManager.currentTab?.requestFocus()
    }
}
