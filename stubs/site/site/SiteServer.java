// Stand-in for the app's site (https://voice-host.example) and Google Fonts, which can't be had
// here: an HTTPS server on this machine that answers from the files it is given. See README.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Files under the root:
 *   download/android/package.apk and download/android/version.properties (versionCode, versionName)
 *   app.html, the shell that GET /app gives a session listed in sessions.txt (one ID a line)
 *   js/..., css/... for the site's front end
 *   fonts.googleapis.com/... and fonts.gstatic.com/... for the fonts hosts (the query is not used)
 * POST /api/... answers 200 and keeps the path, cookie and body in posts.
 */
public class SiteServer {
    public static final String SITE = "voice-host.example";

    public static final class Post {
        public final String path;
        public final String cookie;
        public final String body;

        Post(String path, String cookie, String body) {
            this.path = path;
            this.cookie = cookie;
            this.body = body;
        }
    }

    private final Path root;
    private final HttpsServer server;
    /** Every request as "METHOD host/path?query", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<Post> posts = Collections.synchronizedList(new ArrayList<>());
    /** Started by hand, it prints what it gets, so the person running it can read it. */
    private boolean print;

    public SiteServer(Path root, Path keystore, int port) throws Exception {
        this.root = root.toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public SiteServer start() {
        server.start();
        return this;
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).split(":")[0];
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            requests.add(method + " " + host + path + (query == null ? "" : "?" + query));
            if (print) System.out.println(requests.get(requests.size() - 1));
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (!host.equals(SITE)) {
                // Font hosts are answered by path alone and with no cross-origin header, whereas
                // Google Fonts picks its CSS by the query and the browser, and fonts.gstatic.com
                // allows any origin.
                file(ex, root.resolve(host), path, host.equals("fonts.googleapis.com") ? "text/css" : null);
            } else if (method.equals("POST") && path.startsWith("/api/")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                posts.add(new Post(path, cookie, body));
                if (print) System.out.println("  cookie=" + cookie + " body=" + body);
                send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else if (!method.equals("GET")) {
                send(ex, 405, "text/plain", new byte[0]);
            } else if (path.equals("/download/android/version")) {
                Path apk = root.resolve("download/android/package.apk");
                Properties version = new Properties();
                try (InputStream in = Files.newInputStream(root.resolve("download/android/version.properties"))) {
                    version.load(in);
                }
                String json = "{\"versionCode\":" + Long.parseLong(version.getProperty("versionCode").trim())
                        + ",\"versionName\":\"" + version.getProperty("versionName").trim()
                        + "\",\"size\":" + Files.size(apk) + "}";
                send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/download/android")) {
                file(ex, root, "/download/android/package.apk", "application/vnd.android.package-archive");
            } else if (path.equals("/app")) {
                String sid = session(cookie);
                if (sid != null && known(sid)) {
                    // The session is renewed, as a signed-in visit does.
                    ex.getResponseHeaders().add("Set-Cookie", "c9m_sid=" + sid + "; Path=/; Secure; HttpOnly");
                    file(ex, root, "/app.html", "text/html");
                } else {
                    ex.getResponseHeaders().add("Location", "/login");
                    send(ex, 302, "text/plain", new byte[0]);
                }
            } else if (path.startsWith("/js/") || path.startsWith("/css/")) {
                file(ex, root, path, null);
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        }
    }

    private static String session(String cookie) {
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String c = part.trim();
            if (c.startsWith("c9m_sid=")) return c.substring("c9m_sid=".length());
        }
        return null;
    }

    private boolean known(String sid) throws IOException {
        Path sessions = root.resolve("sessions.txt");
        return Files.isRegularFile(sessions) && Files.readAllLines(sessions).stream().anyMatch(l -> l.trim().equals(sid));
    }

    private void file(HttpExchange ex, Path base, String path, String type) throws IOException {
        Path file = base.resolve(path.substring(1)).normalize();
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String name = file.getFileName().toString();
        if (type == null) {
            type = name.endsWith(".css") ? "text/css" : name.endsWith(".js") ? "text/javascript"
                    : name.endsWith(".woff2") ? "font/woff2" : name.endsWith(".woff") ? "font/woff"
                    : name.endsWith(".ttf") ? "font/ttf" : "application/octet-stream";
        }
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** java stubs/site/site/SiteServer.java ROOT [PORT]; the keystore is target/site/site.p12 unless -Dsite.keystore names one. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/site/site/SiteServer.java ROOT [PORT]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        Path keystore = Paths.get(System.getProperty("site.keystore", "target/site/site.p12"));
        SiteServer server = new SiteServer(Paths.get(args[0]), keystore, port);
        server.print = true;
        server.start();
        System.out.println("Serving " + args[0] + " as https://" + SITE + " and the fonts hosts on 127.0.0.1:" + port);
    }
}
