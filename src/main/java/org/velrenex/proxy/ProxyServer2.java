/*
 * Runs a local SOCKS5 listener on a random port and carries every accepted browser connection over
 * one TLS link to a remote server, multiplexed by a one-byte channel id. A single selector thread
 * in run() accepts clients, answers the SOCKS5 greeting and connect request itself, and wraps
 * client bytes into small frames for the server: 0x01 to connect, 0x02 for data and 0x04 to close.
 * Frames from the server (0x03 data, 0x04 close) are reassembled in serverBuffer and written back
 * to the matching client socket. All buffers, slot tables and cipher states are shared,
 * unsynchronized, by that one thread. Any fatal error sends control back to the restart loop,
 * which rebuilds the listener, the server link and all slots.
 */
package org.velrenex.proxy;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

import org.velrenex.proxy.ssl.SslTransport;

/**
 * Meant to run on one thread only: every field below is read and changed from run() and its
 * helpers without locking.
 */
public class ProxyServer2 implements Runnable {

    /**
     * Sent upper-cased, followed by a 0x01 byte, as the first frame on every new server link.
     */
    String authToken;
    SharedPreferences preferences;
    /**
     * Receives the integer status codes posted from run(); messages are always obtained from this
     * handler itself.
     */
    final Handler handler;
    String host;
    /**
     * Both are resolved again on each pass of the restart loop, so a changed DNS answer for host
     * takes effect on reconnect.
     */
    InetAddress localAddress = null, remoteAddress = null;
    int port = 0;

    /**
     * debug is a static field, so the flag passed to the most recently built instance applies to
     * every instance and to the static log helpers.
     */
    public ProxyServer2(Handler handler, SharedPreferences preferences, String host, int port, String authToken, boolean debug) {

        this.preferences = preferences;
        this.authToken = authToken;
        this.handler = handler;
        this.host = host;
        this.port = port;
        this.debug = debug;
        totalBytes = 0;

    }

    /**
     * Posts a message that carries only a status code and no payload.
     */
    private void postMessage(int what) {

        Message message = this.handler.obtainMessage();
        message.what = what;
        this.handler.sendMessage(message);

    }

    /**
     * The long is autoboxed, so receivers find a Long in obj, here the running byte total from the
     * server.
     */
    private void postProgress(int what, long bytes) {
        Message message = this.handler.obtainMessage();
        message.what = what;
        message.obj = bytes;
        this.handler.sendMessage(message);
    }

    /**
     * Writes to standard output; every call site in run() is guarded by the debug flag.
     */
    static void log(String message) {
        System.out.println(message);
    }

    static void logTagged(String tag, String message) {
        System.out.println("[" + tag + "]: " + message);
    }

    /**
     * Last slot handed out; nextFreeChannel starts its scan at the slot after this one.
     */
    int nextChannelIndex = 0;
    /**
     * Three parallel tables indexed by channel id, and that id is the byte sent to the server, so
     * the table size of 48 must stay below 256.
     */
    boolean channelActive[] = new boolean[48];
    SocketChannel channels[] = new SocketChannel[48];
    ByteBuffer channelBuffers[] = new ByteBuffer[48];
    /**
     * Gates cipherBuffer on every byte sent to or received from the server; replies written to
     * local clients are never ciphered.
     */
    boolean encryptionEnabled = false;

    /**
     * Each holds 259 ints from initCipher: a 256-entry permutation, then the two running indexes,
     * then the direction flag.
     */
    int sendKey[] = null, receiveKey[] = null;

    /**
     * Shared by all instances and by the static logging helpers.
     */
    static boolean debug;

    /**
     * Gives the slot a fresh 32 KB pending buffer, so bytes left over from an earlier connection
     * cannot leak into the next one.
     */
    private void resetChannel(int i) {
        StreamUtils.closeQuietly(channels[i]);
        channels[i] = null;
        channelBuffers[i] = ByteBuffer.allocate(0x8000);
        channelBuffers[i].clear();
        channelActive[i] = false;
    }

    /**
     * Needs resetChannel to have run first, because it clears the existing buffer instead of
     * allocating one.
     */
    private void bindChannel(int i, SocketChannel socketChannel) {
        channels[i] = socketChannel;
        channelBuffers[i].clear();
        channelActive[i] = true;
    }

