/*
 * Shows a searchable channel list for one playlist or for the saved favorites, and hands the
 * chosen channels to PlayerActivity. In normal mode load() reads and parses the intent's url on a
 * background thread, may merge FreeTV channels, translates groups, sets languages and numbers,
 * then on the UI thread stores the result in all and calls setupGroups. setupGroups rebuilds both
 * spinners from all and ends in filter, which copies matching channels into shown, the list the
 * row adapter draws. Number keys on the remote build a channel number that opens after a pause.
 * Guard is started in onResume and stopped in onPause.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Lista filtrable de UN proveedor o de los favoritos. */
public class ChannelsActivity extends Activity {

    /**
     * Full list for the current mode. It is replaced as a whole by load, by the favorites path or
     * after a favorite toggle, and filter and goDigits always read the current one.
     */
    private List<Channel> all = new ArrayList<>();
    /**
     * Subset of all that passed filter; the adapter and both click listeners use ListView
     * positions as indexes into this list.
     */
    private final List<Channel> shown = new ArrayList<>();
    /**
     * Group spinner entries; index 0 is the "all categories (n)" label, which is why filter treats
     * position 0 as no group filter.
     */
    private final List<String> groups = new ArrayList<>();
    private EditText search;
    private Spinner groupSpinner, langSpinner;
    /**
     * An empty string selects channels that have no language at all.
     */
    private final List<String> langCodes = new ArrayList<>(); // paralelo al spinner (null = todos)
    private TextView status;
    private BaseAdapter adapter;
    private boolean favMode;

    /**
     * Digits typed on the remote since the last goDigits run.
     */
    private final StringBuilder digits = new StringBuilder();
    private final Handler digitHandler = new Handler(Looper.getMainLooper());
    /**
     * Uses BigInteger so a digit string of any length parses without overflow. The first channel
     * in all whose num equals it is opened. Example: keys 1 and 2, then a 1.5 s pause, gives "12"
     * and opens the first channel numbered 12; if none exists, a toast names 12 instead.
     */
    private final Runnable goDigits = () -> {
        if (digits.length() == 0) return;
        java.math.BigInteger num = new java.math.BigInteger(digits.toString());
        // Cleared before searching, so the next key always starts a new number, even when nothing
        // matched.
        digits.setLength(0);
        for (Channel c : all) {
            if (num.equals(java.math.BigInteger.valueOf(c.num))) {
                // The player gets a copy of the whole list, not the filtered one, so the index
                // comes from that copy.
                Store.playing = new ArrayList<>(all);
                startActivity(new Intent(this, PlayerActivity.class)
                        .putExtra("index", Store.playing.indexOf(c)));
                return;
            }
        }
        Toast.makeText(this, I18n.t("No existe el canal") + " " + num, Toast.LENGTH_SHORT).show();
    };

    // Categorías del catálogo (inglés) → español
    private static final Map<String, String> ES = new HashMap<>();
    static {
        // Keys are lowercase catalog category names, because translateGroup lowercases before
        // looking them up. The values are computed once, when the class is initialized.
        String[][] kv = {{"sports",I18n.t("Deportes")},{"movies",I18n.t("Películas")},{"animation",I18n.t("Dibujos animados")},
            {"kids",I18n.t("Infantil")},{"series",I18n.t("Series")},{"news",I18n.t("Noticias")},{"music",I18n.t("Música")},
            {"documentary",I18n.t("Documentales")},{"entertainment",I18n.t("Entretenimiento")},{"comedy",I18n.t("Comedia")},
            {"family",I18n.t("Familia")},{"classic",I18n.t("Clásicos")},{"general",I18n.t("General")},{"culture",I18n.t("Cultura")},
            {"education",I18n.t("Educación")},{"science",I18n.t("Ciencia")},{"travel",I18n.t("Viajes")},{"cooking",I18n.t("Cocina")},
            {"lifestyle",I18n.t("Estilo de vida")},{"outdoor",I18n.t("Aire libre")},{"auto",I18n.t("Motor")},{"business",I18n.t("Economía")},
            {"weather",I18n.t("El tiempo")},{"relax",I18n.t("Relax")},{"religious",I18n.t("Religión")},{"legislative",I18n.t("Parlamento")},
            {"public",I18n.t("Servicio público")},{"shop",I18n.t("Teletienda")},{"interactive",I18n.t("Interactivo")},
            {"undefined",I18n.t("Sin clasificar")},{"sin categoría",I18n.t("Sin clasificar")}};
        for (String[] x : kv) ES.put(x[0], x[1]);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_channels);
        I18n.applyTo(findViewById(android.R.id.content));
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
        search = findViewById(R.id.search);
        groupSpinner = findViewById(R.id.groups);
        langSpinner = findViewById(R.id.langs);
        // Si se entra por una categoría, el selector de categorías no se muestra.
        if (getIntent().getStringExtra("category") != null)
            groupSpinner.setVisibility(View.GONE);
        status = findViewById(R.id.status);
        favMode = getIntent().getBooleanExtra("favorites", false);

