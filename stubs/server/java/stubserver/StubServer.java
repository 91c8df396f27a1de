// Replacement backend (stand-in) for the app's server: HTTP front on 127.0.0.1 (JDK com.sun.net.httpserver).
// Start: java stubserver.StubServer [port]   or   StubServer.start(port) / StubServer.stop() from tests.
// Settings (system properties): stub.port (18080), stub.apiKey (sign key, "null" as the app has without config.dat),
// stub.seed (seed file; default stubs/server/seed.json found from the working directory up),
// stub.versionName (answer of 'version'), stub.minApiVersion (postData "version" below it answers 505), stub.quiet.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;

import static stubserver.Json.obj;

public class StubServer {
    private static StubServer running;
    final HttpServer http;
    final Store store;
    final Api api;
    final Console console;
    final String base, key;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        key = System.getProperty("stub.apiKey", "null");
        store = new Store(Store.m(Json.parse(readSeed())), base);
        api = new Api(store);
        console = new Console(store);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-http"); t.setDaemon(true); return t; }));
        http.start();
    }

    public static synchronized StubServer start(int port) {
        if (running != null) return running;
        try {
            running = new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("replacement backend cannot listen on 127.0.0.1:" + port, e);
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) running.http.stop(0);
        running = null;
    }

    public static synchronized String baseUrl() { return running == null ? null : running.base; }
    public static synchronized Store store() { return running == null ? null : running.store; }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 18080);
        System.out.println("replacement backend at " + start(port).base);
    }

    static String readSeed() throws IOException {
        String p = System.getProperty("stub.seed");
        if (p != null) return Files.readString(new File(p).toPath());
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/server/seed.json");
            if (f.isFile()) return Files.readString(f.toPath());
        }
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IOException("seed.json not found (set -Dstub.seed)");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            Map<String, String> q = Media.query(ex.getRequestURI().getRawQuery());
            if (ex.getRequestMethod().equals("POST")) q.putAll(Media.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (path.equals("/admin/api.php")) json(ex, main(q));
            else if (path.equals("/api/index.php/api/index/checkWeb")) json(ex, obj("code", 200L, "message", "", "data", base));
            else if (path.startsWith("/api/index.php/shop/")) json(ex, console(path.substring(20), q, ex));
            else if (path.equals("/admin/index.php") && q.getOrDefault("s", "").startsWith("home/common/"))
                send(ex, 200, "image/png", Media.code(store, q.get("s").substring(12), q));
            else if (path.startsWith("/admin/") && path.toLowerCase().matches(".*\\.(png|jpe?g|gif|webp|bmp)$"))
                send(ex, 200, "image/png", Media.placeholder(path));
            else if (path.startsWith("/webapp/") || path.startsWith("/webshop"))
                send(ex, 200, "text/html; charset=utf-8", Media.web(store, path, q).getBytes(StandardCharsets.UTF_8));
            else if (path.startsWith("/download/") && path.endsWith(".apk")) send(ex, 200, "application/vnd.android.package-archive", Media.apk());
            else if (path.equals("/generate_204")) send(ex, 204, null, null);
            else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> main(Map<String, String> f) {
        String pd = f.get("postData");
        if (pd == null) return envelope(400, "缺少postData", obj());
        // The app hashes with the platform charset (UTF-8 on Android; the JVM's own one when it runs beside us in tests).
        String signed = "postData=" + pd + "&timestamp=" + f.getOrDefault("timestamp", "") + "&key=" + key, sign = f.getOrDefault("sign", "");
        if (!Store.md5(signed, StandardCharsets.UTF_8).equalsIgnoreCase(sign) && !Store.md5(signed, Charset.defaultCharset()).equalsIgnoreCase(sign))
            return envelope(403, "签名错误", obj());
        Map<String, Object> post = Store.m(Json.parse(pd));
        if (Store.l(post.get("version")) < Long.getLong("stub.minApiVersion", 0)) return envelope(505, "当前版本过低，请更新", obj());
        Map<String, Object> env;
        try {
            Object data;
            synchronized (store) { data = api.call(post); }
            Object msg = data instanceof Map ? ((Map<?, ?>) data).get("_message") : null;
            env = envelope(200, msg == null ? "" : msg.toString(), data == null ? obj() : data);
        } catch (Api.Fail e) {
            env = envelope(e.code, e.getMessage(), obj());
        }
        if (!Boolean.getBoolean("stub.quiet")) System.out.println("[stub] " + post.get("action") + " -> " + env.get("code"));
        return env;
    }

    private Map<String, Object> console(String path, Map<String, String> q, HttpExchange ex) {
        Map<String, String> h = new HashMap<>();
        for (String k : List.of("token", "noncestr", "method", "sign")) {
            String v = ex.getRequestHeaders().getFirst(k);
            if (v != null) h.put(k, v);
        }
        Map<String, Object> env;
        try {
            Object data;
            synchronized (store) { data = console.call(path.replaceAll("/+$", ""), q, h, ex.getRequestMethod()); }
            env = envelope(200, "", data);
        } catch (Api.Fail e) {
            env = envelope(e.code, e.getMessage(), obj());
        }
        if (!Boolean.getBoolean("stub.quiet")) System.out.println("[stub] shop/" + path + " -> " + env.get("code"));
        return env;
    }

    static Map<String, Object> envelope(int code, String msg, Object data) { return obj("code", (long) code, "message", msg, "data", data); }

    private static void json(HttpExchange ex, Map<String, Object> env) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(env).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }
}
