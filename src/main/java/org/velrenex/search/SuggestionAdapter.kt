/*
 * Keeps its own list of pages, separate from the items the dropdown shows, and rebuilds those
 * items through a Filter. The typed text goes to performFiltering, which matches it
 * case-insensitively against a snapshot of the list. publishResults then replaces the adapter's
 * contents with the matches, so only filtering changes what is shown.
 */
package org.velrenex.search

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter
import org.velrenex.database.WebPage

/** The search box's suggestions: the pages added, those whose URL or title holds the typed text. */
class SuggestionAdapter(context: Context) :
    ArrayAdapter<WebPage>(context, android.R.layout.simple_dropdown_item_1line) {

    private val pages = mutableListOf<WebPage>()

    fun addPage(page: WebPage) {
        // A page whose URL is already held is dropped, so the first title seen for a URL is the
        // one kept and suggested.
        if (pages.none { it.url == page.url }) {
            pages.add(page)
        }
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(text: CharSequence?) = FilterResults().apply {
            // Null or empty text gives no suggestions rather than every page; toList() iterates a
            // snapshot because performFiltering runs on the Filter's worker thread.
            val matches = if (text.isNullOrEmpty()) emptyList() else pages.toList().filter {
                it.url.contains(text, true) || it.title.contains(text, true)
            }
            values = matches
            count = matches.size
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(text: CharSequence?, results: FilterResults) {
            // Runs on the main thread; clear() first so earlier matches never linger beside the
            // new ones.
            clear()
            addAll(results.values as List<WebPage>)
        }
    }
}
