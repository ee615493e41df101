/*
 * Reads the service settings once, then talks to the Auth and Firestore REST endpoints over plain
 * HttpURLConnection and maps account documents to and from Account objects. load fills the static
 * apiKey, projectId and adminEmail fields that every URL builder reads, so it must run before any
 * other call. Every request goes through http, which returns parsed JSON or throws ApiException
 * carrying the server's reason text, and friendly turns such exceptions into user-facing messages.
 * Firestore's typed-value wrappers are built and read only inside Account.
 */
package com.draneren.iptv;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Panel administrador: toda la logica vive en Firebase.
 *  Auth = Identity Toolkit Auth REST. Datos = Firestore REST. Sin Google libs. */
public class Api {

    /**
     * Appended to bare usernames so they can sign in as Auth emails; toUser removes it again.
     */
    public static final String USER_DOMAIN = "@accounts.example";
    /**
     * Empty until load succeeds; while apiKey or projectId is empty, isConfigured stays false.
     */
    public static String apiKey = "", projectId = "", adminEmail = "";

    /**
     * Its message equals reason, which is the text friendly searches for error codes.
     */
    public static class ApiException extends Exception {
        public final int code; public final String reason;
        ApiException(int c, String r) { super(r); code = c; reason = r; }
    }

    /**
     * On any failure reading or parsing the asset, the fields keep their previous values and the
     * result comes from isConfigured alone.
     */
    public static boolean load(Context ctx) {
        try {
            org.json.JSONObject j = new org.json.JSONObject(M3U.readAll(ctx.getAssets().open("firebase.json")));
            apiKey = j.optString("apiKey").trim();
            projectId = j.optString("projectId").trim();
            adminEmail = j.optString("admin").trim().toLowerCase();
        } catch (Exception e) { /* sin firebase.json -> queda sin configurar */ }
        return isConfigured();
    }
    public static boolean isConfigured() {
        // Also rejects an apiKey that still begins with that literal prefix.
        return !apiKey.isEmpty() && !projectId.isEmpty() && !apiKey.startsWith("PEGA");
    }
    public static String toEmail(String u) { u = u.trim().toLowerCase(); return u.contains("@") ? u : u + USER_DOMAIN; }
    /**
     * The suffix match is case-sensitive, and emails on any other domain come back unchanged.
     */
    public static String toUser(String e) { return e.endsWith(USER_DOMAIN) ? e.substring(0, e.length() - USER_DOMAIN.length()) : e; }

