/*
 * Handles a tap on a search suggestion row. History and bookmark entries give their url, and
 * search suggestions give their title. That text is put in the box and searched, the keyboard is
 * hidden, and the presenter is notified.
 */
package org.velrenex.browser.activity

import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import org.velrenex.database.BookmarkEntry
import org.velrenex.database.HistoryEntry
import org.velrenex.database.SearchSuggestion
import org.velrenex.database.WebPage
import org.velrenex.search.SuggestionAdapter

internal class SearchItemClickListener(
    private val activity: BrowserActivity,
    private val searchBox: AutoCompleteTextView
) : AdapterView.OnItemClickListener {

    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        val adapter: SuggestionAdapter? = activity.suggestionsAdapter
        // The non-null cast needs the adapter to exist and to return a WebPage for this position.
        val item = adapter?.getItem(position) as WebPage
        var query: String? = null
        when (item) {
            is HistoryEntry, is BookmarkEntry -> query = item.url
            is SearchSuggestion -> query = item.title
        }
        // Any other WebPage subtype leaves query null, so the tap has no effect.
        if (query != null) {
            searchBox.setText(query)
            activity.doSearch(query)
            activity.inputMethodManager.hideSoftInputFromWindow(searchBox.windowToken, 0)
            activity.presenter?.onSuggestionSelected()
        }
    }

}
