/*
 * Drives the browser screen under Robolectric with no reachable backend, so every test starts from
 * a failed login. search types into the search box and fires the GO editor action, and loadedUrl
 * reads the last URL the current tab's WebView shadow loaded. Together they check how typed text
 * becomes a URL or a search and how picked suggestions fill the box. Further tests cover the
 * toolbar height on rotation and the incognito notification that tracks open tabs.
 */
package org.velrenex.browser.activity

import android.app.Notification
import android.content.Intent
import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.velrenex.R
import org.velrenex.useNoBackend
import org.velrenex.waitFor
import org.velrenex.database.BookmarkEntry
import org.velrenex.database.HistoryEntry
import org.velrenex.database.SearchSuggestion
import org.velrenex.database.WebPage

@RunWith(RobolectricTestRunner::class)
class BrowserScreenTest {

    private fun start(intent: Intent? = null): ActivityController<BrowserActivity> {
        // Each test points the app at a port nobody answers, so no real network is used.
        useNoBackend()
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(BrowserActivity::class.java, intent).setup()
    }

    private fun BrowserActivity.search(text: String) {
        searchBox.setText(text)
        // Calling onEditorAction runs the search box's own editor-action handling, as pressing GO
        // on the keyboard would.
        searchBox.onEditorAction(EditorInfo.IME_ACTION_GO)
    }

    private fun BrowserActivity.loadedUrl() = shadowOf(tabsManager.currentTab).lastLoadedUrl

    @Test
    fun confirmingTheSearchBoxLoadsAUrlOrASearch() {
        val activity = start().get()
        activity.search("example.com")
        assertEquals("http://example.com", activity.loadedUrl())
        // Text with a space becomes a Google search, the space encoded as "+".
        activity.search("two words")
        assertEquals("https://www.google.com/search?q=two+words", activity.loadedUrl())
    }

    @Test
    fun aSearchedPageIsSuggestedAndPickingItSearchesItAgain() {
        val activity = start().get()
        activity.search("example.com")
        activity.search("other words")
        // Filtering runs off the main thread and publishes through the main looper, so the count
        // is polled rather than read at once.
        activity.searchBox.setText("exa")
        val adapter = activity.suggestionsAdapter!!
        waitFor { adapter.count == 1 }

        // The keyboard is shown first so the assert below proves the click hid it.
        activity.inputMethodManager.showSoftInput(activity.searchBox, 0)
        // Position 0 is the single match, the example.com page.
        activity.searchBox.onItemClickListener.onItemClick(null, null, 0, 0)

        assertEquals("http://example.com", activity.loadedUrl())
        assertFalse(shadowOf(activity.inputMethodManager).isSoftInputVisible)
        // The focus that the presenter then gives the page is not seen here: Robolectric's
        // WebView passes requestFocus to a provider that does nothing.
    }

    @Test
    fun historyAndBookmarksSearchTheirUrlAndSuggestionsTheirTitle() {
        val activity = start().get()
        val adapter = activity.suggestionsAdapter!!
        // Each pick empties the box and the adapter, puts one page in, and clicks it through a new
        // SearchItemClickListener.
        fun pick(page: WebPage): String {
            activity.searchBox.setText("")
            adapter.clear()
            adapter.add(page)
            SearchItemClickListener(activity, activity.searchBox).onItemClick(null, null, 0, 0)
            return activity.searchBox.text.toString()
        }
        // History and bookmark entries put their URL in the box.
        assertEquals("http://h.example", pick(HistoryEntry("http://h.example", "h")))
        assertEquals("http://b.example", pick(BookmarkEntry("http://b.example", "b")))
        // A search suggestion puts its title there and runs a search for it, checked by the next
        // assert.
        assertEquals("some words", pick(SearchSuggestion("some words")))
        assertEquals("https://www.google.com/search?q=some+words", activity.loadedUrl())
        // A plain WebPage that is none of these leaves the box empty.
        assertEquals("", pick(WebPage("http://w.example", "w")))
    }

    @Test
    fun toolbarTakesTheHeightOfTheOrientation() {
        val controller = start()
        val activity = controller.get()
        fun turn(qualifier: String): Int {
            // Changes the device qualifiers; configurationChange then hands the new configuration
            // to the activity.
            RuntimeEnvironment.setQualifiers(qualifier)
            controller.configurationChange()
            // The first layout pass sets the height, the second runs ContentFrameLayoutListener.
            activity.toolbar.viewTreeObserver.dispatchOnGlobalLayout()
            activity.toolbar.viewTreeObserver.dispatchOnGlobalLayout()
            return activity.toolbar.layoutParams.height
        }
        val resources = activity.resources
        // Turning to landscape gives the landscape dimension, and turning back gives the portrait
        // one.
        assertEquals(resources.getDimensionPixelSize(R.dimen.toolbar_height_landscape), turn("+land"))
        assertEquals(resources.getDimensionPixelSize(R.dimen.toolbar_height_portrait), turn("+port"))
        // After the portrait turn the toolbar's minimum height matches its layout height.
        assertEquals(activity.toolbar.minimumHeight, activity.toolbar.layoutParams.height)
    }

    @Test
    fun incognitoWindowShowsItsTabCountUntilItCloses() {
        val intent = Intent(RuntimeEnvironment.getApplication(), BrowserActivity::class.java)
            .putExtra(BrowserActivity.EXTRA_INCOGNITO, true)
        val controller = start(intent)
        val notifications = shadowOf(controller.get().notificationManager)
        // single() also fails the test if there is not exactly one notification.
        val shown = notifications.allNotifications.single()
        // The title is the formatted incognito_tabs string with the tab count.
        assertEquals("Incognito: 1 tabs open", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        // Destroying the activity cancels the notification.
        controller.destroy()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun normalWindowShowsNoNotification() {
        val activity = start().get()
        assertTrue(shadowOf(activity.notificationManager).allNotifications.isEmpty())
    }
}
