/*
 * Test JVM setup for the backend and proxy stubs, plus helpers shared by the tests. The first
 * access to TestServers runs the property initializers in order and then init. That starts the TLS
 * proxy and trusts its certificate, then starts the plain one. useBackend and useNoBackend only
 * set a system property the app reads, and waitFor drives the Robolectric main looper while
 * polling.
 */
package org.velrenex

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.velrenex.stubs.BackendStub
import org.velrenex.stubs.ProxyServerStub
import java.net.ServerSocket
import java.util.Collections

/**
 * Starts the stub servers once for the test JVM (the app's proxy threads never stop, so the
 * servers stay up) and points the app at them.
 */
object TestServers {
    /** Its proxy server, localhost:443, speaks TLS. */
    val tlsBackend = BackendStub(0, "localhost", "yes")
    /** Its proxy server, 127.0.0.2:443, is a plain socket with the stream cipher. */
    val plainBackend = BackendStub(0, "127.0.0.2", "no")
    /** The user tokens that opened tunnels to the proxy servers. */
    val tunnelTokens: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * The callback gets the token of each tunnel opened; it records it and answers whether
     * tlsBackend issued it, the lambda's last expression.
     */
    val tlsProxy = ProxyServerStub("localhost", 443, true) { tunnelTokens.add(it); tlsBackend.issued(it) }

    init {
        tlsProxy.start()
        // Must come before the first TLS connection: the JVM reads these properties when it builds
        // its default SSL context, so set later they would not apply.
        System.setProperty("javax.net.ssl.trustStore", tlsProxy.trustStore())
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        // The plain proxy checks tokens against plainBackend but records none in tunnelTokens.
        ProxyServerStub("127.0.0.2", 443, false, plainBackend::issued).start()
    }
}

/** Points the app at the backend. */
fun useBackend(url: String) {
    // Read by the app at login, so it must be set before the activity is created.
    System.setProperty("proxy.backend.url", url)
}

/** A backend that nobody answers at: every request fails. */
fun useNoBackend() = useBackend("http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/proxy")

/** Runs the main looper until the condition holds, for 20 s at most. */
fun waitFor(condition: () -> Boolean) {
    // The deadline is 20 000 ms from the first call.
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        // Idling runs every task already queued on the main looper, including results posted from
        // the app's threads, before the condition is tested.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // check throws IllegalStateException("timed out") once the deadline has passed.
        check(System.currentTimeMillis() < end) { "timed out" }
        // The pause lets the app's background threads progress between idles.
        Thread.sleep(50)
    }
}
