package com.raltatia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend, which can't be had: a small HTTPS server on this machine (loopback only) that
 * serves what the app calls, computed from the files under stubs/server/data. Uses the JDK alone.
 *
 * Run: java stubs/server/java/com/raltatia/stubserver/PurpleServer.java [port] [dataDir]   (default 8443)
 * The certificate (stubs/server/localhost.p12, password "purple") is for localhost; the tests and the start trust it.
 */
public final class PurpleServer {

    static final String API_KEY = "local-api-key"; // the api-key of res/xml/flavored_properties.xml
    static final char[] PASSWORD = "purple".toCharArray();

    private final HttpsServer server;
    private final File dataDir;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
    /** registration path (device/type/serial) -> push token */
    private final Map<String, String> registrations = new ConcurrentHashMap<>();
    /** pass name -> field changes applied on top of its pass.json (key -> value), and the time of the change */
    private final Map<String, Map<String, String>> changes = new ConcurrentHashMap<>();
    private final Map<String, Long> changedAt = new ConcurrentHashMap<>();
    private final Map<String, Long> registeredAt = new ConcurrentHashMap<>();
    private final Map<String, Integer> points = new ConcurrentHashMap<>();

    private PurpleServer(int port, File dataDir) throws Exception {
        this.dataDir = dataDir;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dataDir.getParentFile(), "localhost.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // data/customers.txt: the points a customer (referrer) holds at the start, one "referrer|points" a line
        for (String line : Files.readAllLines(new File(dataDir, "customers.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (f.length == 2 && !line.startsWith("#")) {
                points.put(f[0], Integer.parseInt(f[1]));
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the port (0 for a free one), serving stubs/server/data. */
    public static PurpleServer start(int port) throws Exception {
        File data = new File("stubs/server/data");
        if (!data.isDirectory()) {
            data = new File(System.getProperty("purple.server.data", "stubs/server/data"));
        }
        return new PurpleServer(port, data.getAbsoluteFile());
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data").getAbsoluteFile();
        PurpleServer s = new PurpleServer(port, data);
        System.out.println("Purple server replacement on " + s.baseUrl() + " serving " + data);
    }

    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** "METHOD /path?query" of every request, in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The request bodies, in the order of requests(). */
    public List<String> bodies() {
        return new ArrayList<>(bodies);
    }

    /** Changes a top-level string field (or "changeMessage"-style pcdl key) of a pass, as a publisher would. */
    public void updatePass(String name, String key, String value) {
        changes.computeIfAbsent(name, k -> new ConcurrentHashMap<>()).put(key, value);
        changedAt.put(name, System.currentTimeMillis());
    }

    public void stop() {
        server.stop(0);
    }

    // ---------------------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        String query = ex.getRequestURI().getRawQuery();
        String method = ex.getRequestMethod();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        requests.add(method + " " + path + (query == null ? "" : "?" + query));
        bodies.add(body);
        Map<String, String> q = parseQuery(query);
        String base = baseUrl();
        try {
            Matcher m;
            if (path.startsWith("/status/")) {
                send(ex, Integer.parseInt(path.substring(8).replace("/", "")), "text/plain", "status");
            } else if ((m = match("/passes/([\\w-]+)(\\.pkpass)?/?", path)) != null && method.equals("GET")) {
                sendPass(ex, m.group(1), base);
            } else if ((m = match("/pcdl/([\\w-]+)/?", path)) != null) {
                List<String> names = bundle(m.group(1));
                if (names == null) {
                    send(ex, 404, "text/plain", "no bundle");
                } else {
                    send(ex, 200, "application/json", "{\"action\":\"download\",\"installurls\":" + installUrls(names, base) + "}");
                }
            } else if ((m = match("/v1/passes/([^/]+)/([^/]+)/?", path)) != null) {
                // The Wallet web service protocol answers 401 to a fetch of the latest pass
                // without the matching ApplePass Authorization header, and 304 to an unchanged
                // pass after If-Modified-Since; this stub sends the pass to any caller every time.
                String name = findPass(m.group(1), m.group(2));
                if (name == null) {
                    send(ex, 404, "text/plain", "unknown pass");
                } else {
                    sendPass(ex, name, base);
                }
            } else if ((m = match("/v1/devices/([^/]+)/registrations/([^/]+)/([^/]+)/?", path)) != null) {
                String key = m.group(1) + "/" + m.group(2) + "/" + m.group(3);
                if (method.equals("DELETE")) {
                    // DELETE drops the registration without checking the Authorization header,
                    // which the Wallet protocol requires for unregistering a device.
                    send(ex, registrations.remove(key) != null ? 200 : 404, "application/json", "{}");
                } else if (!authorizedPass(ex, m.group(2), m.group(3))) {
                    send(ex, 401, "application/json", "{}");
                } else {
                    boolean known = registrations.containsKey(key);
                    registrations.put(key, jsonString(body, "pushToken"));
                    registeredAt.put(key, System.currentTimeMillis());
                    String reply = ex.getRequestHeaders().getFirst("X-PURPLE-REG") != null
                            ? "{\"authToken\":\"" + UUID.randomUUID() + "\"}" : "{}";
                    send(ex, known ? 200 : 201, "application/json", reply);
                }
            } else if (path.equals("/api/v1/campaign/passtrackers/updatecheck/")) {
                if (!API_KEY.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    send(ex, 401, "application/json", "{}");
                    return;
                }
                StringBuilder out = new StringBuilder();
                for (Map.Entry<String, String> r : registrations.entrySet()) {
                    String[] parts = r.getKey().split("/");
                    String name = findPass(parts[1], parts[2]);
                    if (parts[0].equals(q.get("deviceid")) && name != null
                            && changedAt.getOrDefault(name, 0L) > registeredAt.getOrDefault(r.getKey(), 0L)) {
                        out.append(out.length() == 0 ? "" : ",").append("{\"pushtoken\":\"").append(r.getValue()).append("\"}");
                    }
                }
                send(ex, 200, "application/json", "{\"passtrackers\":[" + out + "]}");
            } else if (path.equals("/cbp/updateconfigs/")) {
                List<String> missing = new ArrayList<>();
                List<String> sync = bundle("sync");
                for (String name : sync == null ? new ArrayList<String>() : sync) {
                    if (!body.contains("\"" + jsonString(passJson(name, base), "serialNumber") + "\"")) {
                        missing.add(name);
                    }
                }
                send(ex, 200, "application/json", "{\"adbrand\":{\"name\":\"purple\",\"expiration\":\"\"},\"installurls\":"
                        + installUrls(missing, base) + ",\"app_upgrade\":{\"upgrade_available\":false,\"mandatory\":false}}");
            } else if (path.equals("/cbp/bannerinfo/")) {
                List<String> banner = bundle("banner");
                if (banner == null || banner.isEmpty()) {
                    send(ex, 404, "text/plain", "no banner");
                } else {
                    sendPass(ex, banner.get(0), base);
                }
            } else if (path.startsWith("/cbp/genesis/") || path.startsWith("/cbp/location/")) {
                send(ex, 200, "application/json", "{}");
            } else if (path.equals("/market/")) {
                StringBuilder html = new StringBuilder("<html><body><h1>Market</h1><ul>");
                for (Map<String, Object> e : entries()) {
                    html.append("<li><a href=\"").append(base).append("/passes/").append(e.get("pass")).append("\">")
                            .append(e.get("user")).append(": ").append(e.get("description")).append("</a></li>");
                }
                send(ex, 200, "text/html", html.append("</ul></body></html>").toString());
            } else if (path.equals("/api/v1/market/category/")) {
                if (!API_KEY.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    send(ex, 401, "application/json", "{}");
                    return;
                }
                send(ex, 200, "application/json", "{\"objects\":" + categories(q.getOrDefault("parent", "")) + "}");
            } else if (path.equals("/restapi/marketentries/")) {
                if (!API_KEY.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    send(ex, 401, "application/json", "{}");
                    return;
                }
                send(ex, 200, "application/json", marketEntries(q, base));
            } else if (path.equals("/restapi/customerdata/summary")) {
                String referrer = q.getOrDefault("referrer", "");
                send(ex, referrer.isEmpty() ? 400 : 200, "application/json",
                        "{\"points\":\"" + points.getOrDefault(referrer, 0) + "\"}");
            } else if (path.equals("/restapi/customerdata/scan") && method.equals("POST")) {
                String referrer = jsonString(body, "referrer");
                String redeemed = jsonValue(body, "points");
                if (referrer == null || redeemed == null) {
                    send(ex, 400, "application/json", "{}");
                } else {
                    points.merge(referrer, -Integer.parseInt(redeemed), Integer::sum);
                    send(ex, 202, "application/json", "{\"points\":" + points.get(referrer) + "}");
                }
            } else if (path.equals("/restapi/interactionmessage/") && method.equals("POST")) {
                send(ex, jsonString(body, "body") == null ? 400 : 201, "application/json", "{}");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private boolean authorizedPass(HttpExchange ex, String typeId, String serial) throws IOException {
        String name = findPass(typeId, serial);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return name != null && auth != null
                && auth.equals("ApplePass " + jsonString(passJson(name, baseUrl()), "authenticationToken"));
    }

    // --- passes ------------------------------------------------------------------------------------------------

    private File passDir(String name) {
        return new File(dataDir, "passes/" + name);
    }

    /** pass.json of a pass with {base} replaced by this server's address and the published changes applied. */
    private String passJson(String name, String base) throws IOException {
        String json = new String(Files.readAllBytes(new File(passDir(name), "pass.json").toPath()), StandardCharsets.UTF_8)
                .replace("{base}", base);
        for (Map.Entry<String, String> c : changes.getOrDefault(name, Collections.<String, String>emptyMap()).entrySet()) {
            json = json.replaceFirst("\"" + Pattern.quote(c.getKey()) + "\"\\s*:\\s*\"[^\"]*\"",
                    Matcher.quoteReplacement("\"" + c.getKey() + "\": \"" + c.getValue() + "\""));
        }
        return json;
    }

    private String findPass(String typeId, String serial) throws IOException {
        File[] dirs = new File(dataDir, "passes").listFiles();
        for (File dir : dirs == null ? new File[0] : dirs) {
            String json = passJson(dir.getName(), "");
            if (serial.equals(jsonString(json, "serialNumber")) && typeId.equals(jsonString(json, "passTypeIdentifier"))) {
                return dir.getName();
            }
        }
        return null;
    }

    /** Zips the pass folder into a .pkpass, with a manifest.json of each file's SHA-1. */
    private void sendPass(HttpExchange ex, String name, String base) throws IOException {
        File dir = passDir(name);
        if (!new File(dir, "pass.json").isFile()) {
            send(ex, 404, "text/plain", "unknown pass");
            return;
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("pass.json", passJson(name, base).getBytes(StandardCharsets.UTF_8));
        File[] list = dir.listFiles();
        for (File f : list == null ? new File[0] : list) {
            if (!f.getName().equals("pass.json")) {
                files.put(f.getName(), Files.readAllBytes(f.toPath()));
            }
        }
        StringBuilder manifest = new StringBuilder("{");
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            manifest.append(manifest.length() == 1 ? "" : ",").append('"').append(f.getKey()).append("\":\"")
                    .append(sha1(f.getValue())).append('"');
        }
        // The stub signs nothing: the archive holds only the folder's files and an unsigned
        // manifest.json, whereas a real .pkpass also carries a signature of the manifest.
        files.put("manifest.json", manifest.append('}').toString().getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                out.putNextEntry(new ZipEntry(f.getKey()));
                out.write(f.getValue());
                out.closeEntry();
            }
        }
        send(ex, 200, "application/vnd.apple.pkpass", zip.toByteArray());
    }

    /** Pass names listed in data/bundles/NAME.txt, one a line; null when there is no such bundle. */
    private List<String> bundle(String name) throws IOException {
        File f = new File(dataDir, "bundles/" + name + ".txt");
        if (!f.isFile()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                names.add(line.trim());
            }
        }
        return names;
    }

    private String installUrls(List<String> names, String base) throws IOException {
        StringBuilder out = new StringBuilder("[");
        for (String name : names) {
            String json = passJson(name, base);
            out.append(out.length() == 1 ? "" : ",").append("{\"url\":\"").append(base).append("/passes/").append(name)
                    .append("\",\"sn\":\"").append(jsonString(json, "serialNumber"))
                    .append("\",\"wsurl\":\"").append(jsonString(json, "webServiceURL"))
                    .append("\",\"typeid\":\"").append(jsonString(json, "passTypeIdentifier")).append("\"}");
        }
        return out.append(']').toString();
    }

    // --- market --------------------------------------------------------------------------------------------------

    /** data/market/entries.txt: one entry a line, fields split by '|': id|user|code|description|category|
     * subcategory|tricategory|passType|pass|lat|lng|address, and optionally |preview (a path on this server) */
    private List<Map<String, Object>> entries() throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir, "market/entries.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (f.length < 12 || line.startsWith("#")) {
                continue;
            }
            Map<String, Object> e = new LinkedHashMap<>();
            String[] keys = {"id", "user", "code", "description", "category", "subcategory", "tricategory", "passType",
                    "pass", "lat", "lng", "address", "preview"};
            for (int i = 0; i < keys.length; i++) {
                e.put(keys[i], i < f.length ? f[i] : "");
            }
            out.add(e);
        }
        return out;
    }

    private String categories(String parent) throws IOException {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> e : entries()) {
            String name = parent.isEmpty() ? (String) e.get("category")
                    : parent.equals(e.get("category")) ? (String) e.get("subcategory")
                    : parent.equals(e.get("subcategory")) ? (String) e.get("tricategory") : "";
            if (!name.isEmpty() && !names.contains(name)) {
                names.add(name);
            }
        }
        StringBuilder out = new StringBuilder("[");
        for (String name : names) {
            out.append(out.length() == 1 ? "" : ",").append("{\"catname\":\"").append(name).append("\"}");
        }
        return out.append(']').toString();
    }

