/*
 * Tests the channel list screen and the home rows that open it. They cover merging a country
 * playlist with FreeTV channels, numbering, filtering by text, group and language, favourites,
 * typed channel numbers and the offline cached copy. open() waits for one of three end states: the
 * loaded count, the error mark or the empty-favourites text. Each test starts as a fresh process
 * on phone-a.
 */
package com.draneren.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ProxySelector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    @Before public void fresh() { App.reset("phone-a"); }

    /**
     * Accepting the error and empty states lets tests of those paths return at once instead of
     * timing out.
     */
    static ChannelsActivity open(Intent i) throws Exception {
        ChannelsActivity a = Robolectric.buildActivity(ChannelsActivity.class, i).setup().get();
        App.until(() -> status(a).contains(" canales · ") || status(a).contains("❌") || status(a).contains("Aún no"));
        return a;
    }

    static Intent list(String url) { return new Intent(App.ctx(), ChannelsActivity.class).putExtra("url", url).putExtra("title", "T"); }

    static String status(ChannelsActivity a) { return ((TextView) a.findViewById(R.id.status)).getText().toString(); }

    static List<Channel> shown(ChannelsActivity a) {
        ListView l = a.findViewById(R.id.list);
        List<Channel> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) out.add((Channel) l.getAdapter().getItem(i));
        return out;
    }

    static Channel byName(ChannelsActivity a, String name) {
        for (Channel c : shown(a)) if (c.name.equals(name)) return c;
        throw new AssertionError(name);
    }

    static String row(ChannelsActivity a, int i) {
        ListView l = a.findViewById(R.id.list);
        return Screens.texts(l.getAdapter().getView(i, null, l));
    }

    /**
     * Channels keep the numbers the playlist gives them (Latina 2, América TV 4, TV Perú 7). The
     * geo-blocked copy and the FreeTV additions are numbered after 9.
     */
    @Test public void aCountryListIsMergedNamedNumberedAndFiltered() throws Exception {
        ChannelsActivity a = open(list("https://iptv-org.github.io/iptv/countries/pe.m3u").putExtra("country", "PE"));
        assertEquals(2, byName(a, "Latina").num);
        assertEquals(4, byName(a, "América TV").num);
        assertEquals(7, shown(a).get(3).num);                       // TV Perú, the list's own
        assertEquals("https://iptv-org.github.io/media/live.m3u8?c=TVPeru.pe", shown(a).get(3).url);
        assertEquals(9, byName(a, "ATV HD").num);                   // not the geo-blocked one
        assertTrue(byName(a, "ATV [Geo-blocked]").num > 9);
        assertTrue(byName(a, "Exitosa Noticias").num > 9);          // merged from Free-TV
        assertEquals("Noticias", byName(a, "Willax").group);
        assertEquals("WillaxPlayer/2.0", byName(a, "Willax").userAgent);
        assertEquals("https://canaln.example/", byName(a, "Canal N").referrer);
        // A row shows its group and languages joined by " · ".
        assertTrue(row(a, 3).contains("General · Español · Quechua"));
        assertEquals(10, shown(a).size());

        EditText search = a.findViewById(R.id.search);
        // "atv" matches both ATV entries, so the text search ignores case.
        search.setText("atv");
        assertEquals(2, shown(a).size());
        // A digit-only query also matches by channel number, so "5" puts channel 5 first.
        search.setText("5");
        assertEquals("Panamericana", shown(a).get(0).name);
        // Eleven digits match no channel number and no name, so the list is empty.
        search.setText("12345678901");                             // past an int: no channel
        assertEquals(0, shown(a).size());
        search.setText("");
        Spinner groups = a.findViewById(R.id.groups), langs = a.findViewById(R.id.langs);
        // Spinner selections reach the screen through the main looper, so it is idled before the
        // list is read.
        groups.setSelection(((android.widget.ArrayAdapter<String>) groups.getAdapter()).getPosition("Noticias"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, shown(a).size());                          // Willax, Canal N, Exitosa
        groups.setSelection(0);
        // Language items carry counts: all 10 shown channels are Spanish and 2 are Quechua.
        assertEquals("🗣️ Español (10)", langs.getAdapter().getItem(1));
        assertEquals("🗣️ Quechua (2)", langs.getAdapter().getItem(2));
        langs.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shown(a).size());                          // both TV Perú
        langs.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        ListView l = a.findViewById(R.id.list);
        // A long press toggles the favourite: the first adds it with a toast, the second removes
        // it.
        l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
        assertEquals("⭐ Añadido a favoritos", App.toast());
        assertTrue(Store.isFavorite(a, shown(a).get(0)));
        l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
        assertFalse(Store.isFavorite(a, shown(a).get(0)));

        l.requestFocus();
        // Typed digits are collected and only acted on after a pause, which is why the clock is
        // advanced by 1.6 s. Digit 9 starts the player at ATV HD, and 8 reports a missing channel.
        a.onKeyDown(KeyEvent.KEYCODE_9, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals("ATV HD", Store.playing.get(play.getIntExtra("index", -1)).name);
        a.onKeyDown(KeyEvent.KEYCODE_8, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals("No existe el canal 8", App.toast());
        // Ten 4s exceed the int range, yet the screen still reports the number as missing, with
        // every digit in the toast.
        for (int i = 0; i < 10; i++) a.onKeyDown(KeyEvent.KEYCODE_4, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals("No existe el canal 4444444444", App.toast());

        search.setText("tv");
        // A tap in a filtered list hands that filtered list to the player as Store.playing, with
        // the tapped row's index.
        shadowOf(l).performItemClick(1);
        play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(shown(a), Store.playing);
        assertEquals(1, play.getIntExtra("index", -1));
    }

    @Test public void offlineTheCachedCopyIsShown() throws Exception {
        String url = "https://iptv-org.github.io/iptv/countries/it.m3u";
        // The first open is online and leaves a cached copy of the Italian list.
        assertEquals(9, shown(open(list(url))).size());
        ProxySelector before = App.offline();
        try {
            // Offline, the cached copy loads with the playlist's own numbers, 1, 48 and 49.
            ChannelsActivity a = open(list(url).putExtra("country", "IT"));
            assertEquals(1, byName(a, "Rai 1").num);
            assertEquals(48, byName(a, "Rai News 24").num);
            assertEquals(49, byName(a, "Telelombardia").num);
            // This list was never loaded, so there is no cache and the error status shows.
            ChannelsActivity b = open(list("https://iptv-org.github.io/iptv/countries/nz.m3u"));
            assertTrue(status(b).startsWith("❌ No se pudo cargar la lista: "));
        } finally { ProxySelector.setDefault(before); }
    }

    /**
     * The arguments are country, category and a flag that takes every entry. Names with circled
     * letters are dropped, and the group is derived from the entry's group or, failing that, from
     * its name.
     */
    @Test public void freeTvJoinsByCountryCategoryOrAll() {
        List<Channel> l = new ArrayList<>();
        FreeTV.merge(App.ctx(), l, "IT", null, false);
        List<String> names = new ArrayList<>();
        for (Channel c : l) names.add(c.name);
        assertEquals(List.of("Rai 1", "RaiPlay Film", "Cartoonito", "Motor Trend"), names);   // circled letters dropped
        assertEquals("general", l.get(0).group);
        assertEquals("movies", l.get(1).group);       // VOD Italy → movies, by its group
        assertEquals("animation", l.get(2).group);    // by its name
        l.clear();
        FreeTV.merge(App.ctx(), l, null, "news", false);
        assertEquals(2, l.size());                    // DW Español (group), Exitosa Noticias (name)
        l.clear();
        FreeTV.merge(App.ctx(), l, null, null, true);
        // Merging everything gives 7 channels, the same 7 the world row adds later.
        assertEquals(7, l.size());                    // all but the YouTube one
    }

    /**
     * Marks two channels as favourites directly in Store. The favourites view numbers them by
     * position, renumbers after a removal, and shows the empty text once none remain.
     */
    @Test public void favouritesAreNumberedAndUnmarkingRemovesThem() throws Exception {
        for (String n : new String[]{"Uno", "Dos"}) {
            Channel c = new Channel(); c.name = n; c.url = "https://iptv-org.github.io/media/clip.mkv?fav=" + n;
            Store.toggleFavorite(App.ctx(), c);
        }
        ChannelsActivity a = open(new Intent(App.ctx(), ChannelsActivity.class).putExtra("favorites", true));
        assertEquals(2, shown(a).size());
        assertEquals(2, shown(a).get(1).num);
        ListView l = a.findViewById(R.id.list);
        l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
        assertEquals(1, shown(a).size());
        assertEquals("Dos", shown(a).get(0).name);
        assertEquals(1, shown(a).get(0).num);
        l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
        assertEquals("Aún no tienes favoritos. Mantén pulsado un canal para añadirlo.", status(a));
    }

    /**
     * Skips header views and taps the first row whose kind (index 2) equals the given kind, then
     * returns the activity that tap started.
     */
    static Intent tap(MainActivity m, String kind) {
        ListView l = m.findViewById(R.id.list);
        for (int i = l.getHeaderViewsCount(); i < l.getAdapter().getCount(); i++)
            if (((String[]) l.getAdapter().getItem(i))[2].equals(kind)) { shadowOf(l).performItemClick(i); break; }
        return shadowOf(m).getNextStartedActivity();
    }

    @Test public void homeRowsOpenTheirLists() throws Exception {
        // Saves one custom Argentina list to the server config and logs in a user with a
        // last-played channel, so the home screen shows the "custom" and "last" rows. The lists
        // are set back to an empty array at the end.
        String tok = App.adminToken();
        Remote.loadConfig(tok);
        Remote.lists = "[{\"n\":\"Argentina\",\"u\":\"https://iptv-org.github.io/iptv/countries/ar.m3u\"}]";
        Remote.saveConfig(tok);
        String u = App.unique("rows");
        App.account(u, "secret1", 30, 1);
        assertEquals(null, Session.login(App.ctx(), u, "secret1"));
        Channel last = new Channel(); last.name = "Rai 3"; last.url = "https://iptv-org.github.io/media/live.m3u8?c=Rai3.it";
        Store.setLastPlayed(App.ctx(), last);
        MainActivity m = HomeTest.home();

        ChannelsActivity films = open(tap(m, "classic"));
        assertEquals("Nosferatu (1922)", shown(films).get(0).name);
        assertEquals(4, shown(films).size());
        Intent world = tap(m, "preset");
        assertTrue(world.getBooleanExtra("everything", false));
        // The world row sets "everything": 38 channels from every country list plus 7 from FreeTV.
        assertEquals(38 + 7, shown(open(world)).size());           // every country's channels and Free-TV's
        assertEquals(2, shown(open(tap(m, "custom"))).size());
        Intent play = tap(m, "last");
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The last-played row starts the player directly, with that one channel first in
        // Store.playing.
        assertEquals("Rai 3", Store.playing.get(0).name);
        Remote.lists = "[]";
        Remote.saveConfig(tok);
    }
}
