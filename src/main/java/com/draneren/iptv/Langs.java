package com.draneren.iptv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Detects the language(s) of a channel/sound and names them in COMMON language. */
public class Langs {
    // tvg-id (or its part before '@') → ISO-2 language code, read from languages.json.
    private static Map<String, String> ch;
    private static Map<String, String[]> names;   // key → [ISO code, fallback name]
    private static java.util.Locale currentLocale() { return I18n.locale(); }

    /**
     * Loads once per process. ch is set before parsing, so a missing or broken file leaves both
     * maps empty and is not retried.
     */
    public static synchronized void init(android.content.Context ctx) {
        if (ch != null) return;
        ch = new HashMap<>(); names = new HashMap<>();
        try {
            JSONObject j = new JSONObject(M3U.readAll(ctx.getAssets().open("languages.json")));
            JSONObject langs = j.getJSONObject("langs");
            JSONArray ka = langs.names();
            for (int i = 0; ka != null && i < ka.length(); i++) {
                String k = ka.getString(i); JSONArray v = langs.getJSONArray(k);
                names.put(k, new String[]{v.getString(0), v.getString(1)});
            }
            JSONObject cc = j.getJSONObject("ch");
            JSONArray ca = cc.names();
            for (int i = 0; ca != null && i < ca.length(); i++) {
                String c = ca.getString(i); ch.put(c, cc.getString(c));
            }
        } catch (Exception e) { /* table missing or broken: languages stay unknown */ }
    }

    /** ISO-2 language of the channel (from tvg-id) → e.g. "it". "" if no table/unknown. */
    public static String of(Channel c) {
        if (ch == null || c.tvgId == null || c.tvgId.isEmpty()) return "";
        // An exact tvg-id match wins over the part before '@'.
        String lang = ch.get(c.tvgId);
        if (lang == null) lang = ch.get(c.tvgId.split("@")[0]);   // “IT@São Paulo” → “IT”
        return lang != null ? lang : "";
    }

    /** Common name of a language code ("es"→"Spanish") in the current language. Falls back
     *  to the table's name, or the code itself. Empty input gives "Idioma desconocido". */
    public static String name(String iso2) {
        if (iso2 == null || iso2.isEmpty())
            return I18n.t("Idioma desconocido");
        String[] e = names != null ? names.get(iso2) : null;
        // The table's ISO code wins. Without an entry, only a two-letter input is tried as a
        // locale code, so a longer unknown key comes back as is.
        String code = (e != null && !e[0].isEmpty()) ? e[0] : (iso2.length() == 2 ? iso2 : null);
        if (code != null) {
            java.util.Locale l = new java.util.Locale(code);
            String common = l.getDisplayLanguage(currentLocale());   // “espagnol”, “español”, “Spanish”
            // Locale echoes the code back when it cannot name the language, and that counts as
            // unresolved.
            if (common != null && !common.isEmpty() && !common.equalsIgnoreCase(code))
                return common.substring(0, 1).toUpperCase(currentLocale()) + common.substring(1);
            return e != null ? e[1] : code;     // name from the table
        }
        return e != null ? e[1] : iso2;   // unresolved code: table name or the code itself
    }

    /**
     * Common name of a language tag from the VIDEO (“es”, “es-CL”, “pt-BR”) in the
     * CURRENT language: “espanhol”, “Español”, “Italian”… Uses the system’s own
     * java.util.Locale, no extra dependencies; name() is the fallback for
     * unrecognized tags.
     */
    public static String trackName(String tag) {
        // "und" is the tag for an undetermined language.
        if (tag == null || tag.isEmpty() || tag.equals("und"))
            return I18n.t("Idioma no indicado");
        String code = tag.split("[-_]")[0];   // drop country: “es-CL” → “es”
        java.util.Locale l = new java.util.Locale(code);
        // CURRENT language first: "espanhol"/"Español" depending on the app
        String common = l.getDisplayLanguage(currentLocale());
        if (common != null && !common.isEmpty() && !common.equalsIgnoreCase(code))
            return common.substring(0, 1).toUpperCase(currentLocale()) + common.substring(1);
        // Tags the platform cannot name go through the table lookup.
        return name(code);
    }

    /** Splits “es,en” → [“es”,”en”]. */
    public static List<String> split(String s) {
        List<String> l = new ArrayList<>();
        // Blank and space-only parts are dropped: "es, ,en " gives ["es","en"].
        for (String p : s.split(",")) if (!p.trim().isEmpty()) l.add(p.trim());
        return l;
    }
}
