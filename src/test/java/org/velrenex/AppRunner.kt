/*
 * Runs the app by hand rather than testing it. It picks the TLS or plain backend and creates
 * BrowserActivity, printing the screen before start. It then drives the activity through start,
 * resume and visible, and runs the main looper until the loading layout hides before printing
 * again. Each print reads the views and the activity's login fields, so it shows how far the login
 * got.
 */
package org.velrenex

import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.velrenex.browser.activity.BrowserActivity

/**
 * The README's start command (not part of the tests): starts BrowserActivity under Robolectric
 * with the stub servers of stubs/ and prints what its screen shows, while loading and after login.
 * -Dssl=no takes the plain tunnel.
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {

    @Test
    fun start() {
        // Any value of ssl other than "no", or none at all, takes the TLS backend; touching
        // TestServers starts the stub servers on first use.
        useBackend((if (System.getProperty("ssl") == "no") TestServers.plainBackend else TestServers.tlsBackend).url())
        val controller = Robolectric.buildActivity(BrowserActivity::class.java).create()
        // Printed right after create(), before start: the login has not finished, so the presenter
        // is normally null and the page area reads "no tab yet".
        show("started", controller.get())
        controller.start().resume().visible()
        val activity = controller.get()
        // waitFor idles the main looper, so results posted by the login's background work reach
        // the views; it throws after 20 s if the layout stays visible.
        waitFor { activity.findViewById<View>(R.id.loadingLayout)!!.visibility != View.VISIBLE }
        show("after login", activity)
    }

    private fun show(moment: String, activity: BrowserActivity) {
        val loading = activity.findViewById<View>(R.id.loadingLayout)!!.visibility == View.VISIBLE
        val search = activity.findViewById<TextView>(R.id.search)!!
        println("== BrowserActivity, $moment")
        println("loading layout: " + if (loading) "showing, over the page" else "hidden")
        println("toolbar: search box '" + search.text + "' (hint: " + search.hint + ")")
        // With no presenter there is no tab to ask, so the elvis branch prints "no tab yet"
        // instead of touching currentTab.
        println("page area: " + (activity.presenter?.let { "tab on " + shadowOf(activity.tabsManager.currentTab).lastLoadedUrl } ?: "no tab yet"))
        // The local SOCKS5 port is stored under "sport" only once a tunnel is up; 0 means none was
        // stored.
        println("user: '" + activity.username + "', proxy server: '" + activity.server + "', ssl: '" + activity.ssl +
            "', local SOCKS5 port: " + activity.userPreferences.getInt("sport", 0))
    }
}
