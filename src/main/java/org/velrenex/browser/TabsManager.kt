package org.velrenex.browser

import android.view.ViewGroup
import android.webkit.WebView

/** The open tabs: WebViews in the page area, the newest one current. */
class TabsManager(private val pageArea: ViewGroup) {

    private val tabs = mutableListOf<WebView>()
    private val listeners = mutableListOf<(Int) -> Unit>()

    val currentTab: WebView?
        get() = tabs.lastOrNull()

    /** The listener is told the tab count each time it changes. */
    fun addListener(listener: (Int) -> Unit) {
        listeners.add(listener)
    }

    fun newTab(url: String): WebView {
        val tab = WebView(pageArea.context)
        pageArea.addView(tab, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        tabs.add(tab)
        tab.loadUrl(url)
        listeners.forEach { it(tabs.size) }
        return tab
    }

    fun closeAll() {
        tabs.forEach {
            pageArea.removeView(it)
            it.destroy()
        }
        tabs.clear()
        listeners.forEach { it(0) }
    }
}
