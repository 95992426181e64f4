package org.velrenex.browser.activity

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.net.InetAddress

/**
 * One try (ids 6 to 10, at growing delays after login) to point the pages' loading at the local
 * SOCKS5 proxy, once the proxy has stored its port as `sport`.
 */
internal class DelayedTask(private val id: Int, private val owner: LoginTask) : Runnable {

    override fun run() {
        val port = owner.activity.userPreferences.getInt("sport", 0)
        if (port == 0 || !WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            return
        }
        val config = ProxyConfig.Builder()
            .addProxyRule("socks://" + InetAddress.getLocalHost().hostAddress + ":" + port)
            .build()
        ProxyController.getInstance().setProxyOverride(config, { it.run() }, {
            owner.activity.logger.info("Try $id: pages load through port $port")
        })
    }
}
