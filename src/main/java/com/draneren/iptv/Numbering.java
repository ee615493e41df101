package com.draneren.iptv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Estilo TV: canales oficiales reciben su número real. Los canales
 * que no están en el mapa oficial continúan por encima, en orden de lista.
 */
public class Numbering {

    /** país -> {número, claves de nombre (sin acentos, en minúsculas, sin "hd")} */
    private static final Map<String, String[][]> OFFICIAL = new HashMap<>();

    static {
        OFFICIAL.put("PE", new String[][]{
            {"2", "latina"},
            {"4", "america television", "america tv"},
            {"5", "panamericana tv", "panamericana"},
            {"7", "tv peru"},
            {"9", "atv"},
            {"11", "rbc television", "rbc"},
            {"13", "global tv", "global television"},
        });
        OFFICIAL.put("IT", new String[][]{
            {"1", "rai 1"},
            {"2", "rai 2"},
            {"3", "rai 3"},
            {"4", "rete 4"},
            {"5", "canale 5"},
            {"6", "italia 1"},
            {"7", "la7"},
            {"8", "tv8"},
            {"9", "nove"},
            {"20", "20 mediaset", "20mediaset"},
            {"21", "rai 4"},
            {"23", "rai 5"},
            {"24", "rai movie"},
            {"25", "rai premium"},
            {"48", "rai news 24"},
            {"54", "rai storia"},
        });
    }

    /** Normaliza un nombre a la forma de comparación. */
    static String norm(String name) {
        String s = name.toLowerCase(Locale.ROOT)
                .replaceAll("\\[[^\\]]*\\]", " ")      // [Geo-blocked] etc.
                .replaceAll("\\([^)]*\\)", " ")
                .replaceAll("[áà]", "a").replaceAll("[éè]", "e")
                .replaceAll("[íì]", "i").replaceAll("[óò]", "o")
                .replaceAll("[úù]", "u")
                .replaceAll("\\s+", " ").trim();
        // Only one trailing " hd" is removed, so "ATV HD" matches "atv".
        if (s.endsWith(" hd")) s = s.substring(0, s.length() - 3).trim();
        return s;
    }

    /**
     * Reads the raw name, because norm strips the bracketed tag.
     */
    private static boolean geo(Channel c) {
        return c.name.toLowerCase(Locale.ROOT).contains("geo-blocked");
    }

    /**
     * Deja asignados los números. country = código ISO del proveedor
     * (p. ej. "PE", "IT") o null si es desconocido. Devuelve la lista
     * ordenada por número.
     */
    public static List<Channel> assign(List<Channel> channels, String country) {
        // Zero means "unassigned" for the loops below, so numbers left from an earlier call must
        // be cleared first.
        for (Channel ch : channels) ch.num = 0;
        String[][] official =
            country == null ? null : OFFICIAL.get(country.toUpperCase(Locale.ROOT));
        int next = 1;

        if (official != null) {
            for (String[] row : official) {
                int num = Integer.parseInt(row[0]);
                // El mejor candidato: el no geo-bloqueado si también hay uno
                // con el nombre exacto.
                Channel best = null;
                for (Channel ch : channels) {
                    // Skipping numbered channels keeps one channel from taking two official
                    // numbers.
                    if (ch.num != 0) continue;
                    String nm = norm(ch.name);
                    boolean match = false;
                    for (int i = 1; i < row.length; i++)
                        if (nm.equals(row[i])) match = true;
                    if (!match) continue;
                    // The first match in list order wins, unless a later match is not geo-blocked
                    // and the current best is.
                    if (best == null || (geo(best) && !geo(ch))) best = ch;
                }
                if (best != null) {
                    best.num = num;
                    // Extra channels continue above the highest official number found. For
                    // example, if in PE only "atv" (9) matches, the others get 10, 11 and so on.
                    next = Math.max(next, num + 1);
                }
            }
        }
        for (Channel ch : channels) {
            if (ch.num == 0) ch.num = next++;
        }

        // The copy is sorted, so the caller's list keeps its order.
        List<Channel> sorted = new ArrayList<>(channels);
        Collections.sort(sorted, (a, b) -> Integer.compare(a.num, b.num));
        return sorted;
    }
}