    /* ---------------- HTTP ---------------- */
    static org.json.JSONObject http(String method, String url, String bearer, org.json.JSONObject body) throws Exception {
        // Adds a bearer token only when one is given; the Auth calls pass null and put the key in
        // the query instead.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // HttpURLConnection rejects PATCH as a method name, so it goes out as POST with the
        // override header.
        if (method.equals("PATCH")) { c.setRequestMethod("POST"); c.setRequestProperty("X-HTTP-Method-Override", "PATCH"); }
        else c.setRequestMethod(method);
        // Timeouts are in milliseconds: 15 s to connect, 20 s to read.
        c.setConnectTimeout(15000); c.setReadTimeout(20000);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
        // A body is written only when one is given; GET and DELETE pass null.
        if (body != null) { c.setDoOutput(true); try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes("UTF-8")); } }
        int code = c.getResponseCode();
        // For status 400 and above the error stream is read, and it may be null, which leaves an
        // empty response.
        InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String resp = is == null ? "" : M3U.readAll(is);
        if (code >= 400) {
            String reason = "HTTP " + code;
            try {
                // Reason falls back from error.message to error.status to "HTTP <code>"; a body
                // that isn't JSON keeps "HTTP <code>".
                org.json.JSONObject err = new org.json.JSONObject(resp).getJSONObject("error");
                reason = err.optString("message", err.optString("status", reason));
            } catch (Exception ignored) { }
            throw new ApiException(code, reason);
        }
        // An empty body, as a DELETE returns, gives an empty object, so callers never receive
        // null.
        return resp.trim().isEmpty() ? new org.json.JSONObject() : new org.json.JSONObject(resp);
    }

    /* ---------------- AUTH ---------------- */
    public static org.json.JSONObject signIn(String email, String pass) throws Exception {
        // The response JSON, including the idToken and localId, is handed back unchanged to the
        // caller.
        return http("POST", "https://identitytoolkit.googleapis.com/v1/accounts:signInWithPassword?key=" + apiKey, null,
                new org.json.JSONObject().put("email", email).put("password", pass).put("returnSecureToken", true));
    }
    /** Crea usuario en Auth sin afectar la sesion del admin (independiente). */
    public static org.json.JSONObject signUp(String email, String pass) throws Exception {
        return http("POST", "https://identitytoolkit.googleapis.com/v1/accounts:signUp?key=" + apiKey, null,
                new org.json.JSONObject().put("email", email).put("password", pass).put("returnSecureToken", true));
    }
    /**
     * The idToken decides whose password changes; the response is discarded.
     */
    public static void changePassword(String idToken, String newPass) throws Exception {
        http("POST", "https://identitytoolkit.googleapis.com/v1/accounts:update?key=" + apiKey, null,
                new org.json.JSONObject().put("idToken", idToken).put("password", newPass).put("returnSecureToken", false));
    }
    /**
     * Deletes the Auth user that the idToken belongs to, not a Firestore document.
     */
    public static void deleteAuthUser(String idToken) throws Exception {
        http("POST", "https://identitytoolkit.googleapis.com/v1/accounts:delete?key=" + apiKey, null,
                new org.json.JSONObject().put("idToken", idToken));
    }
    /**
     * Checks run in order, and the lowercase "permission" test catches any message containing that
     * word; the IOException test comes after the code checks, and anything unmatched returns the
     * raw message, possibly empty.
     */
    public static String friendly(Exception e) {
        String m = e.getMessage() == null ? "" : e.getMessage();
        if (m.contains("INVALID_LOGIN_CREDENTIALS") || m.contains("INVALID_PASSWORD") || m.contains("EMAIL_NOT_FOUND")) return "Usuario o contraseña incorrectos";
        if (m.contains("USER_DISABLED")) return "Cuenta desactivada";
        if (m.contains("EMAIL_EXISTS")) return "Ese usuario ya existe";
        if (m.contains("WEAK_PASSWORD")) return "La contraseña debe tener al menos 6 caracteres";
        if (m.contains("TOO_MANY_ATTEMPTS")) return "Demasiados intentos. Espera unos minutos";
        if (m.contains("OPERATION_NOT_ALLOWED")) return "Activa 'Correo/contraseña' en Firebase → Authentication";
        if (m.contains("PERMISSION_DENIED") || m.contains("permission")) return "Permiso denegado: revisa las reglas de Firestore";
        if (e instanceof java.io.IOException) return "Sin conexión a internet";
        return m;
    }

    /* ---------------- FIRESTORE ---------------- */
    static String docUrl(String path) {
        // path is relative to the default database's document root, such as "accounts/abc".
        return "https://firestore.googleapis.com/v1/projects/" + projectId + "/databases/(default)/documents/" + path;
    }
    public static Account getAccount(String idToken, String uid) throws Exception {
        return Account.fromDoc(http("GET", docUrl("accounts/" + uid), idToken, null));
    }
    public static java.util.List<Account> listAccounts(String idToken) throws Exception {
        java.util.List<Account> out = new java.util.ArrayList<>();
        String pageToken = null;
        do {
            // Requests up to 300 documents per page and repeats with the returned token until no
            // token is left.
            String url = docUrl("accounts") + "?pageSize=300" + (pageToken != null ? "&pageToken=" + pageToken : "");
            org.json.JSONObject r = http("GET", url, idToken, null);
            org.json.JSONArray docs = r.optJSONArray("documents");
            for (int i = 0; docs != null && i < docs.length(); i++) out.add(Account.fromDoc(docs.getJSONObject(i)));
            // A missing or empty nextPageToken ends the loop.
            pageToken = r.optString("nextPageToken", null);
            if (pageToken != null && pageToken.isEmpty()) pageToken = null;
        } while (pageToken != null);
        return out;
    }
    /** Guarda campos indicando updateMask (merge parcial). */
    public static void saveAccount(String idToken, Account a, String... maskFields) throws Exception {
        StringBuilder url = new StringBuilder(docUrl("accounts/" + a.uid));
        for (int i = 0; i < maskFields.length; i++)
            url.append(i == 0 ? "?" : "&").append("updateMask.fieldPaths=").append(maskFields[i]);
        // The body always carries every field, but with a mask only the listed ones are applied.
        http("PATCH", url.toString(), idToken, a.toDoc());
    }
    public static void deleteAccount(String idToken, String uid) throws Exception {
        // Removes only the Firestore document; the Auth user stays until deleteAuthUser is called.
        http("DELETE", docUrl("accounts/" + uid), idToken, null);
    }

    /* ---------------- MODELO ---------------- */
    /** Documento accounts/{uid}: datos de la cuenta IPTV + dispositivos vinculados. */
    public static class Account {
        /**
         * Defaults are what fromDoc leaves for fields absent from the document.
         */
        public String uid = "", user = "", pass = "", note = "";
        /**
         * expires is compared with System.currentTimeMillis in expired, so it holds epoch
         * milliseconds.
         */
        public long expires, created;
        public int maxDevices = 1;
        public boolean blocked;
        // deviceId -> [nombre, lastEpochMillis, log]
        public LinkedHashMap<String, Object[]> devices = new LinkedHashMap<>();

        /**
         * Throws if the document has no name or a device entry is not a mapValue.
         */
        static Account fromDoc(org.json.JSONObject d) throws Exception {
            Account a = new Account();
            String name = d.getString("name");
            // Example: a name ending ".../documents/accounts/abc" yields uid "abc".
            a.uid = name.substring(name.lastIndexOf('/') + 1);
            // A document without fields yields an Account holding only defaults.
            org.json.JSONObject f = d.optJSONObject("fields"); if (f == null) f = new org.json.JSONObject();
            a.user = str(f, "user"); a.pass = str(f, "pass"); a.note = str(f, "note");
            a.expires = num(f, "expires"); a.created = num(f, "created");
            // A missing or zero maxDevices becomes 1.
            a.maxDevices = (int) Math.max(1, num(f, "maxDevices"));
            a.blocked = f.has("blocked") && f.getJSONObject("blocked").optBoolean("booleanValue");
            org.json.JSONObject dev = f.optJSONObject("devices");
            if (dev != null && dev.optJSONObject("mapValue") != null) {
                org.json.JSONObject df = dev.getJSONObject("mapValue").optJSONObject("fields");
                if (df != null) for (Iterator<String> it = df.keys(); it.hasNext(); ) {
                    String id = it.next();
                    org.json.JSONObject m = df.getJSONObject(id).getJSONObject("mapValue").optJSONObject("fields");
                    if (m == null) m = new org.json.JSONObject();
                    a.devices.put(id, new Object[]{str(m, "name"), num(m, "last"), str(m, "log")});
                }
            }
            return a;
        }

        org.json.JSONObject toDoc() throws Exception {
            org.json.JSONObject f = new org.json.JSONObject();
            f.put("user", sv(user)).put("pass", sv(pass)).put("note", sv(note));
            // Integers go out as decimal strings inside integerValue, the form num parses back.
            f.put("expires", iv(expires)).put("created", iv(created)).put("maxDevices", iv(maxDevices));
            f.put("blocked", new org.json.JSONObject().put("booleanValue", blocked));
            org.json.JSONObject dev = new org.json.JSONObject();
            for (Map.Entry<String, Object[]> e : devices.entrySet()) {
                Object[] v = e.getValue();
                org.json.JSONObject m = new org.json.JSONObject()
                        .put("name", sv((String) v[0])).put("last", iv((long) v[1]))
                        .put("log", sv(v.length > 2 && v[2] != null ? (String) v[2] : ""));
                dev.put(e.getKey(), new org.json.JSONObject().put("mapValue", new org.json.JSONObject().put("fields", m)));
            }
            f.put("devices", new org.json.JSONObject().put("mapValue", new org.json.JSONObject().put("fields", dev)));
            return new org.json.JSONObject().put("fields", f);
        }

        /**
         * A missing expires reads as 0, so such an account counts as expired.
         */
        public boolean expired() { return expires < System.currentTimeMillis(); }
        private static String str(org.json.JSONObject f, String k) { org.json.JSONObject v = f.optJSONObject(k); return v != null ? v.optString("stringValue", "") : ""; }
        private static long num(org.json.JSONObject f, String k) {
            org.json.JSONObject v = f.optJSONObject(k); if (v == null) return 0;
            // integerValue arrives as a string; a doubleValue such as 3.9 is truncated to 3.
            if (v.has("integerValue")) return Long.parseLong(v.optString("integerValue", "0"));
            if (v.has("doubleValue")) return (long) v.optDouble("doubleValue");
            return 0;
        }
        private static org.json.JSONObject sv(String s) throws Exception { return new org.json.JSONObject().put("stringValue", s == null ? "" : s); }
        private static org.json.JSONObject iv(long v) throws Exception { return new org.json.JSONObject().put("integerValue", String.valueOf(v)); }
    }
}
