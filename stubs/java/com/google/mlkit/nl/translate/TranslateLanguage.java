// Stand-in for ML Kit's TranslateLanguage (com.google.mlkit:translate is not served here).
// The languages are those of the machine's apertium modes ("apertium -l"): Spanish and each
// language that a mode reaches from Spanish, as two-letter codes.
package com.google.mlkit.nl.translate;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TranslateLanguage {
    public static final String ENGLISH = "en";
    public static final String SPANISH = "es";

    /** "source>target" (two-letter codes) → apertium mode. */
    private static Map<String, String> modes;

    private TranslateLanguage() {}

    static synchronized Map<String, String> modes() {
        if (modes != null) return modes;
        modes = new LinkedHashMap<>();
        Map<String, String> iso2 = new HashMap<>();
        for (String c : Locale.getISOLanguages()) iso2.put(new Locale(c).getISO3Language(), c);
        try {
            Process p = new ProcessBuilder("apertium", "-l").start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    String mode = line.trim();
                    String[] pair = mode.split("-");
                    // Variants such as "spa-eng_US" are left out.
                    if (pair.length != 2 || mode.contains("_")) continue;
                    String from = iso2.getOrDefault(pair[0], pair[0]), to = iso2.getOrDefault(pair[1], pair[1]);
                    modes.put(from + ">" + to, mode);
                }
            }
            p.waitFor();
        } catch (Exception e) { /* without apertium no language is offered */ }
        return modes;
    }

    static String mode(String from, String to) { return modes().get(from + ">" + to); }

    /**
     * The list depends on the machine: with no apertium it holds only "es", unlike ML Kit's fixed
     * list, and the modes are read once per JVM, so modes installed later are not seen.
     */
    public static List<String> getAllLanguages() {
        List<String> out = new ArrayList<>();
        out.add(SPANISH);
        for (String k : modes().keySet())
            if (k.startsWith(SPANISH + ">")) out.add(k.substring(SPANISH.length() + 1));
        return out;
    }

    /** The code of a language on offer, from a tag such as "pt-BR"; null for any other. */
    public static String fromLanguageTag(String tag) {
        if (tag == null) return null;
        String code = tag.split("[-_]")[0].toLowerCase(Locale.ROOT);
        return getAllLanguages().contains(code) ? code : null;
    }
}
