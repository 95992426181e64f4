package org.velrenex.proxy;

import android.content.SharedPreferences;
import android.os.Handler;

import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;

import org.velrenex.proxy.ssl.SslTransport;

/** The tunnel of ProxyServer2 over a plain socket, with the stream cipher on. */
public class ProxyServer extends ProxyServer2 {

    public ProxyServer(Handler handler, SharedPreferences preferences, String host, int port, String authToken, boolean debug) {
        super(handler, preferences, host, port, authToken, debug);
        this.encryptionEnabled = true;
    }

    @Override
    SslTransport openTransport(SocketChannel channel, SSLEngine engine) {
        // A transport without an engine reads and writes the socket as it is.
        return new SslTransport(channel, null, null, null);
    }
}
