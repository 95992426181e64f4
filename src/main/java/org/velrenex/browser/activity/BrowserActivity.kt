package org.velrenex.browser.activity

import android.app.NotificationManager
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Patterns
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import butterknife.BindView
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import org.velrenex.R
import org.velrenex.browser.BookmarkPageFactory
import org.velrenex.browser.BrowserPresenter
import org.velrenex.browser.TabsManager
import org.velrenex.database.HistoryEntry
import org.velrenex.notifications.IncognitoNotification
import org.velrenex.proxy.RatingDialog
import org.velrenex.search.SuggestionAdapter
import java.net.URLEncoder
import java.util.logging.Logger

/** The browser's screen: the toolbar with the search box, the page area, and the loading layout. */
class BrowserActivity : AppCompatActivity() {

    @BindView(R.id.toolbar) lateinit var toolbar: Toolbar
    @BindView(R.id.search) lateinit var searchBox: AutoCompleteTextView
    @BindView(R.id.content_frame) lateinit var contentFrame: FrameLayout

    var username = ""
    var server = ""
    var ssl = ""
    var incognitoNotification: IncognitoNotification? = null
    var presenter: BrowserPresenter? = null
    var suggestionsAdapter: SuggestionAdapter? = null

    val notificationManager by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }
    val inputMethodManager by lazy { getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager }
    val userPreferences: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }
    val mainScheduler: Scheduler = AndroidSchedulers.mainThread()
    val homePageFactory = { "about:blank" }
    val bookmarkPageFactory = BookmarkPageFactory()
    val logger: Logger = Logger.getLogger("Browser")
    val tabsManager by lazy { TabsManager(contentFrame) }

    /** Whether this window was started incognito. */
    fun isIncognito() = intent.getBooleanExtra(EXTRA_INCOGNITO, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        RatingDialog.showPrompt(this)
        Handler(Looper.getMainLooper()).post(LoginTask(this, savedInstanceState))
    }

    /** Sets up the search box and opens the first tab; LoginTask runs it last. */
    fun initialize(savedState: Bundle?) {
        val adapter = SuggestionAdapter(this)
        suggestionsAdapter = adapter
        searchBox.setAdapter(adapter)
        searchBox.onItemClickListener = SearchItemClickListener(this, searchBox)
        searchBox.setOnEditorActionListener { _, _, _ ->
            doSearch(searchBox.text.toString())
            true
        }
        presenter?.setupTabs()
    }

    /** Loads a URL as it is (http:// added without a scheme), other text through the search engine. */
    fun doSearch(query: String) {
        val url = if (Patterns.WEB_URL.matcher(query).matches()) {
            if (query.contains("://")) query else "http://$query"
        } else {
            SEARCH_URL + URLEncoder.encode(query, "UTF-8")
        }
        tabsManager.currentTab?.loadUrl(url)
        suggestionsAdapter?.addPage(HistoryEntry(url, query))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        toolbar.viewTreeObserver.addOnGlobalLayoutListener(ToolbarLayoutListener(toolbar, this, newConfig))
    }

    override fun onDestroy() {
        // Closing the tabs takes the incognito notification away.
        if (::contentFrame.isInitialized) {
            tabsManager.closeAll()
        }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_INCOGNITO = "incognito"
        private const val SEARCH_URL = "https://www.google.com/search?q="
    }
}
