/*
 * Tests the login flow and the tunnel it opens, against the stub servers. Some tests point the app
 * at a backend, start BrowserActivity and check what the login stored. Others use startTunnel to
 * wait for the loading layout to hide and read the local SOCKS5 port from the default preferences.
 * They then fetch a page that withPage serves on loopback, through socksGet, a small SOCKS5
 * client.
 */
package org.velrenex.browser.activity

import android.content.Context
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.velrenex.R
import org.velrenex.TestServers
import org.velrenex.useBackend
import org.velrenex.useNoBackend
import org.velrenex.waitFor
import org.velrenex.proxy.ProxyClient
import org.velrenex.stubs.BackendStub
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class LoginTaskTest {

    /**
     * setup() creates and shows the activity, which starts the login.
     */
    private fun start(): BrowserActivity = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()

    private fun BrowserActivity.loading() = findViewById<View>(R.id.loadingLayout)!!.visibility

    /**
     * Idling delivers the login's posted result; a non-null presenter shows the login finished and
     * built the browser.
     */
    private fun runLogin(): BrowserActivity = start().also {
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(it.presenter)
    }

    @Test
    fun startShowsLoadingUntilTheTunnelIsUp() {
        useBackend(TestServers.tlsBackend.url())
        // create() alone starts the login; loading shows at once and the presenter is null until
        // it ends.
        val activity = Robolectric.buildActivity(BrowserActivity::class.java).create().get()
        assertEquals(View.VISIBLE, activity.loading())
        assertNull(activity.presenter)
        // The layout goes INVISIBLE, not GONE, when the tunnel is up.
        waitFor { activity.loading() == View.INVISIBLE }
        assertNotNull(activity.tabsManager.currentTab)
        // one login opens one tunnel
        Thread.sleep(500)
        // Tunnel tokens arrive upper-cased, so the username is upper-cased to count its tunnels.
        assertEquals(1, TestServers.tunnelTokens.count { it == activity.username.uppercase() })
    }

    @Test
    fun signsUpOnceThenLogsInWithTheStoredName() {
        useBackend(TestServers.tlsBackend.url())
        val first = runLogin()
        // The backend issued this name, so the first run signed up.
        assertTrue(TestServers.tlsBackend.issued(first.username))
        assertEquals(first.username, ProxyClient(first).getPreference("username"))
        val stored = first.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).all
        // The name is readable through ProxyClient but stored under neither the plain key nor as
        // plain text.
        assertFalse(stored.containsKey("username") || stored.containsValue(first.username))
        // Server and ssl come from the backend's answer; tlsBackend was built with "localhost" and
        // "yes".
        assertEquals("localhost", first.server)
        assertEquals("yes", first.ssl)

        // The second run reads the stored name and keeps it instead of signing up again.
        val second = runLogin()
        assertEquals(first.username, second.username)
    }

    @Test
    fun storedNameThatWillNotDecodeSignsUpAgain() {
        useBackend(TestServers.tlsBackend.url())
        // get() without create() gives a Context without starting a login.
        val context = Robolectric.buildActivity(BrowserActivity::class.java).get()
        ProxyClient(context).setPreference("username", "x")
        val prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        // single() asserts that setPreference wrote exactly one entry.
        val key = prefs.all.keys.single()
        // Overwrites the stored value with text that cannot decode, so the next login signs up
        // afresh.
        prefs.edit().putString(key, "not encoded!").commit()
        val activity = runLogin()
        assertTrue(TestServers.tlsBackend.issued(activity.username))
    }

    @Test
    fun notOkOrEmptyAnswersLeaveTheAppWithoutProxy() {
        // A name the backend never issued: login answers a status that is not OK.
        useBackend(TestServers.tlsBackend.url())
        // Stores a name the backend never issued.
        ProxyClient(Robolectric.buildActivity(BrowserActivity::class.java).get()).setPreference("username", "stranger")
        val refused = runLogin()
        // The refused login leaves the server empty, still opens a tab, and keeps loading visible.
        assertEquals("", refused.server)
        assertNotNull(refused.tabsManager.currentTab)
        assertEquals(View.VISIBLE, refused.loading())

        // No backend: both answers are empty.
        refused.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().clear().commit()
        // MyPrefs was cleared above, so no stored name survives and the login has nothing to sign
        // in with.
        useNoBackend()
        val offline = runLogin()
        assertEquals("", offline.username)
        assertEquals("", offline.server)
        assertNotNull(offline.tabsManager.currentTab)
        // No tunnel started, so no port was stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(offline).contains("sport"))
    }

    @Test
    fun tlsTunnelRelaysAPage() = fetchThroughTunnel(TestServers.tlsBackend)

    @Test
    fun plainTunnelRelaysAPage() = fetchThroughTunnel(TestServers.plainBackend)

    private fun fetchThroughTunnel(backend: BackendStub) = withPage { port ->
        val sport = startTunnel(backend)
        var answer = ""
        waitFor {
            // The tunnel may not accept yet; failures count as an empty answer and the request is
            // retried until one arrives.
            answer = runCatching { socksGet(connect(sport), byName("localhost"), port) }.getOrDefault("")
            answer.isNotEmpty()
        }
        assertTrue(answer.startsWith("HTTP/1.1 200"))
        assertTrue(answer.endsWith(page))
        // 0 is the default when "sport" is missing.
        assertNotEquals(0, sport)
        // The first fetch named the host (type 3); this one gives the IPv4 address (type 1).
        assertTrue(socksGet(connect(sport), ipv4, port).endsWith(page))
    }

    @Test
    fun tunnelComesBackAfterTheServerDropsIt() = withPage { port ->
        val sport = startTunnel(TestServers.tlsBackend)
        // Closes the tunnels on the stub server's side.
        TestServers.tlsProxy.dropTunnels()
        // the first request after the drop fails and restarts the proxy on the same port
        waitFor { runCatching { socksGet(connect(sport), ipv4, port) }.getOrDefault("").endsWith(page) }
    }

    @Test
    fun fullChannelsStallNoOtherAndTheNextClientWaitsForAFreeOne() = withPage { port ->
        val sport = startTunnel(TestServers.tlsBackend)
        // The 47 held connections and last make 48 open at once; waiting is only used after
        // held[0] closes.
        val held = List(47) { connect(sport) }
        val last = connect(sport)
        val waiting = connect(sport)
        val started = System.currentTimeMillis()
        assertTrue(socksGet(last, ipv4, port).endsWith(page))
        // last must be answered within 3 s although the held connections sit idle.
        assertTrue(System.currentTimeMillis() - started < 3000)
        held[0].close()
        assertTrue(socksGet(waiting, ipv4, port).endsWith(page))
        held.forEach { it.close() }
    }

    /** Starts the app on the backend and waits for the tunnel; gives the local proxy's port. */
    private fun startTunnel(backend: BackendStub): Int {
        useBackend(backend.url())
        val activity = start()
        waitFor { activity.loading() == View.INVISIBLE }
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt("sport", 0)
    }

    /**
     * 24 characters repeated 2000 times make a 48 000-character body, large enough to span many
     * reads.
     */
    private val page = "page through the tunnel ".repeat(2000)
    /**
     * SOCKS5 address type 1 followed by the four IPv4 bytes.
     */
    private val ipv4 = byteArrayOf(1) + InetAddress.getByName("127.0.0.1").address
    /**
     * SOCKS5 address type 3, a length byte, then the name; names over 127 bytes would wrap
     * negative.
     */
    private fun byName(host: String) = byteArrayOf(3, host.length.toByte()) + host.toByteArray()
    /**
     * The 10 s read timeout makes a stalled tunnel fail the read instead of hanging the test.
     */
    private fun connect(proxyPort: Int) = Socket(InetAddress.getLocalHost(), proxyPort).apply { soTimeout = 10_000 }

    /** Serves the page on loopback while the test runs. */
    private fun withPage(test: (port: Int) -> Unit) {
        // Port 0 lets the system choose a free port, read back below.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            val body = page.toByteArray()
            // The exact length is sent, so the client's readBytes ends when the server closes.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        try {
            test(http.address.port)
        } finally {
            // stop(0) shuts down without waiting for open exchanges.
            http.stop(0)
        }
    }

    /** A SOCKS5 client: connects to the address (type byte first) through the local proxy and sends a GET. */
    private fun socksGet(socket: Socket, address: ByteArray, port: Int): String =
        socket.use {
            val out = DataOutputStream(socket.getOutputStream())
            val input = DataInputStream(socket.getInputStream())
            // Greeting: version 5, one method offered, 0 meaning no authentication.
            out.write(byteArrayOf(5, 1, 0))
            // The two-byte method choice is read but not checked.
            input.readFully(ByteArray(2))
            // CONNECT request: version 5, command 1, reserved 0, the address, then the port high
            // byte first, so 8080 goes as 0x1F, 0x90.
            out.write(byteArrayOf(5, 1, 0) + address + byteArrayOf((port shr 8).toByte(), port.toByte()))
            // Ten bytes is the reply length when the bound address is IPv4.
            val reply = ByteArray(10)
            input.readFully(reply)
            // Byte 1 of the reply is the status; 0 means the connection succeeded.
            check(reply[1].toInt() == 0)
            out.write("GET / HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".toByteArray())
            // Connection: close makes the server end the stream, so readBytes returns the whole
            // response.
            input.readBytes().toString(Charsets.UTF_8)
        }
}
