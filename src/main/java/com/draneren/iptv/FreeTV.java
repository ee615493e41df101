package com.draneren.iptv;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Canales extra del catálogo Free-TV para mezclar en las listas de los proveedores.
 *  Las categorías por id salen de assets/freetv_cats.json. */
public class FreeTV {

    public static final String URL =
            "https://raw.githubusercontent.com/Free-TV/IPTV/master/playlist.m3u8";

    // Grupo del catálogo → país ISO.
    private static final String[][] GROUP_COUNTRY = {
        {"VOD Italy", "IT"}, {"Lebanon", "LB"},
    };

    // Grupo del catálogo → categoría.
    private static final String[][] GROUP_CAT = {
        {"News", "news"},       {"VOD Movies", "movies"}, {"VOD Italy", "movies"},
        {"Business", "business"}, {"Weather", "weather"}, {"Documentaries",
        "documentary"},         {"Music", "music"},
    };

    // Palabras clave del NOMBRE → categoría, cuando no hay otra.
    private static final String[][] KEYWORDS = {
        {"sport", "sports"}, {"deporte", "sports"}, {"futbol", "sports"},
        {"calcio", "sports"}, {"golf", "sports"},
        {"news", "news"}, {"noticias", "news"}, {"notizie", "news"}, {"24h", "news"},
        {"cartoon", "animation"}, {"anime", "animation"}, {"toon", "animation"},
        {"kids", "kids"}, {"junior", "kids"}, {"infantil", "kids"}, {"baby", "kids"},
        {"movie", "movies"}, {"cine", "movies"}, {"film", "movies"},
        {"music", "music"}, {"musica", "music"},
        {"docu", "documentary"}, {"cook", "cooking"}, {"travel", "travel"},
        {"weather", "weather"},
    };

    /**
     * Shared across the process. all() is synchronized so the catalog is fetched once.
     */
    private static List<Channel> cached;
    private static Map<String, List<String>> idCats;

    /** Carga el catálogo (red la primera vez, caché después). Sin YouTube ni Twitch. */
    public static synchronized List<Channel> all(Context ctx) {
        // Whatever was read is kept for the rest of the process, even an empty list after a failed
        // fetch.
        if (cached != null) return cached;
        // categories() reads idCats. Before this runs it only has the groups and keywords.
        loadMap(ctx);
        List<Channel> out = new ArrayList<>();
        try {
            for (Channel c : M3U.parse(M3U.fetch(ctx, URL))) {
                String u = c.url.toLowerCase(Locale.ROOT);
                if (u.contains("youtube.com") || u.contains("youtu.be")
                        || u.contains("twitch.tv")) continue;
                // Quita del nombre las letras en círculo (Ⓢ Ⓣ Ⓖ …).
                c.name = c.name.replaceAll("[\u24C8\u24C9\u24D6\u24BC\u24CE\u24E8]", "").trim();
                // País por grupo si falta; la categoría se calcula bajo demanda (categories()).
                if (c.country.isEmpty())
                    for (String[] g : GROUP_COUNTRY)
                        if (c.group.startsWith(g[0])) c.country = g[1];
                out.add(c);
            }
        } catch (Exception ignored) { /* error: se queda con lo leído hasta entonces */ }
        cached = out;
        return out;
    }

    /** ¿El canal del catálogo es del país (ISO) pedido? */
    public static boolean inCountry(Channel c, String iso) {
        // country may hold several codes separated by ";" or ",". For example "IT;SM" matches
        // "it".
        for (String t : c.country.split("[;,]"))
            if (t.trim().equalsIgnoreCase(iso)) return true;
        return false;
    }

    /** Categorías del canal: por id (freetv_cats.json) y por grupo; si no hay ninguna,
     *  por palabras clave del nombre; si tampoco: "undefined". */
    public static List<String> categories(Channel c) {
        List<String> cats = new ArrayList<>();
        // Only the part before "@" is looked up. For example "Foo.it@SD" gives "Foo.it".
        String id = c.tvgId.split("@")[0];
        if (idCats != null && idCats.containsKey(id)) cats.addAll(idCats.get(id));
        for (String[] g : GROUP_CAT)
            if (c.group.startsWith(g[0]) && !cats.contains(g[1])) cats.add(g[1]);
        // Substring match, so "cine" also catches "cinema". Every matching keyword adds its
        // category once.
        if (cats.isEmpty()) { // se adivina por el nombre
            String n = c.name.toLowerCase(Locale.ROOT);
            for (String[] k : KEYWORDS)
                if (n.contains(k[0]) && !cats.contains(k[1])) cats.add(k[1]);
        }
        // Never empty. translateGroup maps "undefined" to the unclassified label.
        if (cats.isEmpty()) cats.add("undefined");
        return cats;
    }

    private static void loadMap(Context ctx) {
        // The empty map is stored before parsing, so a missing or bad asset leaves it empty and is
        // never retried.
        if (idCats != null) return;
        idCats = new HashMap<>();
        try {
            org.json.JSONObject o = new org.json.JSONObject(M3U.readAll(ctx.getAssets().open("freetv_cats.json")));
            org.json.JSONArray names = o.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                String id = names.getString(i);
                org.json.JSONArray a = o.getJSONArray(id);
                List<String> cats = new ArrayList<>();
                for (int j = 0; j < a.length(); j++) cats.add(a.getString(j));
                idCats.put(id, cats);
            }
        } catch (Exception ignored) { }
    }

    /** Añade in-place a la lista, sin repetir URL, los canales del catálogo del país pedido,
     *  los de la categoría pedida, o todos si all. */
    public static void merge(Context ctx, List<Channel> list, String country, String cat, boolean all) {
        // Tracks provider URLs and also URLs added in this loop, so duplicates inside the catalog
        // are skipped as well.
        java.util.HashSet<String> urls = new java.util.HashSet<>();
        for (Channel c : list) urls.add(c.url);
        for (Channel c : all(ctx)) {
            if (urls.contains(c.url)) continue;
            boolean ok = (country != null && inCountry(c, country)) || all;
            if (cat != null && categories(c).contains(cat)) ok = true;
            if (!ok) continue;
            // A copy, so group, langs and numbering changes made later do not touch the cached
            // catalog channel.
            Channel copy = new Channel();
            copy.name = c.name; copy.url = c.url; copy.logo = c.logo;
            copy.userAgent = c.userAgent; copy.referrer = c.referrer;
            copy.country = c.country; copy.tvgId = c.tvgId;
            // Either the requested category, or all categories joined by ";", for example
            // "news;business". translateGroup splits that string again.
            copy.group = (cat != null) ? cat : android.text.TextUtils.join(";", categories(c));
            urls.add(c.url);
            list.add(copy);
        }
    }
}
