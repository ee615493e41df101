/*
 * Shows channel logos in image views, with drawn placeholders that stand in while a logo loads or
 * when there is none. load checks the shared LRU cache and the set of failed URLs first. Otherwise
 * it downloads and shrinks the image on a four-thread pool, then posts the result to the main
 * thread. There it is cached and painted only if the view's tag still names that URL. avatar and
 * tile pick a gradient pair from PALETTE by hash or seed, so the same input always gets the same
 * colours. tile tints and pads the image view, and resetImg undoes this before the view is reused.
 */
package com.draneren.iptv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Carga logos de canal con caché LRU + placeholders (iniciales con color
 *  hasheado por nombre o emoji). */
public class Logos {

    /**
     * Each entry is sized by its bitmap's byte count, so the 12 MiB limit counts decoded pixel
     * memory rather than entries; least recently used logos are evicted first.
     */
    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>(12 * 1024 * 1024) {   // ~12 MiB
                @Override protected int sizeOf(String k, Bitmap b) { return b.getByteCount(); }
            };
    /**
     * Holds URLs whose download or decode gave no bitmap; load returns early for them, and nothing
     * removes entries, so a broken logo is not retried while the process lives.
     */
    private static final Set<String> failed = new HashSet<>();
    /**
     * Four workers cap how many logos download at once; further requests wait in the pool's queue.
     */
    private static final ExecutorService pool = Executors.newFixedThreadPool(4);
    private static final Handler main = new Handler(Looper.getMainLooper());

    /** Pares de color {inicio, fin} en ARGB. */
    private static final int[][] PALETTE = {
        {0xFF6A5CFF, 0xFF22E4FF}, {0xFFFF3FB4, 0xFF6A5CFF}, {0xFF00C2A8, 0xFF2E9BFF},
        {0xFFFF8A00, 0xFFFF3F6C}, {0xFF2E9BFF, 0xFF7B5CFF}, {0xFF14B86E, 0xFF0AA4C8},
        {0xFFB15CFF, 0xFFFF5C8A}, {0xFF3D5AFE, 0xFF00B8D4}
    };