    private String marketEntries(Map<String, String> q, String base) throws IOException {
        String text = q.getOrDefault("q", "").toLowerCase();
        String style = q.get("pt_style");
        int pageSize = Integer.parseInt(q.getOrDefault("page_size", "20"));
        StringBuilder out = new StringBuilder();
        int count = 0;
        long updatedAt = Long.parseLong(q.getOrDefault("updatedAt", "0"));
        for (Map<String, Object> e : updatedAt >= new File(dataDir, "market/entries.txt").lastModified()
                ? Collections.<Map<String, Object>>emptyList() : entries()) {
            if (!text.isEmpty() && !(e.get("user") + " " + e.get("description")).toLowerCase().contains(text)
                    || !matches(q.get("category"), e.get("category")) || !matches(q.get("subcategory"), e.get("subcategory"))
                    || !matches(q.get("tricategory"), e.get("tricategory"))
                    || style != null && !style.equals(e.get("passType"))) {
                continue;
            }
            if (q.containsKey("nearlat") && q.containsKey("nearlong")) {
                double km = distanceKm(Double.parseDouble(q.get("nearlat")), Double.parseDouble(q.get("nearlong")),
                        Double.parseDouble((String) e.get("lat")), Double.parseDouble((String) e.get("lng")));
                if (km < Double.parseDouble(q.getOrDefault("gtwithin", "0"))
                        || km > Double.parseDouble(q.getOrDefault("ltwithin", "100000"))) {
                    continue;
                }
            }
            if (++count > pageSize) {
                break;
            }
            String passUrl = base + "/passes/" + e.get("pass");
            out.append(out.length() == 0 ? "" : ",").append("{\"id\":").append(e.get("id"))
                    .append(",\"user\":[\"").append(e.get("user")).append("\"]")
                    .append(",\"list\":[\"").append(e.get("code")).append("\",\"").append(e.get("description"))
                    .append("\",\"").append(e.get("category")).append("\",\"").append(e.get("subcategory"))
                    .append("\",\"").append(e.get("tricategory")).append("\"]")
                    .append(",\"pt\":[\"\",\"\",\"").append(e.get("passType")).append("\"]")
                    .append(",\"pubpass\":[").append(e.get("id")).append(",\"").append(passUrl).append("\",\"")
                    .append(passUrl).append("\",\"").append(passUrl).append("\"")
                    .append(e.get("preview").toString().isEmpty() ? "" : ",\"" + base + e.get("preview") + "\"").append("]")
                    .append(",\"geo\":[").append(e.get("lat")).append(',').append(e.get("lng")).append(",\"")
                    .append(e.get("address")).append("\"]}");
        }
        return "{\"count\":" + Math.min(count, pageSize) + ",\"server_time\":\"" + System.currentTimeMillis()
                + "\",\"results\":[" + out + "]}";
    }

    private static boolean matches(String wanted, Object value) {
        return wanted == null || wanted.isEmpty() || wanted.equals(value);
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // --- helpers -------------------------------------------------------------------------------------------------

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    /** The string value of the first "key": "value" pair in a JSON text, or null. */
    static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** The number or string value of the first "key" in a JSON text, or null. */
    static String jsonValue(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"?(-?\\d+)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return out;
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (code == 304 || code == 204) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
