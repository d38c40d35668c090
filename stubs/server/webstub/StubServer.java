/*
 * Stand-in for the web service the app talks to (www.pixiv.net, accounts.pixiv.net,
 * touch.pixiv.net and the image host). It is a small HTTP proxy on 127.0.0.1 that the app reaches
 * through its own proxy setting: plain http requests arrive with absolute URIs, https requests as
 * CONNECT, after which it speaks TLS with the key pair the build generates (the JVM's trust store).
 * Every request is answered by Site from the data set; nothing is fetched from outside.
 */
package webstub;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StubServer implements AutoCloseable {
    private final ServerSocket listener;
    private final SSLContext tls;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "webstub");
        t.setDaemon(true);
        return t;
    });
    public final Site site;
    private final java.util.Set<Socket> open = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public StubServer(Site site) throws Exception {
        this.site = site;
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::acceptLoop);
    }

    /** Starts a server over the data file beside these sources. */
    public static StubServer start() throws Exception {
        return new StubServer(new Site(Data.load("stubs/server/data.txt")));
    }

    public int port() {
        return listener.getLocalPort();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                try {
                    pool.execute(() -> serve(s));
                } catch (java.util.concurrent.RejectedExecutionException e) {
                    // Accepted while closing: closed, so the client isn't left waiting for an answer.
                    s.close();
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        open.add(socket);
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String line = readLine(in);
            if (line == null) {
                return;
            }
            String[] parts = line.split(" ");
            if (parts[0].equals("CONNECT")) {
                String host = parts[1].substring(0, parts[1].indexOf(':'));
                readHeaders(in);
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host, s.getPort(), true);
                ssl.setUseClientMode(false);
                try (SSLSocket t = ssl) {
                    InputStream tin = t.getInputStream();
                    for (String next = readLine(tin); next != null; next = readLine(tin)) {
                        handle(next, "https", host, tin, t.getOutputStream());
                    }
                }
            } else {
                for (String next = line; next != null; next = readLine(in)) {
                    handle(next, null, null, in, s.getOutputStream());
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            open.remove(socket);
        }
    }

    private void handle(String requestLine, String scheme, String host, InputStream in, OutputStream out) throws IOException {
        String[] parts = requestLine.split(" ");
        Request req = new Request(parts[0], scheme, host, parts[1], readHeaders(in));
        int length = Integer.parseInt(req.header("content-length", "0"));
        byte[] body = new byte[length];
        int off = 0;
        while (off < length) {
            int n = in.read(body, off, length - off);
            if (n < 0) {
                break;
            }
            off += n;
        }
        req.setBody(body);
        Response res;
        try {
            res = site.handle(req);
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = Response.status(500);
        }
        out.write(res.head().getBytes(StandardCharsets.UTF_8));
        out.write(res.body);
        out.flush();
    }

    private static java.util.List<String> readHeaders(InputStream in) throws IOException {
        java.util.List<String> headers = new java.util.ArrayList<>();
        for (String l = readLine(in); l != null && !l.isEmpty(); l = readLine(in)) {
            headers.add(l);
        }
        return headers;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                buf.write(c);
            }
        }
        return c < 0 && buf.size() == 0 ? null : buf.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        listener.close();
        // Kept-alive connections are closed too, so no client waits on a server that is gone.
        for (Socket s : open) {
            s.close();
        }
        pool.shutdownNow();
    }
}
