/*
 * Makes the WebView proxy override available to the app through two shadows. One reports the
 * override feature as supported, and the other hands out a ProxyController that records the rule
 * URLs it is given. The test then runs DelayedTask for a LoginTask twice and reads the recorded
 * rules. The first run is made before a local proxy port is stored and the second after one is.
 */
package org.velrenex.browser.activity

import android.preference.PreferenceManager
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.velrenex.useNoBackend
import java.net.InetAddress
import java.util.concurrent.Executor

/** The WebView that Robolectric offers has no proxy override: these shadows give it one. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DelayedTaskTest.ProxyOverrideSupported::class, DelayedTaskTest.RecordingProxyController::class])
class DelayedTaskTest {

    /**
     * Answers true only for PROXY_OVERRIDE, so any other feature check reads as unsupported.
     */
    @Implements(WebViewFeature::class)
    class ProxyOverrideSupported {
        companion object {
            @JvmStatic @Implementation
            fun isFeatureSupported(feature: String) = feature == WebViewFeature.PROXY_OVERRIDE
        }
    }

    @Implements(ProxyController::class)
    class RecordingProxyController {
        companion object {
            /**
             * Lives in a companion, so it is shared by every test; the test resets it before each
             * check.
             */
            var rules: List<String>? = null

            @JvmStatic @Implementation
            fun getInstance(): ProxyController = object : ProxyController() {
                override fun setProxyOverride(config: ProxyConfig, executor: Executor, listener: Runnable) {
                    // Keeps only the rule URLs, then runs the listener on the given executor as a
                    // completion callback.
                    rules = config.proxyRules.map { it.url }
                    executor.execute(listener)
                }
                // Clearing records nothing.
                override fun clearProxyOverride(executor: Executor, listener: Runnable) {}
            }
        }
    }

    @Test
    fun pointsThePagesAtTheLocalProxyOnceItsPortIsKnown() {
        useNoBackend()
        val activity = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
        val task = LoginTask(activity, null)
        RecordingProxyController.rules = null
        // With no "sport" stored yet, the run sets no proxy.
        DelayedTask(6, task).run()
        assertNull(RecordingProxyController.rules)

        // commit() writes synchronously, so the next run sees the port.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("sport", 9123).commit()
        DelayedTask(7, task).run()
        // The rule points at the local SOCKS proxy on this host's address and the stored port.
        assertEquals(listOf("socks://" + InetAddress.getLocalHost().hostAddress + ":9123"), RecordingProxyController.rules)
    }
}
