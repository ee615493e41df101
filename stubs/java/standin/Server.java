// Stand-in for the servers that the app reaches and that can't be had here, on 127.0.0.1:443 (TLS):
//  - identitytoolkit.googleapis.com (Firebase Auth): a plain stand-in that checks e-mail and password
//    and issues tokens; its administrator comes from stubs/standin.properties.
//  - firestore.googleapis.com (Firestore REST): documents in Firestore's REST shape, GET (document or
//    collection in pages), PATCH (masked merge or replace), DELETE and documents:commit (increment).
//  - any other host: the static files of stubs/www/<host>/ (the M3U list hosts and their media).
// The app keeps its URLs: its JVM resolves those names to 127.0.0.1 (-Djdk.net.hosts.file) and trusts
// this server's certificate (-Djavax.net.ssl.trustStore), as pom.xml sets for the tests and the start.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
    private final Properties settings;
    private final File www;
    /** e-mail → {localId, password}. */
    private final Map<String, String[]> users = new HashMap<>();
    /** idToken → e-mail. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Document path ("accounts/abc") → its fields; sorted, as Firestore lists by name. */
    private final TreeMap<String, JSONObject> docs = new TreeMap<>();

    public Server(Properties settings, File www) {
        this.settings = settings;
        this.www = www;
        // Accounts, tokens and documents live only in this process's memory, so each start has the
        // administrator from standin.properties as its one account and no documents, unlike the
        // lasting Firebase services.
        users.put(settings.getProperty("admin.email"),
                new String[]{UUID.randomUUID().toString().replace("-", ""), settings.getProperty("admin.password")});
    }

    /** Starts listening on 127.0.0.1:port with the key in keyStore. */
    public static HttpsServer start(File stubs, File keyStore, String password, int port) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(stubs, "standin.properties"))) { p.load(in); }
        Server s = new Server(p, new File(stubs, "www"));
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) { ks.load(in, password.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin"); t.setDaemon(true); return t; }));
        http.createContext("/", s::handle);
        http.start();
        return http;
    }

    /** Runs alone: java standin.Server STUBS_DIR KEYSTORE PASSWORD [PORT]. */
    public static void main(String[] a) throws Exception {
        start(new File(a[0]), new File(a[1]), a[2], a.length > 3 ? Integer.parseInt(a[3]) : 443);
    }

    private static class Fail extends Exception {
        final int code; final String status;
        Fail(int code, String status, String message) { super(message); this.code = code; this.status = status; }
    }

    private void handle(HttpExchange ex) {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method == null) method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            Map<String, List<String>> query = query(ex.getRequestURI().getRawQuery());
            byte[] raw = ex.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            JSONObject out;
            try {
                synchronized (this) {
                    if (host.equals("identitytoolkit.googleapis.com")) out = auth(path, query, body);
                    else if (host.equals("firestore.googleapis.com")) out = firestore(method, path, query, body, bearer(ex));
                    else { file(ex, host, path); return; }
                }
            } catch (Fail f) {
                out = new JSONObject().put("error", new JSONObject().put("code", f.code)
                        .put("message", f.getMessage()).put("status", f.status));
                send(ex, f.code, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            try { send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {}
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private static Map<String, List<String>> query(String q) throws Exception {
        Map<String, List<String>> m = new HashMap<>();
        if (q == null) return m;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
            m.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static String first(Map<String, List<String>> q, String k) {
        List<String> v = q.get(k);
        return v == null ? null : v.get(0);
    }

    private static String bearer(HttpExchange ex) {
        String a = ex.getRequestHeaders().getFirst("Authorization");
        return a != null && a.startsWith("Bearer ") ? a.substring(7) : null;
    }

    /* ---------------- Identity Toolkit ---------------- */

    private JSONObject auth(String path, Map<String, List<String>> q, JSONObject body) throws Exception {
        if (!settings.getProperty("apiKey").equals(first(q, "key")))
            throw new Fail(400, "INVALID_ARGUMENT", "API key not valid. Please pass a valid API key.");
        String op = path.substring(path.lastIndexOf(':') + 1);
        String email = body.optString("email").trim().toLowerCase(), pass = body.optString("password");
        switch (op) {
            case "signInWithPassword": {
                String[] u = users.get(email);
                if (u == null) throw new Fail(400, "INVALID_ARGUMENT", "EMAIL_NOT_FOUND");
                if (!u[1].equals(pass)) throw new Fail(400, "INVALID_ARGUMENT", "INVALID_PASSWORD");
                return issue(email);
            }
            case "signUp": {
                // An empty e-mail is refused here, whereas Identity Toolkit's signUp with no
                // e-mail creates an anonymous account.
                if (email.isEmpty()) throw new Fail(400, "INVALID_ARGUMENT", "MISSING_EMAIL");
                if (users.containsKey(email)) throw new Fail(400, "INVALID_ARGUMENT", "EMAIL_EXISTS");
                weak(pass);
                users.put(email, new String[]{UUID.randomUUID().toString().replace("-", ""), pass});
                return issue(email);
            }
            case "update": {
                String who = tokens.get(body.optString("idToken"));
                if (who == null || !users.containsKey(who)) throw new Fail(400, "INVALID_ARGUMENT", "INVALID_ID_TOKEN");
                if (body.has("password")) { weak(pass); users.get(who)[1] = pass; }
                // Unlike Identity Toolkit, a password change returns no new idToken and leaves the
                // user's old tokens valid.
                return new JSONObject().put("localId", users.get(who)[0]).put("email", who);
            }
            case "delete": {
                String who = tokens.get(body.optString("idToken"));
                if (who == null || !users.containsKey(who)) throw new Fail(400, "INVALID_ARGUMENT", "INVALID_ID_TOKEN");
                users.remove(who);
                tokens.values().removeIf(who::equals);
                return new JSONObject().put("kind", "identitytoolkit#DeleteAccountResponse");
            }
            default: throw new Fail(404, "NOT_FOUND", "Unknown method " + op);
        }
    }

    private static void weak(String pass) throws Fail {
        if (pass.length() < 6)
            throw new Fail(400, "INVALID_ARGUMENT", "WEAK_PASSWORD : Password should be at least 6 characters");
    }

    private JSONObject issue(String email) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        // Tokens never expire here despite expiresIn 3600, and the refreshToken is stored nowhere,
        // so this server cannot trade it for a new idToken.
        return new JSONObject().put("idToken", token).put("localId", users.get(email)[0]).put("email", email)
                .put("refreshToken", UUID.randomUUID().toString()).put("expiresIn", "3600").put("registered", true);
    }

    /* ---------------- Firestore ---------------- */

    private JSONObject firestore(String method, String path, Map<String, List<String>> q, JSONObject body, String token)
            throws Exception {
        String root = "/v1/projects/" + settings.getProperty("projectId") + "/databases/(default)/documents";
        if (!path.startsWith(root)) throw new Fail(404, "NOT_FOUND", "Unknown database " + path);
        // Any issued token may read and write every document, because no security rules are
        // applied, and a request with no token is always refused; Firestore decides both by its
        // rules.
        if (token == null || !tokens.containsKey(token))
            throw new Fail(403, "PERMISSION_DENIED", "Missing or insufficient permissions.");
        String prefix = root.substring(4) + "/";   // projects/…/documents/
        if (path.equals(root + ":commit") && method.equals("POST")) return commit(body, prefix);
        String doc = URLDecoder.decode(path.substring(root.length()), "UTF-8").replaceAll("^/+|/+$", "");
        boolean collection = doc.split("/").length % 2 == 1;
        switch (method) {
            case "GET":
                return collection ? list(doc, prefix, q) : shape(prefix, doc, found(doc));
            case "PATCH": {
                if (collection) throw new Fail(400, "INVALID_ARGUMENT", "A document path is needed");
                JSONObject fields = body.optJSONObject("fields");
                if (fields == null) fields = new JSONObject();
                // Mask entries match top-level field names only, so a dotted path such as a.b does
                // not reach a nested map field as it does in Firestore, and currentDocument
                // preconditions are ignored.
                List<String> mask = q.get("updateMask.fieldPaths");
                JSONObject cur = docs.get(doc);
                if (mask == null || cur == null) {
                    JSONObject next = new JSONObject();
                    for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
                        String k = it.next();
                        if (mask == null || mask.contains(k)) next.put(k, fields.get(k));
                    }
                    cur = next;
                } else {
                    for (String k : mask) { if (fields.has(k)) cur.put(k, fields.get(k)); else cur.remove(k); }
                }
                docs.put(doc, cur);
                return shape(prefix, doc, cur);
            }
            case "DELETE":
                docs.remove(doc);
                return new JSONObject();
            default: throw new Fail(400, "INVALID_ARGUMENT", "Unsupported method " + method);
        }
    }

    private JSONObject found(String doc) throws Fail {
        JSONObject f = docs.get(doc);
        if (f == null) throw new Fail(404, "NOT_FOUND", "Document \"" + doc + "\" not found.");
        return f;
    }

    private static JSONObject shape(String prefix, String doc, JSONObject fields) throws Exception {
        // The answer has no createTime or updateTime, which Firestore's documents carry.
        return new JSONObject().put("name", prefix + doc).put("fields", new JSONObject(fields.toString()));
    }

    /** The documents right under a collection, by name, in pages of pageSize from pageToken. */
    private JSONObject list(String coll, String prefix, Map<String, List<String>> q) throws Exception {
        // Documents come in path order, 300 to a page unless pageSize is given; orderBy, mask and
        // showMissing are ignored, and nextPageToken is the last path shown rather than an opaque
        // token.
        int size = first(q, "pageSize") == null ? 300 : Integer.parseInt(first(q, "pageSize"));
        String after = first(q, "pageToken");
        JSONArray page = new JSONArray();
        String last = null;
        boolean more = false;
        for (Map.Entry<String, JSONObject> e : docs.tailMap(after == null ? coll + "/" : after, after == null).entrySet()) {
            String k = e.getKey();
            if (!k.startsWith(coll + "/")) break;
            if (k.substring(coll.length() + 1).contains("/")) continue;
            if (page.length() == size) { more = true; break; }
            page.put(shape(prefix, k, e.getValue()));
            last = k;
        }
        JSONObject out = new JSONObject();
        if (page.length() > 0) out.put("documents", page);
        if (more) out.put("nextPageToken", last);
        return out;
    }

    /** documents:commit with field transforms: increment adds to an integer field. */
    private JSONObject commit(JSONObject body, String prefix) throws Exception {
        JSONArray writes = body.optJSONArray("writes"), results = new JSONArray();
        // Writes are applied one by one, so a write that fails leaves the earlier ones in place,
        // unlike Firestore's atomic commit; each entry in writeResults is empty, with no
        // updateTime or transformResults.
        for (int i = 0; writes != null && i < writes.length(); i++) {
            JSONObject tr = writes.getJSONObject(i).optJSONObject("transform");
            if (tr == null) throw new Fail(400, "INVALID_ARGUMENT", "Only transforms are supported");
            String name = tr.getString("document");
            if (!name.startsWith(prefix)) throw new Fail(400, "INVALID_ARGUMENT", "Bad document " + name);
            String doc = name.substring(prefix.length());
            JSONObject fields = docs.computeIfAbsent(doc, k -> new JSONObject());
            JSONArray fts = tr.getJSONArray("fieldTransforms");
            for (int j = 0; j < fts.length(); j++) {
                JSONObject ft = fts.getJSONObject(j);
                String field = ft.getString("fieldPath");
                JSONObject inc = ft.optJSONObject("increment");
                if (inc == null) throw new Fail(400, "INVALID_ARGUMENT", "Only increment is supported");
                JSONObject old = fields.optJSONObject(field);
                // Only integerValue is handled: a field that holds no integer counts as 0, and a
                // doubleValue increment, which Firestore accepts, makes getString throw and ends
                // as a 500.
                long base = old == null ? 0 : Long.parseLong(old.optString("integerValue", "0"));
                fields.put(field, new JSONObject().put("integerValue",
                        String.valueOf(base + Long.parseLong(inc.getString("integerValue")))));
            }
            results.put(new JSONObject());
        }
        return new JSONObject().put("writeResults", results);
    }

    /* ---------------- static hosts ---------------- */

    private void file(HttpExchange ex, String host, String path) throws Exception {
        File f = new File(new File(www, host), URLDecoder.decode(path, "UTF-8")).getCanonicalFile();
        if (!f.getPath().startsWith(new File(www, host).getCanonicalPath()) || !f.isFile()) {
            send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String n = f.getName();
        String type = n.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : n.endsWith(".m3u") ? "audio/x-mpegurl"
                : n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".mpd") ? "application/dash+xml" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }
}
