/*
 * Keeps the user's IPTV data in the "iptv" SharedPreferences file: custom lists, favorite channels
 * and the last played channel, each stored as a JSON string. Every read parses the stored JSON
 * again and every change rewrites the whole value. Channels are stored under short keys by toJson
 * and read back by fromJson. Favorites are matched by channel URL alone. PRESETS holds built-in
 * {name, url} pairs, and playing is an in-memory list of the loaded channels.
 */
package com.draneren.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Listas de IPTV: precargadas + personalizadas (se guardan en el celular). */
public class Store {

    /**
     * Each entry is {name, url}, the same shape that customLists returns.
     */
    public static final String[][] PRESETS = {
        {"🌍 Todos los canales del mundo", "https://iptv-org.github.io/iptv/index.m3u"},
    };

    private static SharedPreferences p(Context c) { return c.getSharedPreferences("iptv", Context.MODE_PRIVATE); }

    /** Listas agregadas por el cliente: {nombre, url}. */
    public static List<String[]> customLists(Context c) {
        List<String[]> out = new ArrayList<>();
        try {
            // A malformed entry ends the loop, so only the lists parsed before it are returned.
            JSONArray a = new JSONArray(p(c).getString("lists", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(new String[]{ o.getString("n"), o.getString("u") });
            }
        } catch (Exception ignore) {}
        return out;
    }

    public static void saveCustomLists(Context c, List<String[]> lists) {
        JSONArray a = new JSONArray();
        try {
            // Each array is {name, url}, and only its first two elements are stored.
            for (String[] l : lists) a.put(new JSONObject().put("n", l[0]).put("u", l[1]));
        } catch (Exception ignore) {}
        p(c).edit().putString("lists", a.toString()).apply();
    }

    /** Favoritos guardados en el celular. */
    public static List<Channel> favorites(Context c) {
        List<Channel> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(p(c).getString("favs", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(fromJson(a.getJSONObject(i)));
        } catch (Exception ignore) {}
        return out;
    }

    public static boolean isFavorite(Context c, Channel ch) {
        // Name and group do not matter: the same URL under another name counts as a favorite.
        for (Channel f : favorites(c)) if (f.url.equals(ch.url)) return true;
        return false;
    }

    /** Agrega o quita un canal de favoritos. Devuelve true si quedó agregado. */
    public static boolean toggleFavorite(Context c, Channel ch) {
        List<Channel> favs = favorites(c);
        boolean removed = false;
        // Walks backwards so removals don't shift indexes not yet visited, and removes every copy
        // with that URL; the channel is added only when none was found.
        for (int i = favs.size() - 1; i >= 0; i--) if (favs.get(i).url.equals(ch.url)) { favs.remove(i); removed = true; }
        if (!removed) favs.add(ch);
        JSONArray a = new JSONArray();
        for (Channel f : favs) a.put(toJson(f));
        p(c).edit().putString("favs", a.toString()).apply();
        return !removed;
    }

    public static void setLastPlayed(Context c, Channel ch) {
        p(c).edit().putString("last", toJson(ch).toString()).apply();
    }
    /**
     * Returns null when nothing was saved or the stored JSON cannot be parsed.
     */
    public static Channel lastPlayed(Context c) {
        try {
            String s = p(c).getString("last", null);
            return s == null ? null : fromJson(new JSONObject(s));
        } catch (Exception e) { return null; }
    }

    // Canales actualmente cargados.
    public static List<Channel> playing = new ArrayList<>();

    // --- conversión JSON con claves cortas ---
    private static JSONObject toJson(Channel ch) {
        JSONObject o = new JSONObject();
        try {
            o.put("n", ch.name).put("u", ch.url).put("g", ch.group).put("l", ch.logo);
            if (ch.userAgent != null) o.put("ua", ch.userAgent);
            if (ch.referrer != null) o.put("rf", ch.referrer);
        } catch (Exception ignore) {}
        return o;
    }
    private static Channel fromJson(JSONObject o) {
        Channel ch = new Channel();
        ch.name = o.optString("n"); ch.url = o.optString("u");
        ch.group = o.optString("g"); ch.logo = o.optString("l");
        // has keeps absent and present values apart, so a null userAgent or referrer stays null
        // after a save and load; a missing n, u, g or l becomes "" through optString.
        ch.userAgent = o.has("ua") ? o.optString("ua") : null;
        ch.referrer = o.has("rf") ? o.optString("rf") : null;
        return ch;
    }
}
