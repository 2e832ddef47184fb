package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the remote fleet server the app talks to (its API hosts and its image/logo sites), on 127.0.0.1 only.
 * HTTP on stub.http.port (default 80), HTTPS on stub.https.port (default 443), TLS key from stub.keystore (PKCS12,
 * password stub.keystore.password, default changeit). Answers by path whatever the Host; the API itself is in
 * {@link Fleet}, state in memory seeded from stub.seed (default stubs/server/seed.json).
 * Images: any path under /images/ and /assets/logo.php give a small PNG made here.
 * Test helpers: GET /__stub (alive), GET /__stub/state?what=&lt;table&gt; (state as JSON), POST /__stub/reset (reseed).
 * POST /__stub/event?device_id=&amp;type=&amp;name=&amp;message= (the device reports an event now).
 * POST /__stub/fail?path=&amp;how=drop|html|error|slow (until the next reset, calls to that path are cut off with no
 * answer, or answered 502 with an HTML page, as a lost connection or a broken proxy would, or answered 200 with a bare
 * refusal {"status":0,"error":"Not allowed"}, which has no "errors", "message" or "id"; slow answers them as usual,
 * 2 s late, overtaken by later calls).
 *
 * Standalone: java -Dstub.keystore=target/net/stub-server.p12 -cp target/classes fleetserver.StubServer
 */
public final class StubServer {
    private static final String MARK = "X-Stub-Server";
    private static final Object LOCK = new Object();
    private static volatile boolean started;
    private static Fleet fleet;
    private static final Map<String, String> FAILING = new java.util.concurrent.ConcurrentHashMap<>();

    private StubServer() {}

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server up (Ctrl-C to stop)");
        if (Boolean.getBoolean("stub.exitOnStdinEof")) { // child of a test JVM: die with it
            while (System.in.read() >= 0) { }
            System.exit(0);
        }
        Thread.currentThread().join();
    }

    /**
     * Makes sure a stand-in answers on 127.0.0.1. Reuses one that is already up (manual run, other sandbox);
     * otherwise starts it in a child JVM: the JDK's TLS server cannot start where Robolectric put Conscrypt first.
     */
    public static synchronized void ensureStarted() throws Exception {
        if (started || alreadyOurs()) {
            started = true;
            return;
        }
        spawn();
        started = true;
    }

    private static void spawn() throws Exception {
        String javaBin = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        List<String> cmd = new ArrayList<>(List.of(javaBin, "-cp", classRoot().toString()));
        for (String k : new String[] {"stub.keystore", "stub.keystore.password", "stub.http.port", "stub.https.port",
                "stub.seed"}) {
            if (System.getProperty(k) != null) cmd.add("-D" + k + "=" + System.getProperty(k));
        }
        cmd.add("-Dstub.exitOnStdinEof=true");
        cmd.add(StubServer.class.getName());
        // never inherit: surefire's forked JVM uses its stdout as a channel
        java.io.File log = new java.io.File(System.getProperty("stub.log", "target/stub-server.log"));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 100 && !alreadyOurs(); i++) {
            if (!p.isAlive()) throw new IllegalStateException("stub server exited: " + p.exitValue() + ", see " + log);
            Thread.sleep(100);
        }
        if (!alreadyOurs()) throw new IllegalStateException("stub server did not come up, see " + log);
    }

    /** The class-path root holding this class (works inside Robolectric's sandbox class loader too). */
    private static Path classRoot() throws Exception {
        String self = StubServer.class.getName().replace('.', '/') + ".class";
        String url = StubServer.class.getClassLoader().getResource(self).toURI().toString();
        if (!url.startsWith("file:")) throw new IllegalStateException("StubServer must be a plain .class file: " + url);
        return Paths.get(java.net.URI.create(url.substring(0, url.length() - self.length())));
    }

    /** -Dstub.seed, else stubs/server/seed.json of the project whose target/classes hold this class, else of the cwd. */
    static Path seedFile() {
        if (System.getProperty("stub.seed") != null) return Paths.get(System.getProperty("stub.seed"));
        try {
            Path beside = classRoot().resolve("../../stubs/server/seed.json").normalize();
            if (Files.exists(beside)) return beside;
        } catch (Exception e) { // not a plain class folder: use the working directory
        }
        return Paths.get("stubs/server/seed.json");
    }

    static void start() throws Exception {
        fleet = new Fleet(Files.readString(seedFile()));
        InetAddress lo = InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
        HttpHandler h = StubServer::handle;

        HttpServer http = HttpServer.create(new InetSocketAddress(lo, Integer.getInteger("stub.http.port", 80)), 50);
        http.createContext("/", h);
        http.setExecutor(Executors.newCachedThreadPool(daemon("stub-http")));

        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, Integer.getInteger("stub.https.port", 443)), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(serverSslContext()));
        https.createContext("/", h);
        https.setExecutor(Executors.newCachedThreadPool(daemon("stub-https")));

        http.start();
        https.start();
    }

    static SSLContext serverSslContext() throws Exception {
        String path = System.getProperty("stub.keystore", "target/net/stub-server.p12");
        char[] pw = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static boolean alreadyOurs() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
                    + Integer.getInteger("stub.http.port", 80) + "/__stub").openConnection(java.net.Proxy.NO_PROXY);
            c.setConnectTimeout(1000);
            c.setReadTimeout(2000);
            return c.getHeaderField(MARK) != null;
        } catch (IOException e) {
            return false;
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            answer(ex);
        }
    }

    private static void answer(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            ex.getResponseHeaders().add(MARK, "1");
            System.out.println("[stub] " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host")
                    + ex.getRequestURI() + (body.isEmpty() ? "" : " body=" + body));
            String fail = FAILING.get(path);
            if ("slow".equals(fail)) { java.util.concurrent.locks.LockSupport.parkNanos(2_000_000_000L); fail = null; }
            if ("drop".equals(fail)) return; // closed with no status line: the client sees the connection lost
            if ("error".equals(fail)) {
                send(ex, 200, "application/json", "{\"status\":0,\"error\":\"Not allowed\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (fail != null) {
                send(ex, 502, "text/html", "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/images/") || path.equals("/assets/logo.php")) {
                send(ex, 200, "image/png", png(32, 32, 0x2060A0 + (path + ex.getRequestURI().getQuery()).hashCode() % 0x8080));
                return;
            }
            if (path.equals("/__stub")) {
                send(ex, 200, "text/plain", "stub\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.contains("boundary=")) params.putAll(form(body)); // the app's bodies are forms
            if (path.equals("/__stub/fail")) {
                FAILING.put(params.get("path"), params.get("how"));
                send(ex, 200, "application/json", "{\"status\":1}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Fleet.Reply r;
            String json;
            synchronized (LOCK) { // the reply may hold live rows: write it before the next call changes them
                if (path.equals("/__stub/reset")) {
                    fleet = new Fleet(Files.readString(seedFile()));
                    FAILING.clear();
                    r = new Fleet.Reply(200, Json.obj("status", 1));
                } else {
                    r = fleet.call(path, params);
                }
                json = Json.write(r.body());
            }
            System.out.println("[stub]   -> " + r.code() + " " + (json.length() > 300 ? json.substring(0, 300) + "..." : json));
            send(ex, r.code(), "application/json", json.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
            send(ex, 500, "application/json", Json.write(Json.obj("status", 0, "message", String.valueOf(e),
                    "errors", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Query string or form body; a repeated name keeps its last value (as the app's client sends only one). */
    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Minimal RGB PNG encoder (no AWT needed). */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16 & 255);
                raw.write(rgb >> 8 & 255);
                raw.write(rgb & 255);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