        ListView list = findViewById(R.id.list);
        adapter = new BaseAdapter() {
            @Override public int getCount() { return shown.size(); }
            @Override public Object getItem(int i) { return shown.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View v, ViewGroup p) {
                // Rows are recycled, so every field is set on each call; otherwise a reused row
                // would keep the previous channel's text.
                if (v == null) v = getLayoutInflater().inflate(R.layout.item_row, p, false);
                Channel c = shown.get(i);
                ((TextView) v.findViewById(R.id.name)).setText(c.num + "   " + c.name);
                // Subtitle is the group followed by each language name, joined with " · ".
                // Example: group "Noticias" with two languages gives "Noticias · A · B". With an
                // empty group, the first separator is skipped.
                StringBuilder sub = new StringBuilder(c.group);
                for (String lg : Langs.split(c.langs)) {
                    if (sub.length() > 0) sub.append(" · ");
                    sub.append(Langs.name(lg));
                }
                ((TextView) v.findViewById(R.id.sub)).setText(sub.toString());
                ((TextView) v.findViewById(R.id.star))
                        .setText(Store.isFavorite(ChannelsActivity.this, c) ? "⭐" : "");
                Logos.avatar(v.findViewById(R.id.icon), c.name);
                Logos.load(v.findViewById(R.id.logo), v.findViewById(R.id.icon), c.logo);
                return v;
            }
        };
        list.setAdapter(adapter);
        // Abrir viendo en la lista filtrada actual.
        list.setOnItemClickListener((p, v, pos, id) -> {
            // Copies shown at click time, so pos is the right index even if the filter changes
            // later.
            Store.playing = new ArrayList<>(shown);
            startActivity(new Intent(this, PlayerActivity.class).putExtra("index", pos));
        });
        // Mantener pulsado = marcar/desmarcar favorito.
        list.setOnItemLongClickListener((p, v, pos, id) -> {
            Channel c = shown.get(pos);
            boolean nowFav = Store.toggleFavorite(this, c);
            Toast.makeText(this,
                    I18n.t(nowFav ? "⭐ Añadido a favoritos" : "Quitado de favoritos"), Toast.LENGTH_SHORT).show();
            // In favorites mode, a removed favorite must leave the list, so favorites are read
            // again, renumbered and refiltered. Otherwise only the star column changes.
            if (favMode) {
                // Recarga y renumera los favoritos tras el cambio.
                all = Numbering.assign(Store.favorites(this), null);
                for (Channel f : all) f.langs = Langs.of(f);
                filter();
            } else {
                adapter.notifyDataSetChanged();
            }
            // Returning true consumes the long press, so the normal click does not open the player
            // as well.
            return true;
        });

        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int a, int c) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) { filter(); }
            public void afterTextChanged(Editable s) {}
        });
        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { filter(); }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { filter(); }
            public void onNothingSelected(AdapterView<?> p) {}
        });

        // The favorites path runs on the UI thread with no download. Langs.init runs before
        // Langs.of, as in load.
        if (favMode) {
            all = Store.favorites(this);
            Langs.init(this);
            for (Channel c : all) c.langs = Langs.of(c);
            all = Numbering.assign(all, null);
            setupGroups();
        } else {
            load(getIntent().getStringExtra("url"));
        }
    }

    @Override protected void onResume() {
        super.onResume();
        Guard.start(this);
        // Redraws rows so each star is read again from Store.isFavorite on return.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void load(String url) {
        ProgressBar pb = findViewById(R.id.progress);
        pb.setVisibility(View.VISIBLE);
        status.setText(I18n.t("Descargando lista…"));
        // The work runs off the UI thread. The result reaches all and the views only through
        // runOnUiThread.
        new Thread(() -> {
            String err = null;
            List<Channel> list;
            try {
                // On any exception the list starts empty and err keeps the message. The FreeTV
                // merge below still runs.
                list = M3U.parse(M3U.fetch(this, url));
            } catch (Exception e) { list = new ArrayList<>(); err = e.getMessage(); }
            // Mezclar canales de Free-TV si se pidió país, categoría o todo.
            String cat = getIntent().getStringExtra("category");
            String country = getIntent().getStringExtra("country");
            boolean everything = getIntent().getBooleanExtra("everything", false);
            if (cat != null || country != null || everything) {
                int before = list.size();
                FreeTV.merge(this, list, country, cat, everything);
                // If the merge added channels, the provider error is dropped. Example: provider
                // fails with 0 channels, 30 catalog channels are added, 0 < 30, so err becomes
                // null and the list shows with no error text.
                if (list.size() > before) err = null;
            }
            Langs.init(this);
            for (Channel c : list) {
                // Done before setupGroups, so the spinner shows translated names. This also covers
                // merged channels, whose group is one or more category ids joined by ";".
                c.group = translateGroup(c.group);
                c.langs = Langs.of(c);
            }
            // Numeración según el país pedido.
            final List<Channel> result = Numbering.assign(list, country);
            final String errFinal = err;
            runOnUiThread(() -> {
                pb.setVisibility(View.GONE);
                all = result;
                setupGroups();
                // An error message wins over the empty-list message. When neither applies, the
                // status comes from filter, called inside setupGroups.
                if (errFinal != null) status.setText(I18n.t("❌ No se pudo cargar la lista: ") + errFinal
                        + I18n.t("\nComprueba tu conexión."));
                else if (result.isEmpty()) status.setText(I18n.t("La lista está vacía o no es un M3U válido."));
            });
        }).start();
    }

    // "sports; comedy" -> "Deportes · Comedia"
    private static String translateGroup(String g) {
        // Parts are trimmed and matched without regard to case. Unknown parts are kept as they
        // are. Example: "Sports; Foo" gives the translated "Deportes" plus " · Foo".
        if (g == null || g.isEmpty()) return I18n.t("Sin clasificar");
        StringBuilder sb = new StringBuilder();
        for (String part : g.split(";")) {
            String p = part.trim();
            String t = ES.get(p.toLowerCase(java.util.Locale.ROOT));
            if (sb.length() > 0) sb.append(" · ");
            sb.append(t != null ? t : p);
        }
        return sb.toString();
    }

    private void setupGroups() {
        // Case-insensitive set: groups are sorted, and names that differ only in case collapse
        // into the first one seen. filter compares with equalsIgnoreCase, so all of them still
        // match.
        TreeSet<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Channel c : all) set.add(c.group);
        groups.clear();
        groups.add(I18n.t("Todas las categorías (") + all.size() + ")");
        groups.addAll(set);
        ArrayAdapter<String> a = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, groups) {
            @Override public View getView(int pos, View conv, ViewGroup p) {
                TextView t = (TextView) super.getView(pos, conv, p);
                t.setTextColor(0xFFEFF3F6);
                return t;
            }
            @Override public View getDropDownView(int pos, View conv, ViewGroup p) {
                TextView t = (TextView) super.getDropDownView(pos, conv, p);
                t.setTextColor(0xFFEFF3F6); t.setPadding(24, 24, 24, 24);
                return t;
            }
        };
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(a);

        // Spinner de idiomas: cuántos canales hay en cada uno ("" = sin idioma).
        Map<String, Integer> counts = new HashMap<>();
        for (Channel c : all) {
            List<String> lgs = Langs.split(c.langs);
            // A channel with no language is counted under "". A channel with two languages counts
            // toward both, so the counts can add up to more than all.size().
            if (lgs.isEmpty()) lgs.add("");
            for (String lg : lgs) counts.put(lg, counts.containsKey(lg) ? counts.get(lg)+1 : 1);
        }
        List<String> langKeys = new ArrayList<>(counts.keySet());
        // Sorted by prio first (spa, then ita, then other codes, then no language), then by count,
        // highest first. Example: eng 40, fra 10, spa 5 sorts to spa, eng, fra.
        java.util.Collections.sort(langKeys, (p, q) -> {
            int rp = prio(p), rq = prio(q);
            if (rp != rq) return rp - rq;
            return counts.get(q) - counts.get(p);
        });
        langCodes.clear();
        // null fills position 0 so langCodes lines up with langNames.
        langCodes.add(null);
        List<String> langNames = new ArrayList<>();
        langNames.add(I18n.t("🌐 Todos los idiomas"));
        for (String k : langKeys) {
            langCodes.add(k);
            langNames.add("🗣️ " + Langs.name(k) + " (" + counts.get(k) + ")");
        }
        ArrayAdapter<String> la = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, langNames) {
            @Override public View getView(int pos, View conv, ViewGroup p) {
                TextView t = (TextView) super.getView(pos, conv, p);
                t.setTextColor(0xFFEFF3F6); return t;
            }
            @Override public View getDropDownView(int pos, View conv, ViewGroup p) {
                TextView t = (TextView) super.getDropDownView(pos, conv, p);
                t.setTextColor(0xFFEFF3F6); t.setPadding(24, 24, 24, 24);
                return t;
            }
        };
        la.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        langSpinner.setAdapter(la);
        filter();
    }

    private static int prio(String lang) {
        if ("spa".equals(lang)) return 0;
        if ("ita".equals(lang)) return 1;
        if ("".equals(lang)) return 3;
        return 2;
    }

    private void filter() {
        String q = search.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
        int gi = groupSpinner.getSelectedItemPosition();
        // Position 0 (the "all" entry), a negative position or one past the list means no group
        // filter.
        String group = (gi > 0 && gi < groups.size()) ? groups.get(gi) : null;
        int li = langSpinner.getSelectedItemPosition();
        String langCode = (li > 0 && li < langCodes.size()) ? langCodes.get(li) : null;
        // A query made only of digits is a channel number, of any length.
        java.math.BigInteger qNum = q.matches("\\d+") ? new java.math.BigInteger(q) : null;

        shown.clear();
        for (Channel c : all) {
            if (langCode != null) {
                // The "" entry keeps only channels whose langs is empty; any other code must
                // appear among the channel's split languages.
                if (langCode.isEmpty()) { if (!c.langs.isEmpty()) continue; }
                else if (!Langs.split(c.langs).contains(langCode)) continue;
            }
            if (group != null && !group.equalsIgnoreCase(c.group)) continue;
            if (!q.isEmpty()) {
                // A numeric query matches num exactly, not names. So "1" finds channel 1 only, not
                // a channel named "Canal 10". Any other query is a lowercase substring match on
                // the name.
                if (qNum != null) { if (!qNum.equals(java.math.BigInteger.valueOf(c.num))) continue; }
                else if (!c.name.toLowerCase(java.util.Locale.ROOT).contains(q)) continue;
            }
            shown.add(c);
        }
        adapter.notifyDataSetChanged();
        // With an empty normal list, the status is left alone, so the message set by load stays
        // visible.
        if (!all.isEmpty())
            status.setText(shown.size() + I18n.t(" canales · Mantén pulsado para ⭐ favorito"));
        else if (favMode)
            status.setText(I18n.t("Aún no tienes favoritos. Mantén pulsado un canal para añadirlo."));
    }

    @Override protected void onPause() { super.onPause(); Guard.stop(this); }

    // Teclado del mando con los números = canal directo (como en TV).
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Ignored while the search box has focus, so digits can still be typed into it.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 && !search.hasFocus()) {
            // KEYCODE_0 to KEYCODE_9 are consecutive, so subtracting KEYCODE_0 gives the digit;
            // KEYCODE_7 gives 7.
            digits.append(keyCode - KeyEvent.KEYCODE_0);
            Toast.makeText(this, I18n.t("Canal") + " " + digits, Toast.LENGTH_SHORT).show();
            // Each key restarts the timer, so the number is submitted 1.5 s after the last key.
            digitHandler.removeCallbacks(goDigits);
            digitHandler.postDelayed(goDigits, 1500);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
