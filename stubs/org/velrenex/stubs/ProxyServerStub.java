// Stands in for the app's outside proxy server (the one the tunnel connects to on
// `server`:443): a local replacement listening on loopback only. It does the real work: it
// accepts tunnels (TLS, or plain with the app's stream cipher), checks the user token and
// relays the tunnelled TCP connections.
package org.velrenex.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProxyServerStub {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final String host;
    private final int port;
    private final boolean tls;
    private final Predicate<String> issued;
    private final Set<Socket> tunnels = ConcurrentHashMap.newKeySet();
    private ServerSocket server;
    private String trustStore;

    public ProxyServerStub(String host, int port, boolean tls, Predicate<String> issued) {
        this.host = host;
        this.port = port;
        this.tls = tls;
        this.issued = issued;
    }

    public void start() throws Exception {
        InetAddress address = InetAddress.getByName(host);
        server = tls ? tlsContext().getServerSocketFactory().createServerSocket() : new ServerSocket();
        server.bind(new InetSocketAddress(address, port));
        daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    daemon(() -> tunnel(s));
                }
            } catch (IOException e) {
                // server closed
            }
        });
    }

    public void stop() {
        close(server);
        dropTunnels();
    }

    /** Closes the open tunnels; new ones are still accepted. */
    public void dropTunnels() {
        tunnels.forEach(ProxyServerStub::close);
    }

    /** Path of the PKCS12 truststore (password "changeit") trusting the TLS certificate. */
    public String trustStore() {
        return trustStore;
    }

    // Makes a self-signed certificate for host with keytool and writes the truststore.
    private SSLContext tlsContext() throws Exception {
        File dir = Files.createTempDirectory("proxystub").toFile();
        File keys = new File(dir, "server.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "365", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host + ",ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keys.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (p.waitFor() != 0)
            throw new IOException("keytool failed");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, PASSWORD);
        }
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("server", ks.getCertificate("server"));
        File trust = new File(dir, "truststore.p12");
        try (OutputStream out = new FileOutputStream(trust)) {
            ts.store(out, PASSWORD);
        }
        trustStore = trust.getPath();

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // Serves one tunnel: the token, then the client's commands.
    private void tunnel(Socket s) {
        tunnels.add(s);
        Map<Integer, Socket> conns = new ConcurrentHashMap<>();
        try {
            String key = "a;" + host + "a4fW*";
            Cipher rc = tls ? null : new Cipher(key, false);
            Sender out = new Sender(s.getOutputStream(), tls ? null : new Cipher(key, true));
            DataInputStream in = new DataInputStream(new FilterInputStream(s.getInputStream()) {
                @Override
                public int read() throws IOException {
                    int b = super.read();
                    return b < 0 || rc == null ? b : rc.apply(b);
                }

                @Override
                public int read(byte[] buf, int off, int len) throws IOException {
                    int n = super.read(buf, off, len);
                    for (int i = 0; rc != null && i < n; i++)
                        buf[off + i] = (byte) rc.apply(buf[off + i] & 0xff);
                    return n;
                }
            });

            StringBuilder token = new StringBuilder();
            for (int b; (b = in.readUnsignedByte()) != 0x01; )
                token.append((char) b);
            if (!issued.test(token.toString()))
                return;

            while (true) {
                int cmd = in.readUnsignedByte();
                int ch = in.readUnsignedByte();
                if (cmd == 0x01) {
                    byte[] name = new byte[in.readUnsignedByte()];
                    in.readFully(name);
                    int port = in.readUnsignedShort();
                    connect(ch, new String(name, "US-ASCII"), port, conns, out);
                } else if (cmd == 0x02) {
                    byte[] data = new byte[in.readUnsignedShort()];
                    in.readFully(data);
                    Socket c = conns.get(ch);
                    try {
                        if (c != null)
                            c.getOutputStream().write(data);
                    } catch (IOException e) {
                        close(c); // its reader thread then reports the close
                    }
                } else if (cmd == 0x04) {
                    close(conns.remove(ch));
                } else {
                    return; // unknown command
                }
            }
        } catch (IOException e) {
            // tunnel gone
        } finally {
            close(s);
            tunnels.remove(s);
            conns.values().forEach(ProxyServerStub::close);
        }
    }

    // Opens a tunnelled connection and relays its answer as 0x03 frames, then 0x04.
    private void connect(int ch, String name, int port, Map<Integer, Socket> conns, Sender out) throws IOException {
        Socket c = new Socket();
        try {
            c.connect(new InetSocketAddress(name, port), 10000);
        } catch (IOException e) {
            out.send(new byte[] {0x04, (byte) ch}, 2);
            return;
        }
        close(conns.put(ch, c));
        daemon(() -> {
            byte[] frame = new byte[4 + 8192];
            frame[0] = 0x03;
            frame[1] = (byte) ch;
            try {
                InputStream in = c.getInputStream();
                for (int n; (n = in.read(frame, 4, 8192)) > 0; ) {
                    frame[2] = (byte) (n >> 8);
                    frame[3] = (byte) n;
                    out.send(frame, 4 + n);
                }
            } catch (IOException e) {
                // connection gone
            }
            close(c);
            // tell the client, unless it closed the channel itself
            if (conns.remove(ch, c)) {
                try {
                    out.send(new byte[] {0x04, (byte) ch}, 2);
                } catch (IOException e) {
                    // tunnel gone
                }
            }
        });
    }

    // Serialized writes to the tunnel; the cipher advances in write order.
    private static class Sender {
        private final OutputStream out;
        private final Cipher cipher;

        Sender(OutputStream out, Cipher cipher) {
            this.out = out;
            this.cipher = cipher;
        }

        synchronized void send(byte[] buf, int len) throws IOException {
            byte[] b = Arrays.copyOf(buf, len);
            for (int i = 0; cipher != null && i < len; i++)
                b[i] = (byte) cipher.apply(b[i] & 0xff);
            out.write(b);
            out.flush();
        }
    }

    // The app's stream cipher: an RC4 keystream added (sender) or subtracted (receiver) mod 256.
    static class Cipher {
        private final int[] s = new int[256];
        private final boolean add;
        private int i, j;

        Cipher(String key, boolean add) {
            this.add = add;
            for (int k = 0; k < 256; k++)
                s[k] = k;
            for (int k = 0, w = 0; k < 256; k++) {
                w = (w + s[k] + key.charAt(k % key.length())) & 0xff;
                swap(k, w);
            }
        }

        int apply(int b) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            swap(i, j);
            int k = s[(s[i] + s[j]) & 0xff];
            return (add ? b + k : b - k) & 0xff;
        }

        private void swap(int a, int b) {
            int t = s[a];
            s[a] = s[b];
            s[b] = t;
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void close(Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
