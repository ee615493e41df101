package com.draneren.iptv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Configuración remota (aviso, mantenimiento, versión) y banners promocionales. */
public class Remote {
    /**
     * Hold the last values read by loadConfig or set by an admin screen; saveConfig sends exactly
     * these fields, so a new field must be added to both methods.
     */
    public static String noticeText = "", latestNotes = "", latestName = "", latestUrl = "";
    public static long noticeId = 0, latestCode = 0;
    public static boolean maintenance = false;
    public static String maintenanceText = "";
    /**
     * Kept as a JSON array string; loadConfig turns a missing or empty value into "[]" so readers
     * can always parse it.
     */
    public static String lists = "[]";   // listas de canales compartidas

    public static List<Promo> promos = new ArrayList<>();

    // ===== Formato Firestore REST =====
    static JSONObject toValue(Object v) throws Exception {
        // Wraps one value in Firestore's typed form. A Boolean becomes booleanValue, an Integer or
        // Long becomes integerValue as a decimal string, and everything else, null included,
        // becomes stringValue, so a Double would be stored as text.
        JSONObject o = new JSONObject();
        if (v instanceof Boolean) o.put("booleanValue", v);
        else if (v instanceof Integer || v instanceof Long) o.put("integerValue", String.valueOf(v));
        else o.put("stringValue", v == null ? "" : v.toString());
        return o;
    }
    /**
     * Builds {"fields": {...}} with keys in the map's iteration order, which is why callers pass a
     * LinkedHashMap.
     */
    static JSONObject toDoc(Map<String, Object> fields) throws Exception {
        JSONObject f = new JSONObject();
        for (Map.Entry<String, Object> e : fields.entrySet()) f.put(e.getKey(), toValue(e.getValue()));
        return new JSONObject().put("fields", f);
    }
    /**
     * Readers for typed fields: a missing field gives "", 0 or the given default. n parses
     * integerValue with Long.parseLong, so a non-numeric value throws and ends the caller's parse.
     */
    static String s(JSONObject fields, String key) {
        JSONObject v = fields.optJSONObject(key);
        return v == null ? "" : v.optString("stringValue", "");
    }
    static long n(JSONObject fields, String key) {
        JSONObject v = fields.optJSONObject(key);
        return v == null ? 0 : Long.parseLong(v.optString("integerValue", "0"));
    }
    static boolean b(JSONObject fields, String key, boolean def) {
        JSONObject v = fields.optJSONObject(key);
        return v == null ? def : v.optBoolean("booleanValue", def);
    }

    /** Carga config/app. Silencioso si falla (no bloquea al usuario). */
    public static void loadConfig(String token) {
        // Fields are assigned one by one, so a failure partway leaves the earlier ones updated and
        // the later ones at their previous values.
        try {
            JSONObject doc = Api.http("GET", Api.docUrl("config/app"), token, null);
            JSONObject f = doc.optJSONObject("fields");
            // A reply without fields leaves every static untouched.
            if (f == null) return;
            noticeText = s(f, "noticeText");
            noticeId = n(f, "noticeId");
            maintenance = b(f, "maintenance", false);
            maintenanceText = s(f, "maintenanceText");
            latestCode = n(f, "latestCode");
            latestName = s(f, "latestName");
            latestUrl = s(f, "latestUrl");
            latestNotes = s(f, "latestNotes");
            String l = s(f, "lists");
            lists = l.isEmpty() ? "[]" : l;
        } catch (Exception e) { /* sin config o error: ignorar */ }
    }

    /** Igual que loadConfig pero conserva el valor actual de "lists" en memoria. */
    public static void loadConfigKeepLists(String token) {
        // Snapshots lists, reloads, then restores it, so only the other config fields follow the
        // server.
        String prev = lists;
        loadConfig(token);
        lists = prev;
    }