    /**
     * Closes the local socket, tells the server about it if the slot was active, frees the slot
     * and turns accepting back on.
     */
    private void closeChannel(int i) {
        try {
            channels[i].close();
        } catch (Exception exception) {
        }

        // Slots already marked inactive skip the notice, so calling this twice for one channel
        // sends only one close frame.
        if (channelActive[i]) {
            if(debug) {
                log("[Proxy] Send Channel Close to Server for " + i);
            }
            try {
                outBuffer.clear();
                // tell the server that this channel is closed
                outBuffer.put((byte) 0x04);
                // The frame is the two bytes 0x04 and the channel id, ciphered like every other
                // outgoing frame so the send-key state stays in step with the server.
                outBuffer.put((byte) (i & 0xff));
                outBuffer.flip();
                if(encryptionEnabled)
                   cipherBuffer(sendKey, outBuffer.array(), outBuffer.remaining());

                while (outBuffer.remaining() > 0) {
                    sslTransport.write(outBuffer);
                }
            } catch (Exception exception) {
            }
        }
        // Any failure while closing or notifying is swallowed above, so the slot is always
        // released here.
        channels[i] = null;
        channelBuffers[i].clear();
        channelActive[i] = false;
        // a slot is free: accept again
        acceptKey.interestOps(SelectionKey.OP_ACCEPT);
    }

    /**
     * Scans round-robin from the slot after the last one handed out. For example, with
     * nextChannelIndex 47 the scan starts at 0 and returns the first inactive slot it meets.
     */
    int nextFreeChannel() {
        int start = nextChannelIndex;
        int next;
        do {
            next = (nextChannelIndex + 1) % channels.length;
            nextChannelIndex = next;
        } while (channelActive[next] && next != start);

        // Reaching the start slot again means every other slot was active, so -1 tells the caller
        // to stop accepting.
        if (nextChannelIndex == start)
            return -1;
        else
            return nextChannelIndex;
    }

    /**
     * Builds host:port for the peer of a connected channel; getHostName may perform a reverse DNS
     * lookup, which is one reason calls sit behind the debug flag.
     */
    String describeChannel(SocketChannel channel) {
        StringBuilder builder = new StringBuilder();

        if (channel == null)
            return null;
        Socket socket = channel.socket();
        if(socket == null) return null;
        builder.append(socket.getInetAddress().getHostName());
        builder.append(':');
        builder.append(socket.getPort());
        return builder.toString();
    }

    /**
     * Like describeChannel but for a selector attachment, adding the channel id when the address
     * is a ChannelAddress.
     */
    String describeAddress(InetSocketAddress address) {
        StringBuilder builder = new StringBuilder();

        if (address == null)
            return null;
        builder.append(address.getAddress().getHostName());
        builder.append(':');
        builder.append(address.getPort());
        if (address instanceof ChannelAddress) {
            builder.append(" [channel id =");
            builder.append(((ChannelAddress) address).channelId);
            builder.append(']');
        }
        return builder.toString();
    }





    /**
     * Replaced on every restart; all server writes and reads go through it.
     */
    SslTransport sslTransport = null;
    /**
     * Scratch buffer reused both for reading one client and for reading from the server; it holds
     * nothing between selector events.
     */
    ByteBuffer clientBuffer = ByteBuffer.allocate(0x8000);
    /**
     * Scratch buffer for building one outgoing frame or reply at a time; 64 KB covers a 4-byte
     * header plus a full 32 KB clientBuffer.
     */
    ByteBuffer outBuffer = ByteBuffer.allocate(0x10000);
    /**
     * Holds server bytes across reads until a whole frame is present. Between reads it stays in
     * write mode with unparsed data starting at index 0, which the parser relies on when it reads
     * array()[0].
     */
    ByteBuffer serverBuffer = ByteBuffer.allocate(0x40000);

    SocketChannel remoteChannel = null;
    /**
     * The listener's key in the current selector; closeChannel uses it to resume accepting after
     * the channel table was full.
     */
    SelectionKey acceptKey = null;


