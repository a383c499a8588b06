/*
 * Stand-in for the app's servers (every *.example host the code names: cfg and download CDNs, the portal's
 * popup, sign-in, shop and reward endpoints, the camera analysis server) and for WeChat's QR login service. It is
 * not the real service: it serves the files under its data folder (a working copy of stubs/server/data) by host
 * and path, and answers the endpoints that need logic through the Endpoint classes beside it. Loopback only.
 *
 * Run: java -cp <classes> stubserver.StubServer <dataDir> <httpPort> <httpsPort> <keystore.p12> <password>
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** One dynamic endpoint, found by its path (any host). */
    public interface Endpoint {
        void handle(Request req) throws IOException;
    }

    static final Map<String, Endpoint> ENDPOINTS = new HashMap<>();
    static Path root;

    public static void main(String[] args) throws Exception {
        root = Path.of(args[0]);
        Endpoints.register(ENDPOINTS);

        InetAddress lo = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, Integer.parseInt(args[1])), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, Integer.parseInt(args[2])), 50);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[3])) {
            ks.load(in, args[4].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[4].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", ex -> {
                try {
                    dispatch(new Request(ex));
                } catch (Exception e) {
                    e.printStackTrace();
                    send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    ex.close();
                }
            });
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("stub server ready");
    }

    static void dispatch(Request req) throws IOException {
        String path = req.ex.getRequestURI().getPath();
        Endpoint ep = ENDPOINTS.get(path);
        if (ep != null) {
            ep.handle(req);
            return;
        }
        byte[] body = file(req.host(), path);
        if (body == null) {
            send(req.ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        req.ex.getResponseHeaders().set("ETag", "\"" + sha1(body) + "\"");
        send(req.ex, 200, contentType(path), body);
    }

    /** The file for host and path under the data folder; a missing X.zip is zipped from the folder X. */
    static byte[] file(String host, String path) throws IOException {
        Path p = root.resolve(host).resolve(path.substring(1)).normalize();
        if (!p.startsWith(root)) {
            return null;
        }
        if (Files.isRegularFile(p)) {
            return Files.readAllBytes(p);
        }
        Path dir = Path.of(p.toString().replaceFirst("\\.zip$", ""));
        if (path.endsWith(".zip") && Files.isDirectory(dir)) {
            return zip(dir);
        }
        return null;
    }

    static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos); Stream<Path> walk = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) walk.sorted()::iterator) {
                if (Files.isRegularFile(f)) {
                    zos.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace('\\', '/')));
                    zos.write(Files.readAllBytes(f));
                    zos.closeEntry();
                }
            }
        }
        return bos.toByteArray();
    }

    static String contentType(String path) {
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".html") || path.endsWith(".php")) return "text/html; charset=utf-8";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".zip")) return "application/zip";
        return "text/plain; charset=utf-8";
    }

    static String sha1(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** s as a JSON string literal. */
    static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /** A request: its host, query and form fields (url-encoded or multipart), and ways to answer. */
    public static final class Request {
        final HttpExchange ex;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            parse(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                Multipart.parse(body, type, params, files);
            } else if (body.length > 0) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String s) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i);
                String v = i < 0 ? "" : kv.substring(i + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        public String host() {
            String h = ex.getRequestHeaders().getFirst("Host");
            return h == null ? "" : h.replaceFirst(":\\d+$", "");
        }

        public String param(String k) {
            return params.getOrDefault(k, "");
        }

        public byte[] file(String k) {
            return files.get(k);
        }

        /** A data file's text by host-relative path, or null. */
        public String data(String relPath) throws IOException {
            Path p = root.resolve(relPath);
            return Files.isRegularFile(p) ? Files.readString(p) : null;
        }

        public void writeData(String relPath, String text) throws IOException {
            Files.writeString(root.resolve(relPath), text);
        }

        public void reply(String type, String body) throws IOException {
            send(ex, 200, type, body.getBytes(StandardCharsets.UTF_8));
        }

        public void json(String body) throws IOException {
            reply("application/json", body);
        }
    }
}