    /** Carga los banners promocionales desde promos/. Los ordena por "order". */
    public static List<Promo> loadPromos(String token, boolean onlyActive) {
        // Makes a single request for at most 50 documents; any failure there returns the promos
        // collected so far, still sorted.
        List<Promo> out = new ArrayList<>();
        try {
            JSONObject r = Api.http("GET", Api.docUrl("promos") + "?pageSize=50", token, null);
            JSONArray docs = r.optJSONArray("documents");
            for (int i = 0; docs != null && i < docs.length(); i++) {
                JSONObject d = docs.getJSONObject(i);
                JSONObject f = d.optJSONObject("fields");
                if (f == null) continue;
                Promo p = new Promo();
                String name = d.getString("name");
                // The document name is a full resource path and the id is its last segment, e.g.
                // ".../promos/p123" gives "p123".
                p.id = name.substring(name.lastIndexOf('/') + 1);
                p.title = s(f, "title");
                p.url = s(f, "url");
                p.image = s(f, "image");
                p.order = n(f, "order");
                p.clicks = n(f, "clicks");
                p.active = b(f, "active", true);
                // With onlyActive set, inactive promos are dropped before their image is decoded;
                // a missing active field counts as active.
                if (onlyActive && !p.active) continue;
                try {
                    // A bad Base64 string or an undecodable image leaves bmp null but still adds
                    // the promo, so callers must handle a null bitmap.
                    byte[] bytes = Base64.decode(p.image, Base64.DEFAULT);
                    p.bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (Exception ignore) {}
                out.add(p);
            }
        } catch (Exception e) { /* sin promos: lista vacía */ }
        // Collections.sort is stable, so promos with equal order keep the server's listing order.
        Collections.sort(out, (p1, p2) -> Long.compare(p1.order, p2.order));
        return out;
    }

    /** Admin: guarda la config. */
    public static void saveConfig(String token) throws Exception {
        // Sends every config field, lists included, so all statics must hold current values before
        // this call.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("noticeText", noticeText);
        m.put("noticeId", noticeId);
        m.put("maintenance", maintenance);
        m.put("maintenanceText", maintenanceText);
        m.put("latestCode", latestCode);
        m.put("latestName", latestName);
        m.put("latestUrl", latestUrl);
        m.put("latestNotes", latestNotes);
        m.put("lists", lists);
        Api.http("PATCH", Api.docUrl("config/app"), token, toDoc(m));
    }

    /** Admin: crea o actualiza un banner promocional (id vacío = nuevo). */
    public static void savePromo(String token, Promo p) throws Exception {
        // The new id is written into p itself, so after the call the caller's object points to the
        // created document.
        if (p.id.isEmpty()) p.id = "p" + System.currentTimeMillis();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("title", p.title);
        m.put("url", p.url);
        m.put("image", p.image);
        m.put("order", p.order);
        m.put("clicks", p.clicks);
        m.put("active", p.active);
        Api.http("PATCH", Api.docUrl("promos/" + p.id), token, toDoc(m));
    }

    public static void deletePromo(String token, String id) throws Exception {
        Api.http("DELETE", Api.docUrl("promos/" + id), token, null);
    }

    /** Registra un click (incremento atómico, una sola petición). Silencioso. */
    public static void click(String token, String id) {
        // Runs on its own thread and returns at once; errors are swallowed, so a lost click is
        // never reported.
        new Thread(() -> {
            try {
                // The commit body needs the full resource name rather than docUrl, and the
                // increment transform adds 1 on the server without reading clicks first.
                String doc = "projects/" + Api.projectId + "/databases/(default)/documents/promos/" + id;
                JSONObject tr = new JSONObject()
                        .put("document", doc)
                        .put("fieldTransforms", new JSONArray().put(new JSONObject()
                                .put("fieldPath", "clicks")
                                .put("increment", new JSONObject().put("integerValue", "1"))));
                JSONObject body = new JSONObject().put("writes", new JSONArray().put(new JSONObject().put("transform", tr)));
                Api.http("POST", "https://firestore.googleapis.com/v1/projects/" + Api.projectId
                        + "/databases/(default)/documents:commit", token, body);
            } catch (Exception ignore) {}
        }).start();
    }

    /** Comprime un Bitmap a JPEG y devuelve Base64. Intenta quedarse bajo ~450 KB. */
    public static String encode(Bitmap src) {
        int maxW = 1200;
        Bitmap bmp = src;
        // Scales wider images to 1200 px while keeping the aspect ratio, e.g. 2400×1600 becomes
        // 1200×800; integer division rounds the height down.
        if (bmp.getWidth() > maxW) {
            int h = bmp.getHeight() * maxW / bmp.getWidth();
            bmp = Bitmap.createScaledBitmap(bmp, maxW, h, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int q = 82;
        bmp.compress(Bitmap.CompressFormat.JPEG, q, out);
        // Lowers quality in steps of 10 while the output exceeds 450000 bytes: 82, 72, 62, 52, 42,
        // then 32, after which it stops even if the result is still too large.
        while (out.size() > 450000 && q > 40) {
            q -= 10;
            out.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, q, out);
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Lee un asset y lo devuelve en Base64. */
    public static String assetBase64(Context ctx, String name) throws Exception {
        InputStream in = ctx.getAssets().open(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384]; int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Versión de esta app instalada. */
    public static long appVersion(Context ctx) {
        try {
            PackageInfo i = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // getLongVersionCode exists from Android P (API 28), and older versions use the int
            // versionCode. Any lookup failure gives 0 here and "" in appVersionName.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? i.getLongVersionCode() : i.versionCode;
        } catch (Exception e) { return 0; }
    }
    public static String appVersionName(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    /**
     * A promo banner as stored under promos. image holds Base64 image text and bmp its decoded
     * bitmap, which only loadPromos fills and savePromo never writes.
     */
    public static class Promo {
        public String id = "", title = "", url = "", image = "";
        public long order = 0, clicks = 0;
        public boolean active = true;
        public Bitmap bmp;
    }
}