    /**
     * Ciphers len bytes in place, starting at index 0 of the array, and saves its running indexes
     * back into key so the next call continues the same stream.
     */
    void cipherBuffer(int key[], byte[] buffer, int len) {

        int v = key[256];
        int w = key[257];

        // One routine serves both directions: the flag chosen by initCipher decides whether the
        // keystream byte is added or subtracted.
        boolean encrypt = (key[258] == 1);
        for (int i = 0; i < len; i++) {

            int value = buffer[i] & 0xFF;
            v++;
            v = v % 256;
            // Each step advances v, adds the permuted value to w and swaps the two entries, so
            // sender and receiver stay in step only if they cipher exactly the same bytes in the
            // same order.
            w = (w + key[v]) % 256;
            int t = key[v];
            key[v] = key[w];
            key[w] = t;
            // The byte cast keeps only the low 8 bits, so a negative difference when decrypting
            // still wraps into the range 0 to 255.
            if (encrypt)
                buffer[i] = (byte) ((value + key[(key[v] + key[w]) % 256]) % 256);
            else
                buffer[i] = (byte) ((value - key[(key[v] + key[w]) % 256]) % 256);

        }
        // Storing the indexes makes frames sent in separate calls one continuous keystream.
        key[256] = v;
        key[257] = w;
    }

    /**
     * Builds a 256-entry permutation keyed by s and returns it in the 259-int layout used by
     * cipherBuffer.
     */
    int[] initCipher(String s, boolean encrypt) {

        int key[] = new int[256];

        // s must not be empty, since i % slen would then divide by zero.
        int slen = s.length();
        int ikey[] = new int[259];
        int w = 0;

        for (int i = 0; i < 256; i++) {
            key[i] = i;

        }

        for (int i = 0; i < 256; i++) {

            w = w + key[i];
            // Characters of s repeat cyclically across the 256 steps; the chained sum of w picks
            // the swap partner for each entry.
            w = (w + s.charAt(i % slen)) % 256;
            int t = key[i];
            key[i] = key[w];
            key[w] = t;
        }


        for (int i = 0; i < 256; i++) {
            ikey[i] = key[i];
        }
        // the stream state starts at zero
        ikey[256] = 0;
        ikey[257] = 0;
        // Both directions share the same permutation but hold separate copies, so each keeps its
        // own running state.
        ikey[258] = encrypt ? 1 : 0;
        return ikey;
    }


    /** The transport to the server: TLS here, a plain socket in ProxyServer. */
    SslTransport openTransport(SocketChannel channel, SSLEngine engine) {
        // The two trailing arguments are passed as null.
        return new SslTransport(channel, engine, null, null);
    }

    final TrustManager trustManagers[] = {new TrustAllManager(this)};

    /**
     * Byte total at the last progress message; a new message goes out only once the total has
     * grown by more than 1 MiB.
     */
    private long lastReportedBytes = 0;
    private long totalBytes = 0;