    /** Carga la URL en el ImageView, mostrando placeholder mientras tanto. */
    public static void load(final ImageView iv, final View placeholder, String url) {
        // The tag records which URL this view now expects; a later load or tile call overwrites
        // it, so the callback of an older request sees a mismatch and skips painting.
        iv.setTag(url);
        // Clears tint and padding a previous tile call may have left on a recycled view.
        resetImg(iv);
        iv.setImageDrawable(null);
        placeholder.setVisibility(View.VISIBLE);
        if (url == null || url.isEmpty() || failed.contains(url)) return; // queda el placeholder

        Bitmap hit = cache.get(url);
        if (hit != null) {
            iv.setImageBitmap(hit);
            placeholder.setVisibility(View.INVISIBLE);
            return;
        }
        pool.execute(() -> {
            Bitmap bmp = null;
            try {
                // A host that stalls past 8 s to connect or 10 s between reads ends in the catch,
                // and the URL is then marked failed.
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(10000);
                c.setInstanceFollowRedirects(true);
                try (InputStream in = c.getInputStream()) {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inPreferredConfig = Bitmap.Config.RGB_565; // ahorra RAM
                    bmp = BitmapFactory.decodeStream(in, null, o);
                } finally { c.disconnect(); }
                if (bmp != null) {   // escala razonable
                    // Caps the longer side at 128 px without upscaling: a 512×256 logo gives s =
                    // 0.25 and becomes 128×64, while a 100×40 logo keeps s = 1 and is left as is;
                    // Math.max(1, …) keeps a very thin image from reaching zero width or height.
                    float s = Math.min(1f, 128f / Math.max(bmp.getWidth(), bmp.getHeight()));
                    if (s < 1f) {
                        bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, (int)(bmp.getWidth()*s)),
                                Math.max(1, (int)(bmp.getHeight()*s)), true);
                    }
                }
            } catch (Throwable t) { bmp = null; }
            final Bitmap fbmp = bmp;
            // The failed set and the cache are updated from the main-thread handler, not from the
            // worker.
            main.post(() -> {
                if (fbmp == null) { failed.add(url); return; } // queda el placeholder
                // Cached even if the view has since moved to another URL, so the next load of this
                // URL is a cache hit.
                cache.put(url, fbmp);
                // Solo pinta si este ImageView sigue siendo el de esta URL (no se recicló).
                if (url.equals(iv.getTag())) {
                    iv.setImageBitmap(fbmp);
                    placeholder.setVisibility(View.INVISIBLE);
                }
            });
        });
    }

    /** Iniciales: 'ESPN 1' -> E1, 'Canal 13' -> C13, 'HBO' -> HB. */
    public static String initials(String name) {
        // Symbols become spaces before splitting into words; a name with no letters or digits
        // gives "TV".
        String n = Numbering.norm(name == null ? "" : name)
                   .replaceAll("[^\\p{L}\\p{N} ]", " ").trim();
        if (n.isEmpty()) return "TV";
        String[] p = n.split("\\s+");
        StringBuilder sb = new StringBuilder();
        sb.append(Character.toUpperCase(p[0].charAt(0)));
        // A first word of at most three characters that contains a digit is used whole, e.g. "e4"
        // gives "E4"; a longer one such as "espn2" goes on to the letter rules.
        if (p[0].matches(".*\\d.*") && p[0].length() <= 3) return p[0].toUpperCase(Locale.ROOT);
        // Stops once two characters are collected. A numeric word adds at most its first two
        // digits and ends the loop: "canal 13" gives C13, "canal 123" gives C12.
        for (int i = 1; i < p.length && sb.length() < 2; i++) {
            if (p[i].matches("\\d+")) { sb.append(p[i], 0, Math.min(2, p[i].length())); break; }
            // A lowercase "tv" is skipped unless it is the last word: "canal tv sur" gives CS, but
            // "canal tv" gives CT.
            if ("tv".equals(p[i]) && i + 1 < p.length) continue;
            sb.append(Character.toUpperCase(p[i].charAt(0)));
        }
        // A single-word name takes its second character too, so "hbo" gives HB.
        if (sb.length() == 1 && p[0].length() > 1) sb.append(Character.toUpperCase(p[0].charAt(1)));
        return sb.toString();
    }

    /** Placeholder de iniciales con color estable por nombre. */
    public static void avatar(TextView tv, String name) {
        int[] p = PALETTE[Math.abs((name == null ? "" : name).hashCode()) % PALETTE.length];
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, p);
        // The 14 dp corner radius is converted to pixels with the screen density.
        g.setCornerRadius(14 * tv.getResources().getDisplayMetrics().density);
        tv.setBackground(g);
        tv.setText(initials(name));
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(17f);
        tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
    }

    /** Placeholder de emoji sin fondo. */
    public static void emoji(TextView tv, String glyph) {
        // Drops any gradient left by avatar, neutral or tile, so the glyph shows on a bare
        // background.
        tv.setBackground(null);
        tv.setText(glyph);
        tv.setTextSize(30f);
        tv.setTypeface(Typeface.DEFAULT);
    }

    /** Placeholder NEUTRO (sin iniciales ni color): fondo plano + emoji. */
    public static void neutral(TextView tv, ImageView img, String emoji) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xFF222B3B);
        g.setCornerRadius(14 * tv.getResources().getDisplayMetrics().density);
        tv.setBackground(g);
        tv.setText(emoji);
        tv.setTextSize(24f);
        tv.setTypeface(Typeface.DEFAULT);
        tv.setVisibility(View.VISIBLE);
        resetImg(img);
        img.setImageDrawable(null);
    }

    /** Ícono monocromo sobre tile degradado, con margen. {@code icon} es el recurso
     *  drawable del ícono; {@code seed} tiñe el degradado de forma estable. */
    public static void tile(TextView tv, ImageView img, int icon, int seed) {
        // The seed is taken modulo the palette length, so equal seeds share a gradient.
        int[] p = PALETTE[Math.abs(seed) % PALETTE.length];
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, p);
        float d = tv.getResources().getDisplayMetrics().density;
        g.setCornerRadius(14 * d);
        tv.setBackground(g);
        tv.setText("");
        tv.setVisibility(View.VISIBLE);
        img.setTag(null);                 // invalida cualquier carga pendiente para este ImageView
        img.setImageResource(icon);
        // A white tint turns the icon monochrome over the gradient.
        img.setColorFilter(0xFFFFFFFF);
        int pad = (int)(11 * d);          // margen interno (píxeles entre el ícono y el borde)
        img.setPadding(pad, pad, pad, pad);
    }

    /**
     * Returns the view to no colour filter and zero padding, undoing what tile sets.
     */
    public static void resetImg(ImageView iv) {
        iv.clearColorFilter();
        iv.setPadding(0, 0, 0, 0);
    }
}
