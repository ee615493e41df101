/*
 * Turns M3U playlist text into Channel objects and fetches that text from an asset, a web URL or a
 * local file. parse walks the lines with one pending channel. #EXTINF, #EXTVLCOPT and #EXTGRP
 * lines fill in its fields, and the next line not starting with '#' sets its URL and adds it to
 * the list. fetch saves each successful web or file read to a cache file named from the source's
 * hash. When a later fetch of that source fails, it returns that copy instead. readAll reads a
 * whole stream as UTF-8 text for both.
 */
package com.draneren.iptv;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parser M3U leniente: soporta #EXTINF (atributos tvg-logo, group-title...),
 *  #EXTVLCOPT (http-user-agent / http-referrer) y la línea de URL. */
public class M3U {

    /**
     * Captures key="value" pairs anywhere in the line; a value cannot hold a double quote.
     */
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z0-9_-]+)=\"([^\"]*)\"");

    public static List<Channel> parse(String text) {
        List<Channel> out = new ArrayList<>();
        try {
            BufferedReader br = new BufferedReader(new StringReader(text));
            String line; Channel cur = null;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // A channel still pending when the text ends has no URL and is dropped.
                if (line.isEmpty()) continue;
                if (line.startsWith("#EXTINF")) {
                    // A channel that only #EXTVLCOPT lines started (no name yet) is kept.
                    if (cur == null || !cur.name.isEmpty()) cur = new Channel();
                    Matcher m = ATTR.matcher(line);
                    while (m.find()) {
                        // Keys are lowercased, so TVG-LOGO and tvg-logo match alike, while values
                        // keep their case except the country code.
                        String k = m.group(1).toLowerCase(), v = m.group(2);
                        if (k.equals("tvg-logo")) cur.logo = v;
                        else if (k.equals("group-title")) cur.group = v;
                        else if (k.equals("tvg-country")) cur.country = v.toUpperCase();
                        else if (k.equals("tvg-id")) cur.tvgId = v;
                        else if (k.equals("http-user-agent") || k.equals("user-agent")) cur.userAgent = v;
                        else if (k.equals("http-referrer") || k.equals("referrer")) cur.referrer = v;
                    }
                    // Commas inside quoted attributes do not count: for #EXTINF:-1
                    // group-title="News, Intl",CNN the name is "CNN"; with no comma at all the
                    // name defaults to "Canal".
                    int comma = lastCommaOutsideQuotes(line);
                    cur.name = comma >= 0 ? line.substring(comma + 1).trim() : "Canal";
                } else if (line.startsWith("#EXTVLCOPT:")) {
                    if (cur == null) cur = new Channel();
                    String opt = line.substring("#EXTVLCOPT:".length());
                    if (opt.startsWith("http-user-agent="))
                        cur.userAgent = opt.substring("http-user-agent=".length());
                    else if (opt.startsWith("http-referrer="))
                        cur.referrer = opt.substring("http-referrer=".length());
                } else if (line.startsWith("#EXTGRP:")) {
                    // Eight is the length of "#EXTGRP:"; the group is only taken when #EXTINF gave
                    // none and a channel is pending.
                    if (cur != null && cur.group.isEmpty()) cur.group = line.substring(8).trim();
                } else if (!line.startsWith("#")) {
                    // línea de URL: cierra el canal pendiente
                    if (cur == null) { cur = new Channel(); cur.name = line; }
                    cur.url = line;
                    if (cur.name.isEmpty()) cur.name = line;
                    if (cur.group.isEmpty()) cur.group = "Sin categoría";
                    out.add(cur); cur = null;
                }
            }
        } catch (Exception ignored) { }
        return out;
    }

    private static int lastCommaOutsideQuotes(String s) {
        boolean inQuote = false; int last = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') inQuote = !inQuote;
            else if (c == ',' && !inQuote) last = i;
        }
        return last;
    }

    /** Descarga/carga una playlist: http(s), archivo local o asset:ruta.
     *  Guarda copia en caché para modo offline. */
    public static String fetch(Context ctx, String source) throws Exception {
        if (source.startsWith("asset:")) {
            // Asset reads skip the cache file, so a failure there propagates.
            return readAll(ctx.getAssets().open(source.substring(6)));
        }
        File cache = new File(ctx.getCacheDir(), "pl_" +
                Integer.toHexString(source.hashCode()) + ".m3u");
        try {
            String body;
            // The prefix check also covers https; anything else is read as a local file path.
            if (source.startsWith("http")) {
                HttpURLConnection c = (HttpURLConnection) new URL(source).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(30000);
                c.setInstanceFollowRedirects(true);
                c.setRequestProperty("User-Agent", "Oreicl/1.0 (Android)");
                int code = c.getResponseCode();
                // Followed by hand because the connection does not follow redirects between http
                // and https; the recursion reads and caches under the new location's name, not
                // this source's.
                if (code >= 300 && code < 400) {
                    String loc = c.getHeaderField("Location");
                    if (loc != null) return fetch(ctx, loc);
                }
                if (code != 200) throw new Exception("HTTP " + code);
                body = readAll(c.getInputStream());
            } else {
                body = readAll(new FileInputStream(source));
            }
            try (FileOutputStream fos = new FileOutputStream(cache)) { // caché para offline
                fos.write(body.getBytes("UTF-8"));
            }
            return body;
        } catch (Exception e) {
            // Any failure, including a non-200 status, falls back to the last saved copy when one
            // exists.
            if (cache.exists()) return readAll(new FileInputStream(cache)); // fallback offline
            throw e;
        }
    }

    static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[16384]; int n;
        // The stream is closed even when a read throws, and the bytes are decoded as UTF-8 only
        // after all are read.
        try { while ((n = in.read(b)) > 0) out.write(b, 0, n); }
        finally { in.close(); }
        return out.toString("UTF-8");
    }
}
