/*
 * Shows a searchable list of IPTV categories or countries read from a bundled JSON catalog, and
 * opens the channel list for the tapped entry. onCreate picks the mode from the intent extra and
 * fills all through buildCategories or buildCountries. It then attaches an adapter that reads only
 * shown. filter rebuilds shown from all on each search edit and refreshes the adapter. Every row
 * is a string array whose first field marks a header or an item, so the adapter, the click handler
 * and filter all branch on it.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogActivity extends Activity {

    // Filas: {tipo("h"cabecera/"i"elemento), emoji, nombre, subtitulo, url, clave de búsqueda, código}
    private final List<String[]> all = new ArrayList<>();
    /**
     * Visible subset of all; it must be refilled through filter, which then calls
     * notifyDataSetChanged.
     */
    private final List<String[]> shown = new ArrayList<>();
    private BaseAdapter adapter;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_catalog);
        I18n.applyTo(findViewById(android.R.id.content));
        boolean countries = "countries".equals(getIntent().getStringExtra("mode"));
        ((TextView) findViewById(R.id.title)).setText(I18n.t(countries ? "🌎 Países" : "🏆 Categorías"));
        EditText search = findViewById(R.id.search);
        search.setHint(I18n.t(countries ? "🔍 Buscar país" : "🔍 Buscar categoría"));

        try {
            // The asset name itself goes through I18n.t, so each language can use its own catalog
            // file; any read or parse failure leaves all empty and puts the message in the status
            // view.
            JSONObject root = new JSONObject(M3U.readAll(getAssets().open(I18n.t("catalog.json"))));
            if (countries) buildCountries(root.getJSONArray("continents"));
            else buildCategories(root.getJSONArray("categories"));
        } catch (Exception e) {
            ((TextView) findViewById(R.id.status)).setText(I18n.t("Error cargando el catálogo: ") + e.getMessage());
        }

        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter = new BaseAdapter() {
            @Override public int getCount() { return shown.size(); }
            @Override public Object getItem(int p) { return shown.get(p); }
            @Override public long getItemId(int p) { return p; }
            @Override public int getViewTypeCount() { return 2; }
            // Headers and items use different views, so two view types keep a recycled view from
            // crossing between them; isEnabled also makes headers unclickable.
            @Override public int getItemViewType(int p) { return shown.get(p)[0].equals("h") ? 0 : 1; }
            @Override public boolean isEnabled(int p) { return !shown.get(p)[0].equals("h"); }
            @Override public View getView(int p, View cv, ViewGroup parent) {
                String[] it = shown.get(p);
                if (it[0].equals("h")) {
                    TextView h = cv instanceof TextView ? (TextView) cv : new TextView(CatalogActivity.this);
                    h.setText(it[2]);
                    h.setTextSize(18);
                    h.setTypeface(Typeface.DEFAULT_BOLD);
                    h.setTextColor(0xff2e9bff);
                    // Padding scales with screen density: at density 2.0, d is 16 px, giving 8
                    // left, 32 top, 16 right and 8 bottom.
                    int d = (int) (8 * getResources().getDisplayMetrics().density);
                    h.setPadding(d / 2, d * 2, d, d / 2);
                    return h;
                }
                // A recycled TextView can only be a header view, so an item row inflates item_row
                // instead of reusing it.
                View v = (cv == null || cv instanceof TextView) ? getLayoutInflater().inflate(R.layout.item_row, parent, false) : cv;
                Logos.neutral(v.findViewById(R.id.icon), v.findViewById(R.id.logo), it[1]);
                ((TextView) v.findViewById(R.id.name)).setText(it[2]);
                ((TextView) v.findViewById(R.id.sub)).setText(it[3]);
                ((TextView) v.findViewById(R.id.star)).setText("›");
                return v;
            }
        });
        list.setOnItemClickListener((parent, view, pos, id) -> {
            String[] it = shown.get(pos);
            if (it[0].equals("h")) return;
            Intent i = new Intent(this, ChannelsActivity.class)
                    .putExtra("title", it[1] + " " + it[2]).putExtra("url", it[4]);
            // The URL path shows which mode built the row; index 6 holds either the country code
            // or the category id.
            if (it[4].contains("/countries/")) i.putExtra("country", it[6]);
            else i.putExtra("category", it[6]);
            startActivity(i);
        });
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) { filter(s.toString()); }
            public void afterTextChanged(Editable s) {}
        });
        // Runs after the adapter is assigned, since filter calls it; an empty query shows every
        // row.
        filter("");
    }

    private void buildCategories(JSONArray cats) throws Exception {
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.getJSONObject(i);
            String name = I18n.t(c.getString("n"));
            // The search key is built from the translated name only.
            all.add(new String[]{"i", c.getString("e"), name, "≈ " + c.getInt("k") + I18n.t(" canales"),
                    "https://iptv-org.github.io/iptv/categories/" + c.getString("id") + ".m3u",
                    norm(name), c.getString("id")});
        }
        ((TextView) findViewById(R.id.status)).setText(cats.length() + I18n.t(" categorías"));
    }

    private void buildCountries(JSONArray continents) throws Exception {
        Locale loc = I18n.locale();
        Collator col = Collator.getInstance(loc);
        int total = 0;
        for (int ci = 0; ci < continents.length(); ci++) {
            JSONObject cont = continents.getJSONObject(ci);
            JSONArray countries = cont.getJSONArray("countries");
            List<String[]> rows = new ArrayList<>();
            for (int k = 0; k < countries.length(); k++) {
                JSONObject c = countries.getJSONObject(k);
                String code = c.getString("c");
                // Nombre del país localizado según el idioma de la app.
                String localName = new Locale("", code).getDisplayCountry(loc);
                // Uses the catalog's own name when the locale lookup gives nothing usable or just
                // returns the code.
                if (localName == null || localName.isEmpty() || localName.equalsIgnoreCase(code)) localName = c.getString("n");
                // The search key joins the localized and catalog names, so a country matches a
                // query in either language.
                rows.add(new String[]{"i", c.getString("f"), localName, "≈ " + c.getInt("k") + I18n.t(" canales"),
                        "https://iptv-org.github.io/iptv/countries/" + code.toLowerCase(Locale.ROOT) + ".m3u",
                        norm(localName + " " + c.getString("n")), code});
            }
            // Perú primero; el resto con orden alfabético del idioma en uso.
            Collections.sort(rows, (a, b) -> {
                // Any row with code PE sorts first; all other rows are ordered by displayed name
                // with the locale's collator.
                if (a[6].equals("PE")) return -1;
                if (b[6].equals("PE")) return 1;
                return col.compare(a[2], b[2]);
            });
            String cname = I18n.t(cont.getString("name"));
            // Header rows have six fields, one fewer than items. This is harmless because the
            // click handler and filter act on the h marker before reading any field, and the
            // adapter reads only the name field.
            all.add(new String[]{"h", "", cname + "  (" + rows.size() + ")", "", "", ""});
            all.addAll(rows);
            total += rows.size();
        }
        ((TextView) findViewById(R.id.status)).setText(total + I18n.t(" países con canales · ")
                + continents.length() + I18n.t(" continentes/regiones"));
    }

    private static String norm(String s) {
        // Decomposes accented letters and drops the combining marks, so "Perú" becomes "peru" and
        // matches a query typed without accents.
        return Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private void filter(String q) {
        String qq = norm(q.trim());
        shown.clear();
        String[] pendingHeader = null;
        for (String[] it : all) {
            // A header is held back and added only when an item under it matches, so a continent
            // with no hits drops out of the results.
            if (it[0].equals("h")) { pendingHeader = it; continue; }
            if (qq.isEmpty() || it[5].contains(qq)) {
                if (pendingHeader != null) { shown.add(pendingHeader); pendingHeader = null; }
                shown.add(it);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Guard is started and stopped in step with the screen's resumed state.
     */
    @Override protected void onResume() { super.onResume(); Guard.start(this); }
    @Override protected void onPause() { super.onPause(); Guard.stop(this); }
}
