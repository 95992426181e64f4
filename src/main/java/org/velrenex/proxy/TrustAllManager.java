package org.velrenex.proxy;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** A trust manager that accepts every certificate; ProxyServer2 holds one. */
class TrustAllManager implements X509TrustManager {
	final ProxyServer2 proxyServer;

	TrustAllManager(ProxyServer2 proxyServer) {
		this.proxyServer = proxyServer;
	}
	@Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
	@Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
	@Override public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
