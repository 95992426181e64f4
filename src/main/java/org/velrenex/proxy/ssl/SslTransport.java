package org.velrenex.proxy.ssl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;

/**
 * A non-blocking TLS transport over a SocketChannel: read/write move application bytes and
 * encrypt/decrypt them with an SSLEngine, driving the handshake as they go.
 * With a null engine it is a plain pass-through to the channel.
 */
public class SslTransport {

    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private final SocketChannel channel;
    private final SSLEngine engine;
    // appIn, netIn and netOut are kept in fill mode (position = end of data) between calls
    private ByteBuffer appIn, netIn, netOut;
    private boolean begun, eof;

    public SslTransport(SocketChannel channel, SSLEngine engine, ByteBuffer appReadBuffer, ByteBuffer netReadBuffer) {
        this.channel = channel;
        this.engine = engine;
        if (engine != null) {
            int appSize = engine.getSession().getApplicationBufferSize();
            int netSize = engine.getSession().getPacketBufferSize();
            appIn = appReadBuffer != null ? appReadBuffer : ByteBuffer.allocate(appSize);
            netIn = netReadBuffer != null ? netReadBuffer : ByteBuffer.allocate(netSize);
            netOut = ByteBuffer.allocate(netSize);
        }
    }

    public SocketChannel getChannel() {
        return channel;
    }

    /** Returns the bytes of src consumed; 0 while the handshake waits for the peer. */
    public int write(ByteBuffer src) throws IOException {
        if (engine == null)
            return channel.write(src);
        if (!handshake()) {
            if (eof)
                throw new SSLException("connection closed during handshake");
            return 0;
        }
        SSLEngineResult r = wrap(src);
        if (r.getStatus() == Status.CLOSED)
            throw new SSLException("TLS connection closed");
        return r.bytesConsumed();
    }

    /** Returns the decrypted bytes put into dst, -1 at end of stream with nothing left. */
    public int read(ByteBuffer dst) throws IOException {
        if (engine == null)
            return channel.read(dst);
        int start = dst.position();
        fill();
        while (handshake()) {
            drain(dst);
            if (!dst.hasRemaining())
                break;
            SSLEngineResult r = unwrap();
            if (r.getStatus() == Status.CLOSED) {
                eof = true;
                break;
            }
            if (r.getStatus() == Status.BUFFER_OVERFLOW)
                break;
            if (r.getStatus() == Status.BUFFER_UNDERFLOW && fill() <= 0)
                break;
        }
        drain(dst);
        int n = dst.position() - start;
        return n == 0 && eof ? -1 : n;
    }

    /** Sends close_notify if possible, then closes the channel. */
    public void close() throws IOException {
        if (engine != null) {
            try {
                engine.closeOutbound();
                wrap(EMPTY);
            } catch (IOException e) {
                // best effort
            }
        }
        channel.close();
    }

    // Runs the handshake as far as it can go without waiting; true once it is done.
    private boolean handshake() throws IOException {
        if (!begun) {
            engine.beginHandshake();
            begun = true;
        }
        for (;;) {
            switch (engine.getHandshakeStatus()) {
                case NEED_TASK:
                    Runnable task;
                    while ((task = engine.getDelegatedTask()) != null)
                        task.run();
                    break;
                case NEED_WRAP:
                    wrap(EMPTY);
                    break;
                case NEED_UNWRAP:
                case NEED_UNWRAP_AGAIN:
                    if (unwrap().getStatus() == Status.BUFFER_UNDERFLOW && fill() <= 0)
                        return false;
                    break;
                default:
                    return true;
            }
        }
    }

    // Wraps one record from src and writes it fully to the channel.
    private SSLEngineResult wrap(ByteBuffer src) throws IOException {
        netOut.clear();
        SSLEngineResult r = engine.wrap(src, netOut);
        netOut.flip();
        while (netOut.hasRemaining())
            channel.write(netOut);
        return r;
    }

    private SSLEngineResult unwrap() throws SSLException {
        netIn.flip();
        SSLEngineResult r = engine.unwrap(netIn, appIn);
        netIn.compact();
        return r;
    }

    // Reads what the channel has into netIn.
    private int fill() throws IOException {
        int n = channel.read(netIn);
        if (n < 0)
            eof = true;
        return n;
    }

    // Moves decrypted bytes from appIn into dst, as far as dst has room.
    private void drain(ByteBuffer dst) {
        appIn.flip();
        int n = Math.min(appIn.remaining(), dst.remaining());
        dst.put(appIn.slice().limit(n));
        appIn.position(appIn.position() + n);
        appIn.compact();
    }
}