    /**
     * Never returns: the outer loop sets everything up again after any setup failure or fatal
     * error in the selector loop.
     */
    @Override
    public void run() {


        Random rand = new Random();
        // Picks a listening port from 9000 to 9999, chosen once per run and reused on every
        // restart.
        int sport = rand.nextInt(1000) + 9000;

        // Stored under "sport"; commit writes synchronously, so the value is saved before status
        // 221 is posted.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("sport", sport);
        editor.commit();

        postMessage(221);
        ServerSocketChannel serverSocketChannel = null;
        Selector selector = null;
        // Ensures status 223 is posted only for the first accepted client during the whole run,
        // not once per restart.
        boolean notifiedUser = false;


        // any fatal error sets up the listener and the server connection again
        restart:
        for (; ; ) {

            try {

                // Binds the listener to the address getLocalHost returns, which is not necessarily
                // the loopback address.
                localAddress = InetAddress.getLocalHost();
                remoteAddress = InetAddress.getByName(host);

                // A null result goes straight to the next pass of the restart loop.
                if (remoteAddress == null || localAddress == null)
                    continue;

                ChannelAddress listenAddress = new ChannelAddress(this, localAddress, sport);
                ChannelAddress serverAddress = new ChannelAddress(this, remoteAddress, port);

                // The old selector holds the old listener's port until it is closed too.
                if (selector != null) {
                    // The old selector and listener are closed before rebinding so that sport is
                    // free again.
                    selector.close();
                }
                if (serverSocketChannel != null) {
                    serverSocketChannel.close();
                }
                serverSocketChannel = ServerSocketChannel.open();
                serverSocketChannel.configureBlocking(false);
                // Binding can fail if the port is still in use; that exception leads to another
                // restart pass.
                serverSocketChannel.socket().bind(listenAddress);

                selector = Selector.open();
                // Client connections are accepted only through this key.
                acceptKey = serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT, listenAddress);
                if(debug) {
                    log("[Proxy] listening on port: " + serverSocketChannel.socket().getLocalPort());
                }

                // Opened in blocking mode so the connect completes here; switched to non-blocking
                // only afterwards for the selector.
                remoteChannel = SocketChannel.open(serverAddress);
                remoteChannel.configureBlocking(false);

                // Initialising with nulls uses the platform's default key and trust managers.
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);

                SSLEngine sslEngine = sslContext.createSSLEngine(host, port);
                sslEngine.setUseClientMode(true);
                SSLParameters sslParameters = sslEngine.getSSLParameters();
                // Setting HTTPS identification makes the engine check the server certificate's
                // name against host.
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslEngine.setSSLParameters(sslParameters);
                this.sslTransport = openTransport(remoteChannel, sslEngine);
                // Registered with serverAddress as the attachment, and run() treats any attachment
                // whose channel id is -1 as this server link.
                sslTransport.getChannel().register(selector, SelectionKey.OP_READ, serverAddress);

                // Both cipher states come from the same string built from host, so they must be
                // rebuilt on every reconnect to match the server's fresh state.
                String keyString = "a;" + host + "a4fW*";
                sendKey = initCipher(keyString, true);
                receiveKey = initCipher(keyString, false);


                outBuffer.clear();
                // Login frame: the upper-cased token as ASCII bytes followed by 0x01.
                String upperAuthToken = authToken.toUpperCase();
                outBuffer.put(upperAuthToken.getBytes("US-ASCII"));  // put upperAuthToken in out buffer
                outBuffer.put((byte) 0x01);  // put 0x01 after token out buffer
                outBuffer.flip();
                if (encryptionEnabled)
                    cipherBuffer(sendKey, outBuffer.array(), outBuffer.remaining());

                // write may consume only part of the buffer, so the loop repeats until everything
                // is sent.
                while (outBuffer.remaining() > 0) {
                    sslTransport.write(outBuffer);
                }

                if(debug) {
                    log("[Proxy] remote: " + describeChannel(remoteChannel));
                }


                // Drops any partial server frame left from the previous link.
                serverBuffer.clear();

                // Closes every client socket from before the restart and gives each slot an empty
                // buffer.
                for (int i = 0; i < channels.length; i++)
                    resetChannel(i);


                postMessage(222);
                // The byte count starts over for the new link, but lastReportedBytes keeps its old
                // value.
                totalBytes = 0;

            } catch (Exception exception) {
                // The next pass starts immediately, with no pause between attempts.
                log("ssl: " + exception.toString());
                continue;
            }


