/*
 * Runs a browser activity's startup: it reads a stored username, asks the proxy client to sign up
 * when none exists, then logs in. On an "OK" login reply it stores the server and ssl values,
 * starts a proxy thread and posts five delayed tasks to the main looper. Whatever the network
 * outcome, it then binds views, optionally creates the incognito notification, registers a tab
 * listener, builds the presenter and calls initialize. Replies are JSON objects carrying "status"
 * and "info"; parse and cast errors are swallowed, so startup always goes on.
 */
package org.velrenex.browser.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import butterknife.ButterKnife
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser
import org.velrenex.browser.BrowserPresenter
import org.velrenex.browser.RecentTabModel
import org.velrenex.notifications.IncognitoNotification
import org.velrenex.proxy.ProxyClient
import org.velrenex.proxy.ProxyServer
import org.velrenex.proxy.ProxyServer2

internal class LoginTask(
    val activity: BrowserActivity,
    val savedState: Bundle?
) : Runnable {

    override fun run() {
        val helper = ProxyClient(activity)
        try {
            // Any exception while reading the preference is treated as "no user", which sends the
            // code into the signup branch below.
            activity.username = helper.getPreference("username")
        } catch (e: Exception) {
            activity.username = ""
        }
        val username: String = activity.username
        if(username == ""){
            // If signup fails or its status is not "OK", the username stays empty and the login
            // request below is still sent with it.
            val response = helper.sendRequest(arrayOf("signup"))
            if(response != ""){
                try {
                    val responseJson = JSONParser().parse(response) as JSONObject
                    val status = responseJson["status"] as String
                    if(status == "OK"){
                        val info = responseJson["info"] as JSONObject
                        activity.username = info["username"] as String
                        // Saving the new name makes later runs skip signup, because the preference
                        // read above then returns it.
                        helper.setPreference("username", activity.username)
                    }
                } catch (e: Exception){ }
            }
        }
        // Login is sent on every run, whether the name came from storage or from signup.
        val loginResponse = helper.sendRequest(arrayOf("login", activity.username))

        // An empty reply skips only the proxy setup; view binding and presenter creation below
        // still happen.
        if(loginResponse.length != 0){
            try {
                val loginJson = JSONParser().parse(loginResponse) as JSONObject
                val status = loginJson["status"] as String
                if(status == "OK"){
                    val info = loginJson["info"] as JSONObject
                    activity.server = info["server"] as String
                    // Only an ssl value of exactly "yes" selects ProxyServer2; any other string
                    // selects ProxyServer.
                    activity.ssl = info["ssl"] as String

                    // The handler is passed to the proxy thread started below.
                    val proxyHandler = LoadingHandler(this)

                    // start proxy
                    if (activity.ssl == "yes") {
                        // Both proxy variants get the same arguments: the handler, default shared
                        // preferences, the login server, port 443, the username and false.
                        Thread(ProxyServer2(
                            proxyHandler,
                            PreferenceManager.getDefaultSharedPreferences(activity),
                            activity.server,
                            443,
                            activity.username,
                            false)
                        ).start()
                    }
                    else {
                        Thread(ProxyServer(
                            proxyHandler,
                            PreferenceManager.getDefaultSharedPreferences(activity),
                            activity.server,
                            443,
                            activity.username,
                            false)
                        ).start()
                    }
                    // Tasks 6 to 10 are posted at 100, 500, 1000, 3000 and 5000 ms, all on the
                    // main looper, whatever thread runs this method.
                    Handler(Looper.getMainLooper()).postDelayed(
                        DelayedTask(6, this),
                        100L
                    )
                    Handler(Looper.getMainLooper()).postDelayed(
                        DelayedTask(7, this),
                        500L
                    )
                    Handler(Looper.getMainLooper()).postDelayed(
                        DelayedTask(8, this),
                        1000L
                    )
                    Handler(Looper.getMainLooper()).postDelayed(
                        DelayedTask(9, this),
                        3000L
                    )
                    Handler(Looper.getMainLooper()).postDelayed(
                        DelayedTask(10, this),
                        5000L
                    )
                }
            }
            catch (e: Exception){}
        }
        ButterKnife.bind(activity)

        if (activity.isIncognito()) {
            activity.incognitoNotification = IncognitoNotification(activity, activity.notificationManager)
        }

        // The tab listener is registered before the presenter is created, so it is already in
        // place when the presenter is built.
        activity.tabsManager.addListener(StateObserver(this))
        activity.presenter = BrowserPresenter(
                activity,
                activity.isIncognito(),
                activity.userPreferences,
                activity.tabsManager,
                activity.mainScheduler,
                activity.homePageFactory,
                activity.bookmarkPageFactory,
                RecentTabModel(),
                activity.logger
            )
        // initialize runs last, after the presenter is set, and receives the saved Bundle, which
        // may be null.
        activity.initialize(savedState)
    }

}
