/*
 * Checks the home screen: the order of its rows, the promo carousel and its click count, the
 * update prompt followed by the notice, and the custom lists the administrator adds or deletes for
 * every user. home() is the entry point. It clears recorded dialogs, makes sure the server config
 * exists with maintenance off and marks the lists as not loaded. It then waits until the number of
 * "custom" rows equals the loaded list count. Tests write shared server config and promos and
 * restore the config in finally.
 */
package com.draneren.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before public void fresh() { App.reset("phone-a"); }

    /**
     * Collects each row's kind (index 2), skipping header views.
     */
    static List<String> kinds(MainActivity m) {
        List<String> out = new ArrayList<>();
        for (String[] r : rows(m)) out.add(r[2]);
        return out;
    }

    static List<String[]> rows(MainActivity m) {
        ListView l = m.findViewById(R.id.list);
        List<String[]> out = new ArrayList<>();
        for (int i = l.getHeaderViewsCount(); i < l.getAdapter().getCount(); i++) out.add((String[]) l.getAdapter().getItem(i));
        return out;
    }

    /** Opens the home screen and waits for its remote config and promos. */
    static MainActivity home() throws Exception {
        // Forgets earlier dialogs, so getLatestAlertDialog only sees what this home screen opens.
        ShadowAlertDialog.reset();
        App.maintenance(false);                       // config/app exists (the administrator saved it once)
        // An unparseable value makes the wait fail with JSONException until the screen's own load
        // replaces it with real JSON.
        Remote.lists = "not loaded";
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        App.until(() -> {   // the loaded lists are on screen
            try { return Collections.frequency(kinds(m), "custom") == new org.json.JSONArray(Remote.lists).length(); }
            catch (org.json.JSONException notLoaded) { return false; }
        });
        // After the lists are shown, runs the looper a few more times so the promo results posted
        // later also land.
        for (int i = 0; i < 10; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        return m;
    }

    private static Remote.Promo promo(String id, String title, boolean active, long order) throws Exception {
        Remote.Promo p = new Remote.Promo();
        p.id = id; p.title = title; p.url = "promo.example/" + id; p.active = active; p.order = order;
        // Picks the image in turn by order: order 1 uses b2, order 2 uses b3 and order 3 uses b1.
        p.image = Remote.assetBase64(App.ctx(), "promos/b" + (order % 3 + 1) + ".jpg");
        Remote.savePromo(App.adminToken(), p);
        return p;
    }

    @Test public void homeShowsRowsCarouselAndNotices() throws Exception {
        String u = App.unique("home");
        App.account(u, "secret1", 30, 1);
        String tag = App.unique("pr");
        // Deletes every existing promo so only the three made here can appear in the carousel.
        for (Remote.Promo p : Remote.loadPromos(App.adminToken(), false)) Remote.deletePromo(App.adminToken(), p.id);
        promo(tag + "a", "Uno", true, 1);
        promo(tag + "b", "Dos", true, 2);
        promo(tag + "c", "Pausado", false, 3);
        String tok = App.adminToken();
        Remote.loadConfig(tok);
        // Publishes an update and a notice. Both prompts should show on home, the update first.
        Remote.latestCode = 5; Remote.latestUrl = "https://apk.example/5.apk"; Remote.latestName = "5.0";
        Remote.noticeText = "Hola a todos"; Remote.noticeId = 77;
        Remote.saveConfig(tok);
        try {
            assertNull(Session.login(App.ctx(), u, "secret1"));
            Channel last = new Channel(); last.name = "Canal Uno"; last.url = "https://x.example/1.m3u8";
            Store.setLastPlayed(App.ctx(), last);
            MainActivity m = home();
            List<String> k = kinds(m);
            assertEquals(List.of("last", "cats", "countries", "classic", "fav"), k.subList(0, 5));
            assertEquals(List.of("preset", "lang"), k.subList(k.size() - 2, k.size()));

            // Reads the private carousel image through reflection, since the activity doesn't
            // expose it.
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField("promoImg");
            f.setAccessible(true);
            ImageView carousel = (ImageView) f.get(m), img = carousel;
            App.until(() -> ((View) carousel.getParent()).getVisibility() == View.VISIBLE);
            String first = String.valueOf(img.getContentDescription());
            assertTrue(first.equals("Uno") || first.equals("Dos"));
            // After 6 s the carousel must have moved to the other active promo, and the paused
            // promo never appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertNotEquals(first, String.valueOf(img.getContentDescription()));   // rotates, the paused one never shows
            String shown = String.valueOf(img.getContentDescription());
            String id = shown.equals("Uno") ? tag + "a" : tag + "b";
            img.performClick();
            Intent open = shadowOf(m).getNextStartedActivity();
            assertEquals("https://promo.example/" + id, open.getDataString());
            // The click count is updated on the server in the background, so this polls until it
            // reads 1 and treats failed reads as not yet.
            App.until(() -> { try {
                for (Remote.Promo p : Remote.loadPromos(App.adminToken(), false)) if (p.id.equals(id)) return p.clicks == 1;
                return false; } catch (Exception e) { return false; } });

            // The update prompt first; "Omitir esta versión" is remembered, then the notice shows.
            App.until(() -> App.dialog() != null);
            assertTrue(shadowOf(App.dialog()).getTitle().toString().startsWith("🔄 Nueva versión 5.0"));
            // The neutral button skips this version and is remembered, so the next home shows the
            // notice instead.
            App.press(DialogInterface.BUTTON_NEUTRAL);
            m = home();
            App.until(() -> App.dialog() != null);
            assertEquals("📢 Aviso", shadowOf(App.dialog()).getTitle().toString());
            App.press(DialogInterface.BUTTON_POSITIVE);
            m = home();
            // After the notice is acknowledged, a third home shows no dialog at all.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            // Restores an empty update and notice even if an assertion fails, so later home
            // screens open without prompts.
            Remote.loadConfig(tok);
            Remote.latestCode = 0; Remote.latestUrl = ""; Remote.noticeText = "";
            Remote.saveConfig(tok);
        }
    }

    @Test public void listsAddedByTheAdministratorReachEveryUser() throws Exception {
        String u = App.unique("lists");
        App.account(u, "secret1", 30, 1);
        App.adminSession();
        MainActivity admin = home();
        // The add button shows only for the administrator. A non-http link is rejected first, then
        // an https link is saved for every user.
        Button add = admin.findViewById(R.id.add);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        App.fields().get(0).setText("Mi lista " + u);
        App.fields().get(1).setText("ftp://lista.example/a.m3u");
        App.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("La URL debe empezar por http:// o https://", App.toast());
        add.performClick();
        App.fields().get(0).setText("Mi lista " + u);
        App.fields().get(1).setText("https://lista.example/" + u + ".m3u");
        App.press(DialogInterface.BUTTON_POSITIVE);
        App.until(() -> "Lista añadida: ya la ven todos tus usuarios".equals(App.toast()));

        App.reset("phone-a");
        assertNull(Session.login(App.ctx(), u, "secret1"));
        MainActivity user = home();
        // The same list reaches the user with a folder prefix, and the user has no add button.
        assertEquals(View.GONE, user.findViewById(R.id.add).getVisibility());
        assertTrue(names(user).contains("📁 Mi lista " + u));

        App.reset("admin-phone");
        App.adminSession();
        admin = home();
        ListView l = admin.findViewById(R.id.list);
        // names() skips header views, so the header count is added back to get the adapter
        // position for the long press.
        int pos = names(admin).indexOf("📁 Mi lista " + u) + l.getHeaderViewsCount();
        l.getOnItemLongClickListener().onItemLongClick(l, null, pos, pos);
        // Confirms the deletion, after which the user's home no longer lists it.
        App.press(DialogInterface.BUTTON_POSITIVE);
        App.until(() -> "Lista borrada para todos".equals(App.toast()));

        App.reset("phone-a");
        assertNull(Session.login(App.ctx(), u, "secret1"));
        assertFalse(names(home()).contains("📁 Mi lista " + u));
    }

    /**
     * Collects each row's shown name (index 0), skipping header views.
     */
    static List<String> names(MainActivity m) {
        List<String> out = new ArrayList<>();
        for (String[] r : rows(m)) out.add(r[0]);
        return out;
    }
}
