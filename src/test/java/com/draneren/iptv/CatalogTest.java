/*
 * Opens the catalog screen in "cats" or "countries" mode and checks the rows it builds and the
 * intent a tap starts. Rows are String[] adapter items: index 2 holds the shown name and index 3 a
 * count line. The started intent carries url, title and either category or country extras for the
 * channel list. The rows are expected to be there as soon as setup() returns.
 */
package com.draneren.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /**
     * The mode extra selects which catalog the activity builds.
     */
    private static CatalogActivity open(String mode) {
        return Robolectric.buildActivity(CatalogActivity.class,
                new Intent(App.ctx(), CatalogActivity.class).putExtra("mode", mode)).setup().get();
    }

    /**
     * In countries mode the items include region header rows, so positions count the headers too.
     */
    private static List<String[]> shown(CatalogActivity a) {
        ListView l = a.findViewById(R.id.list);
        List<String[]> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) out.add((String[]) l.getAdapter().getItem(i));
        return out;
    }

    private static String status(CatalogActivity a) { return ((TextView) a.findViewById(R.id.status)).getText().toString(); }

    @Test public void categoriesOpenTheirList() {
        CatalogActivity a = open("cats");
        assertEquals("6 categorías", status(a));
        // The third category row, whose count line is approximate.
        String[] news = shown(a).get(2);
        assertEquals("Noticias", news[2]);
        assertEquals("≈ 8 canales", news[3]);
        shadowOf((ListView) a.findViewById(R.id.list)).performItemClick(2);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("https://iptv-org.github.io/iptv/categories/news.m3u", i.getStringExtra("url"));
        assertEquals("news", i.getStringExtra("category"));
        assertEquals("📰 Noticias", i.getStringExtra("title"));
    }

    @Test public void countriesByRegionPeruFirstAndSearchIgnoresAccents() {
        CatalogActivity a = open("countries");
        assertEquals("18 países con canales · 8 continentes/regiones", status(a));
        List<String[]> rows = shown(a);
        // The list opens with South America's header showing its country count, then Perú first,
        // then the rest alphabetically.
        assertEquals("Sudamérica  (3)", rows.get(0)[2]);
        assertEquals("Perú", rows.get(1)[2]);
        assertEquals("Argentina", rows.get(2)[2]);       // then alphabetical
        ((EditText) a.findViewById(R.id.search)).setText("PERU");
        rows = shown(a);
        assertEquals(2, rows.size());                     // its region's header, then Perú
        shadowOf((ListView) a.findViewById(R.id.list)).performItemClick(1);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("PE", i.getStringExtra("country"));
        assertEquals("https://iptv-org.github.io/iptv/countries/pe.m3u", i.getStringExtra("url"));
        ((EditText) a.findViewById(R.id.search)).setText("xyz");
        // A query that matches no country also drops every header.
        assertTrue(shown(a).isEmpty());
    }
}