            try {
                for (; ; ) {


                    // Blocks until the listener, a client or the server link is ready.
                    selector.select();

                    for (Iterator<SelectionKey> iter = selector.selectedKeys().iterator(); iter.hasNext(); ) {

                        SelectionKey key = iter.next();

                        // Keys cancelled by a close earlier in this pass are skipped, but they are
                        // still removed below.
                        if (key.isValid()) {

                            if (key.isReadable()) {

                                // The attachment distinguishes a client slot, with id 0 to 47,
                                // from the server link, with id -1.
                                ChannelAddress channelAddress = (ChannelAddress) key.attachment();
                                SocketChannel socketChannel = (SocketChannel) key.channel();

                                try {

                                    if (channelAddress.getChannelId() != -1) {


                                        int len = -1;
                                        // Each read event drains the client into clientBuffer,
                                        // stopping when nothing more is available.
                                        clientBuffer.clear();
                                        try {

                                            // Reads until the socket has no more data, returning
                                            // 0, or reports end of stream, returning -1.
                                            do {
                                                len = socketChannel.read(clientBuffer);

                                                // On end of stream the slot is closed, but the bytes
                                                // already read are still handled below, and the
                                                // close at the bottom runs once more for the same
                                                // slot.
                                                if (len < 0) {
                                                    closeChannel(channelAddress.getChannelId());
                                                    if(debug) {
                                                        logTagged("[Proxy]", "Client Closed Channel (" + channelAddress.getChannelId() + ") on " + describeAddress(channelAddress));
                                                    }
                                                    break;

                                                }
                                            } while (len > 0);
                                        } catch (Exception exception) {
                                            if(debug) {
                                                logTagged("[Proxy]", "Read from channel " + describeAddress(channelAddress));
                                            }

                                        }
                                        // The handshake steps below read clientBuffer through
                                        // channelBuffers, and state 2 reads it directly.
                                        clientBuffer.flip();

                                        // During the handshake the bytes are added to the slot's
                                        // pending buffer, which is then flipped so its whole
                                        // content can be checked.
                                        if (channelAddress.getState() == 0 || channelAddress.getState() == 1) { // read the connects with state 0 and pend rest for state 1
                                            channelBuffers[channelAddress.getChannelId()].put(clientBuffer);
                                            channelBuffers[channelAddress.getChannelId()].flip(); // make it ready for read

                                        }

                                        // State 0: the client's greeting is answered without
                                        // inspecting its content.
                                        if (channelAddress.getState() == 0 && socketChannel != null) {
                                            try {
                                                outBuffer.clear();
                                                // The reply 0x05 0x00 selects SOCKS5 with no
                                                // authentication.
                                                outBuffer.put((byte) 0x05);
                                                outBuffer.put((byte) 0x00);
                                                outBuffer.flip();
                                                while (outBuffer.remaining() > 0) {
                                                    socketChannel.write(outBuffer);
                                                }

                                                // delete channelBuffers[channel.getChannelId()] content
                                                channelBuffers[channelAddress.getChannelId()].clear();
                                                // The greeting has been consumed by clearing the
                                                // pending buffer; the next bytes must be the connect
                                                // request.
                                                channelAddress.setState(1);
                                            } catch (Exception exception) {
                                                if(debug) {
                                                    logTagged("[Proxy]", "State 0 " + describeAddress(channelAddress));
                                                }
                                            }

                                        } else if (channelAddress.getState() == 1 && socketChannel != null
                                                && channelBuffers[channelAddress.getChannelId()].remaining() >= 5
                                                && channelBuffers[channelAddress.getChannelId()].remaining() == (channelBuffers[channelAddress.getChannelId()].array()[3] == 1 ? 10
                                                        : channelBuffers[channelAddress.getChannelId()].array()[3] == 4 ? 22
                                                        : (channelBuffers[channelAddress.getChannelId()].array()[4] & 0xff) + 7)) {

                                            // the connect request is complete: 4 header bytes, then an IPv4 or IPv6 address
                                            // or the host length and the host name, then a 2-byte port
                                            try {
                                                // forward the request without its 4 header bytes to the server
                                                outBuffer.clear();
                                                outBuffer.put((byte) 0x01); // connect command
                                                outBuffer.put((byte) (channelAddress.getChannelId() & 0xff)); //channel Index.
                                                // Copies everything after the 4 header bytes.
                                                // Example: a domain request for a host name 11 bytes
                                                // long is 4 + 1 + 11 + 2 = 18 bytes, so 14 bytes
                                                // follow the command and channel bytes.
                                                outBuffer.put(channelBuffers[channelAddress.getChannelId()].array(), 4, channelBuffers[channelAddress.getChannelId()].remaining() - 4);
                                                // Address type 1 is IPv4 and 4 is IPv6; both are
                                                // rewritten as a length byte, the address text and
                                                // the port, so the server always receives the
                                                // domain-style layout.
                                                if (channelBuffers[channelAddress.getChannelId()].array()[3] == 1 || channelBuffers[channelAddress.getChannelId()].array()[3] == 4) {
                                                    // an IPv4 or IPv6 address goes as its text, after its length
                                                    byte[] address = InetAddress.getByAddress(Arrays.copyOfRange(channelBuffers[channelAddress.getChannelId()].array(), 4,
                                                            channelBuffers[channelAddress.getChannelId()].remaining() - 2)).getHostAddress().getBytes("US-ASCII");
                                                    // Rewinds to just after the command and channel
                                                    // bytes so the text form overwrites the raw address;
                                                    // the flip below then drops any raw bytes beyond the
                                                    // new end.
                                                    outBuffer.position(2);
                                                    outBuffer.put((byte) address.length);
                                                    outBuffer.put(address);
                                                    outBuffer.put(channelBuffers[channelAddress.getChannelId()].array(), channelBuffers[channelAddress.getChannelId()].remaining() - 2, 2);
                                                }
                                                outBuffer.flip();

                                                // Takes the bytes between index 5 and the port,
                                                // which for a domain request is the host name; it is
                                                // used only for the debug log.
                                                String dstHost = new String(Arrays.copyOfRange(channelBuffers[channelAddress.getChannelId()].array(), 5, channelBuffers[channelAddress.getChannelId()].remaining() - 2));
                                                if(debug) {
                                                    log("[Proxy] url " + dstHost);
                                                }
                                                // Ciphered after the whole frame is built, so the
                                                // cipher state advances by exactly the frame's
                                                // length.
                                                if (encryptionEnabled)
                                                    cipherBuffer(sendKey, outBuffer.array(), outBuffer.remaining());
                                                while (outBuffer.remaining() > 0) {
                                                    sslTransport.write(outBuffer);
                                                }


                                                // send back a success reply to the browser
                                                outBuffer.clear();
                                                // SOCKS5 success reply, 10 bytes, sent right after
                                                // the connect frame goes to the server and without
                                                // waiting for any answer from it.
                                                outBuffer.put((byte) 0x05);
                                                outBuffer.put((byte) 0x00);
                                                outBuffer.put((byte) 0x00);   //RSV
                                                outBuffer.put((byte) 0x01);   //Address type of following address
                                                outBuffer.put((byte) 0x00);   //Server bind address
                                                outBuffer.put((byte) 0x00);
                                                outBuffer.put((byte) 0x00);
                                                outBuffer.put((byte) 0x00); // 0x00 0x00 0x00 0x00 -> 0.0.0.0
                                                // putShort writes the port big-endian, as the
                                                // protocol requires; the value is the server link's
                                                // remote port.
                                                outBuffer.putShort((short) remoteChannel.socket().getPort()); // Server bound port in network byte order
                                                outBuffer.flip();
                                                while (outBuffer.remaining() > 0) {
                                                    socketChannel.write(outBuffer);
                                                }

                                                // From now on, every byte from this client is
                                                // forwarded as a data frame.
                                                channelAddress.setState(2);
                                            } catch (Exception exception) {
                                                if(debug) {
                                                    logTagged("[Proxy]", "State 1 " + describeAddress(channelAddress));
                                                }
                                                // A failed write here abandons every connection and
                                                // sets up a new listener and server link.
                                                continue restart;
                                            }

                                        } else if (channelAddress.getState() == 2) {

                                            /* forward all data coming from the client as command 02,
                                             without checking any of the socks5 headers. */


                                            try {
                                                // Data frame: 0x02, the channel id, a 2-byte
                                                // big-endian length and the bytes from this read.
                                                outBuffer.clear();
                                                outBuffer.put((byte) 0x02);
                                                outBuffer.put((byte) (channelAddress.getChannelId() & 0xff));
                                                // Taken before the put below, which moves
                                                // clientBuffer's position to its end.
                                                outBuffer.putShort((short) clientBuffer.remaining());
                                                outBuffer.put(clientBuffer);
                                                outBuffer.flip();
                                                if (encryptionEnabled)
                                                    cipherBuffer(sendKey, outBuffer.array(), outBuffer.remaining());
                                                while (outBuffer.remaining() > 0) {
                                                    sslTransport.write(outBuffer);
                                                }
                                            } catch (Exception exception) {
                                                if(debug) {
                                                    logTagged("[Proxy]", "State 2 " + describeAddress(channelAddress));
                                                }
                                                continue restart;
                                            }


                                        } else if (channelAddress.getState() == 0 || channelAddress.getState() == 1) {
                                            // Reached only by state 1 while the request is still
                                            // incomplete: compact keeps the partial bytes at the
                                            // start and returns the buffer to write mode for the
                                            // next read.
                                            channelBuffers[channelAddress.getChannelId()].compact(); // remove all consumed bytes

                                        }

                                        // Second close after end of stream; closeChannel sends no
                                        // further notice because the slot is already inactive.
                                        if (socketChannel == null || len < 0)
                                            closeChannel(channelAddress.getChannelId());


                                    } else {


                                        try {
                                            int read = 0;

                                            clientBuffer.clear();
                                            // Reads whatever TLS data the transport has decrypted
                                            // into clientBuffer; zero means no complete data yet.
                                            read = sslTransport.read(clientBuffer);
                                            // End of stream from the server closes the transport,
                                            // but the selector loop goes on until a later write
                                            // fails.
                                            if (read < 0) {
                                                if(debug) {
                                                    logTagged("[Proxy]", "Server Channel Fault!! " + describeAddress(channelAddress));
                                                }
                                                sslTransport.close();
                                            }

                                            if (read <= 0) {

                                                if(debug) {
                                                    logTagged("[Proxy]", "server socket error ! " + describeAddress(channelAddress));
                                                }

                                            } else {

                                                // Counts ciphertext bytes from the server. Example:
                                                // starting from a last report of 0, a total of
                                                // 1,048,577 bytes triggers one 224 message.
                                                totalBytes += read;
                                                if(totalBytes > lastReportedBytes + 1024 * 1024){
                                                    lastReportedBytes = totalBytes;
                                                    postProgress(224,totalBytes);
                                                }
                                            }

                                            // Decrypted before appending, so serverBuffer holds
                                            // only plain frames.
                                            clientBuffer.flip();
                                            if (encryptionEnabled)
                                                cipherBuffer(receiveKey, clientBuffer.array(), clientBuffer.remaining());

                                            // Appends after any partial frame already held, then
                                            // flips so parsing starts at index 0.
                                            serverBuffer.put(clientBuffer);
                                            serverBuffer.flip();

                                            // Parses as many complete frames as the buffer holds,
                                            // stopping at the first incomplete one.
                                            for (; ; ) {

                                                boolean complete = false;

                                                int cmd = 0;
                                                int channel = 0;
                                                // The frame type and the channel id are read from
                                                // fixed indexes, which relies on the unparsed data
                                                // always starting at index 0.
                                                if (serverBuffer.remaining() >= 2) {
                                                    cmd = (serverBuffer.array()[0] & 0xff);
                                                    channel = (serverBuffer.array()[1] & 0xff);
                                                }


                                                // A close frame is 2 bytes: 0x04 and the channel id.
                                                if (serverBuffer.remaining() >= 2 && cmd == 0x04) {
                                                    //close channel
                                                    if(debug) {
                                                        log("[Proxy] Remote Closed Channel " + channel + " Command " + cmd);
                                                    }
                                                    channelAddress.setState(0);
                                                    closeChannel(channel);

                                                    // If the frame was the only data, clearing is
                                                    // enough; otherwise compact moves the rest to index
                                                    // 0.
                                                    if (serverBuffer.limit() == 2)
                                                        serverBuffer.clear();
                                                    else {
                                                        serverBuffer.position(2); // skip the consumed message
                                                        serverBuffer.compact(); // remove all consumed bytes
                                                    }
                                                    complete = true;
                                                } else {

                                                    if (serverBuffer.remaining() >= 4 && cmd == 0x03) {

                                                        // complete this messeage , extract data and send to client
                                                        short dataLen = (short) ((serverBuffer.array()[2] << 8) | (serverBuffer.array()[3] & 0xff));
                                                        // dataLen is built from bytes 2 and 3 big-endian.
                                                        // Example: 03 05 01 00 gives a length of 256, so 260
                                                        // bytes must be buffered before 256 bytes go to
                                                        // channel 5.
                                                        if (serverBuffer.remaining() >= 4 + dataLen && dataLen != 0) {
                                                            outBuffer.clear();
                                                            outBuffer.put(serverBuffer.array(), 4, dataLen);
                                                            outBuffer.flip();
                                                            try {
                                                                while (outBuffer.remaining() > 0) {
                                                                    // The client socket is non-blocking, so this loop
                                                                    // spins until the client has taken the whole
                                                                    // payload.
                                                                    channels[channel].write(outBuffer);
                                                                }
                                                            } catch (Exception exception) {
                                                                // A write failure closes only that slot and tells
                                                                // the server; the remaining frames are still parsed.
                                                                closeChannel(channel);
                                                                if(debug) {
                                                                    logTagged("[Proxy]", "Local Socket " + channel + " Already Closed on Write! " + exception.getMessage());
                                                                }
                                                            }

                                                            // Drops exactly this 4 + dataLen byte frame and
                                                            // keeps the bytes after it.
                                                            if (serverBuffer.limit() == 4 + dataLen)
                                                                serverBuffer.clear();
                                                            else {
                                                                serverBuffer.position(4 + dataLen); // skip the consumed message
                                                                serverBuffer.compact(); // remove all consumed bytes
                                                            }
                                                            complete = true;
                                                        } else {
                                                            // A data frame with length 0 is treated as a close
                                                            // for that channel.
                                                            if (serverBuffer.remaining() >= 4 && dataLen == 0) {
                                                                closeChannel(channel);
                                                                if (serverBuffer.limit() == 4)
                                                                    serverBuffer.clear();
                                                                else {
                                                                    serverBuffer.position(4); // skip the consumed message
                                                                    serverBuffer.compact(); // remove all consumed bytes
                                                                }

                                                                complete = true;
                                                            }
                                                        }


                                                    } else {
                                                        // Unknown frame types and incomplete frames both
                                                        // stop parsing, and their bytes stay buffered.
                                                        complete = false;
                                                    }


                                                }

                                                // make the remaining bytes ready for reading again
                                                if (complete)
                                                    serverBuffer.flip();

                                                // After a complete frame the buffer is flipped back
                                                // to read mode; at least 2 bytes are needed to read
                                                // the next frame's type and channel.
                                                if (complete && serverBuffer.remaining() >= 2) {


                                                    continue;
                                                }

                                                // Puts serverBuffer back into write mode with any
                                                // unparsed bytes at index 0 before the next read.
                                                if (serverBuffer.remaining() != 0)
                                                    serverBuffer.compact(); // remove all consumed bytes
                                                else
                                                    serverBuffer.clear(); // remove all consumed bytes

                                                break;

                                            }

                                        } catch (Exception exception) {

                                            if(debug) {
                                                logTagged("[Proxy] Server Loop", "exception: " + exception);
                                            }

                                        }


                                    }

                                } catch (Exception exception) {

                                    // Any other failure while handling a client event closes only
                                    // that client's slot.
                                    if(debug) {
                                        logTagged("[Proxy] extreme " ,"Socket Error! "+describeAddress(channelAddress));
                                        logTagged("[Proxy].loop()", "exception: " + exception);
                                    }
                                    try {
                                        // A failure on the server link itself is only logged here,
                                        // because its id is -1.
                                        if (channelAddress.getChannelId() != -1)
                                            closeChannel(channelAddress.getChannelId());
                                    } catch (Exception closeException) {
                                        if(debug) {
                                            logTagged("[Proxy].loop()2", "exception: " + closeException);
                                        }
                                    }
                                }

                            } else if (key.isAcceptable()) {

                                // Status 223 is posted when the first client arrives.
                                if (!notifiedUser) {
                                    notifiedUser = true;
                                    postMessage(223);
                                }

                                int channelIndex = nextFreeChannel();
                                // With all slots busy, accept interest is switched off so the
                                // selector does not wake again and again for a pending connection.
                                if (channelIndex == -1) {
                                    if(debug) {
                                        logTagged("Proxy", "Channels Full !");
                                    }
                                    // accept no more until closeChannel frees a slot
                                    key.interestOps(0);
                                } else {
                                    try {
                                        // The slot is bound only after registration succeeds; if
                                        // accept or register throws, the slot stays free.
                                        SocketChannel clientChannel = ((ServerSocketChannel) key.channel()).accept();
                                        ChannelAddress clientAddress = new ChannelAddress(this, clientChannel.socket().getInetAddress(),
                                                clientChannel.socket().getPort(), channelIndex);
                                        clientChannel.configureBlocking(false);
                                        // Each client key carries its own ChannelAddress holding
                                        // the slot index, starting in state 0.
                                        clientChannel.register(selector, SelectionKey.OP_READ, clientAddress);
                                        bindChannel(channelIndex, clientChannel);
                                        if(debug) {
                                            logTagged("[Proxy]", "Accepted Local Connection Channel(" + channelIndex + ") from " + describeChannel(clientChannel));
                                        }
                                    } catch (Exception exception) {
                                        if(debug) {
                                            logTagged("[Proxy]", "Accept Local Error (not handled proper)!");
                                        }
                                    }
                                }
                            }
                        }

                        // Selected keys must be removed by hand, or the selector would report them
                        // again on the next select.
                        iter.remove();
                    }
                }

            } catch (Exception exception) {
                // Leaving the inner loop returns to the restart loop, which closes the selector
                // and listener and connects again.
                if(debug) {
                    logTagged("[Proxy].outer loop() fatal", "exception: " + exception);
                }
            }
        }

    }


}
