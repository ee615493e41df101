package com.draneren.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Localización de toda la app (Android no traduce texto escrito en el código).
 * El texto fuente es ESPAÑOL:
 *  - idioma es: se muestra tal cual.
 *  - cualquier otro: lo traduce con Google ML Kit (la primera vez que se
 *    elige, descarga el modelo ~30 MB). Luego todo es instantáneo.
 *
 * Reglas de uso:
 *  - Texto fijo (en código o en el XML): envolverlo en t("...").
 *  - Al inflar un layout y crear vistas a mano (LayoutInflater), llamar applyTo(view).
 */
public class I18n {
    private static android.content.Context app;
    private static String lang = "es";
    private static final Map<String, String> map = new HashMap<>();

    /**
     * Separa un texto en [ini,fin] = el tramo central a traducir (la primera letra real
     * hasta el último carácter significativo) y deja intactos los bordes: signos, emoji,
     * símbolos, números… pasen delante, detrás o rodeando la palabra. null si no hay letras.
     */
    static int[] coreRange(String s) {
        int ini = -1, fin = -1;
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (Character.isLetter(c) || c == '¿' || c == '¡') { ini = i; break; } }
        if (ini < 0) return null;
        // Scanning back from the end stops at the last letter, digit or closing mark ?!.»), so "⚠️
        // ¿Seguro? 👉" gives the core "¿Seguro?" and keeps the emoji on both sides.
        for (int i = s.length() - 1; i >= ini; i--) { char c = s.charAt(i); if (Character.isLetterOrDigit(c) || "?!.»)".indexOf(c) >= 0) { fin = i; break; } }
        // Reached when the only opening mark is a lone ¿ or ¡ with nothing after it that can close
        // it, as in "¡".
        if (fin < ini) return null;
        // The end index is exclusive, ready for substring().
        return new int[]{ini, fin + 1};
    }

    /**
     * Must run before any other call here, because prefs() and file() use app. The map is cleared
     * first so entries from a previous language never mix in.
     */
    public static void init(android.content.Context ctx) {
        app = ctx.getApplicationContext();
        lang = prefs().getString("lang", "es");
        map.clear();
        if (lang.equals("es")) return;
        try {
            File f = file(lang);
            if (f.exists()) {
                JSONObject j = new JSONObject(M3U.readAll(new java.io.FileInputStream(f)));
                Iterator<String> it = j.keys();
                while (it.hasNext()) { String k = it.next(); map.put(k, j.getString(k)); }
            } else lang = "es"; // sin traducción descargada: caer a español
        } catch (Exception e) { lang = "es"; }
    }

    private static android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("iptv", android.content.Context.MODE_PRIVATE);
    }
    private static File file(String l) {
        return new File(app.getFilesDir(), "i18n_" + l + ".json");
    }

    public static String lang() { return lang; }
    public static java.util.Locale locale() { return new java.util.Locale(lang); }

    /** Traduce una cadena; sin traducción devuelve el original (español). */
    public static String t(String s) {
        // init() leaves the map empty for Spanish, so every string comes back untouched.
        if (s == null || map.isEmpty()) return s;        // español: sin tocar nada
        int[] r = coreRange(s);
        if (r == null) return s;                          // no linguistic word; emoji alone → unchanged
        String core = s.substring(r[0], r[1]);
        // Lookup is by the core only, so entries in i18n_source.json must be stored in that bare
        // form. "⚠️ Usuario:" looks up "Usuario" and returns "⚠️ " + translation + ":".
        String tr = map.get(core);
        if (tr == null) return s;                          // core not in translation → unchanged
        return s.substring(0, r[0]) + tr + s.substring(r[1]);
    }

    /** Recorre una vista y sus hijos traduciendo textos y hints (vistas creadas a mano). */
    public static void applyTo(View v) {
        if (map.isEmpty() || v == null) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // EditText content is user input and is left alone. Its hint is still translated.
            if (!(v instanceof EditText) && tv.getText() != null && tv.getText().length() > 0)
                tv.setText(t(tv.getText().toString()));
            if (tv.getHint() != null) tv.setHint(t(tv.getHint().toString()));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) applyTo(g.getChildAt(i));
        }
    }

    private static String nativeName(String code) {
        java.util.Locale l = new java.util.Locale(code);
        String n = l.getDisplayLanguage(l);   // "italiano", "português", "English"…
        if (n == null || n.isEmpty() || n.equalsIgnoreCase(code)) n = code;
        // Capitalised with the language's own locale rules. Codes the platform cannot name come
        // back as the code itself.
        return n.substring(0, 1).toUpperCase(l) + n.substring(1);
    }

    /** Menú de idioma (cada uno en su propio idioma). Al elegir uno, si hace falta
     *  lo traduce (descarga la primera vez) y reinicia con la app traducida. */
    public static void pick(Activity act) {
        // Lista ampliada de la galería de Google ML Kit, orden prioritario (it, en, pt).
        List<String> langs = new ArrayList<>(TranslateLanguage.getAllLanguages());
        // Spanish is removed before sorting and re-added at index 0, so it stays first whatever
        // prio() or the names say.
        langs.remove("es");
        Collections.sort(langs, (a, b) -> {
            int pa = prio(a), pb = prio(b);
            if (pa != pb) return pa - pb;
            return nativeName(a).compareToIgnoreCase(nativeName(b));
        });
        langs.add(0, "es");   // español, siempre primero (no necesita traducción)

        String[] items = new String[langs.size()];
        for (int i = 0; i < langs.size(); i++) {
            String code = langs.get(i);
            String loc = code.equals("es")
                    ? nativeName(code)                                  // español: en español
                    : nativeName(code) + "  ·  " + new java.util.Locale(code).getDisplayLanguage(locale()); // resto: en el idioma que ya entiendes
            // items and langs share indices, which the click handler relies on through
            // langs.get(w).
            items[i] = (code.equals(lang) ? "✓ " : "") + loc;
        }
        new AlertDialog.Builder(act)
                .setTitle("🌐 " + t("Elige tu idioma") + " · Language")
                .setItems(items, (d, w) -> {
                    String target = langs.get(w);
                    if (target.equals(lang)) return;
                    // A language is applied directly only when no download is needed. init() reads
                    // the preference back after the restart.
                    if (target.equals("es") || file(target).exists()) {
                        prefs().edit().putString("lang", target).apply();
                        restart(act);
                    } else {
                        translateAll(act, target);   // descarga el modelo y traduce
                    }
                })
                .setNegativeButton("✕", null)
                .show();
    }

    private static int prio(String code) {   // Italiano, inglés, portugués delante; el RESTO, alfabético (por nombre)
        if (code.equals("it")) return 0;
        if (code.equals("en")) return 1;
        if (code.equals("pt")) return 2;
        return 3;
    }

    private static void translateAll(Activity act, String target) {
        List<String> strings = new ArrayList<>();
        try {
            // Any read or parse failure returns before the dialog or translator exist, so nothing
            // needs closing.
            JSONArray arr = new JSONArray(M3U.readAll(act.getAssets().open("i18n_source.json")));
            for (int i = 0; i < arr.length(); i++) strings.add(arr.getString(i));
        } catch (Exception e) { return; }

        final ProgressDialog pd = new ProgressDialog(act);
        pd.setTitle("🌐 " + nativeName(target));
        pd.setMessage(t("Descargando el idioma (una sola vez)…") + "\n(~30 MB)");
        // Not cancelable: the chain in next() keeps running until it ends in restart() or fail().
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(strings.size());
        pd.show();

        final Translator trs = Translation.getClient(new TranslatorOptions.Builder()
                .setSourceLanguage(TranslateLanguage.SPANISH).setTargetLanguage(target).build());
        final JSONObject out = new JSONObject();
        // Default conditions allow the model download on any network.
        trs.downloadModelIfNeeded(new DownloadConditions.Builder().build())
                .addOnSuccessListener(v -> { pd.setMessage(t("Traduciendo la app…")); next(act, trs, strings, 0, out, pd, target); })
                .addOnFailureListener(e -> fail(act, trs, pd));
    }

    /**
     * Translates one string at a time, each call started from the previous callback, so progress
     * advances in order and the list ends in a single write. A string that fails is skipped, and
     * with no entry for it t() shows the Spanish text.
     */
    private static void next(Activity act, Translator trs, List<String> s, int i, JSONObject out,
                             ProgressDialog pd, String target) {
        if (i >= s.size()) {
            try (FileOutputStream f = new FileOutputStream(file(target))) {
                f.write(out.toString().getBytes("UTF-8"));
            } catch (Exception e) { fail(act, trs, pd); return; }
            trs.close(); pd.dismiss();
            // The preference changes only after the file is written. If writing fails, the
            // previous language stays active.
            prefs().edit().putString("lang", target).apply();
            restart(act);
            return;
        }
        pd.setProgress(i);
        trs.translate(s.get(i)).addOnSuccessListener(tr -> {
            try { out.put(s.get(i), tr); } catch (Exception ignored) {}
            next(act, trs, s, i + 1, out, pd, target);
        }).addOnFailureListener(e -> next(act, trs, s, i + 1, out, pd, target)); // si falla 1, sigue (mostrará español)
    }

    private static void fail(Activity act, Translator trs, ProgressDialog pd) {
        trs.close(); pd.dismiss();
        android.widget.Toast.makeText(act, t("No se pudo traducir. Revisa tu conexión e inténtalo de nuevo."),
                android.widget.Toast.LENGTH_LONG).show();
    }

    private static void restart(Activity act) {
        Intent i = act.getPackageManager().getLaunchIntentForPackage(act.getPackageName());
        if (i != null) { i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK); act.startActivity(i); }
        // Exiting the process drops all static state (map, lang, the Langs tables), so the
        // relaunched task rebuilds it under the new language.
        act.finishAffinity(); Runtime.getRuntime().exit(0);
    }
}
