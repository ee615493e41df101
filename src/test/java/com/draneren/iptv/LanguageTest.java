/*
 * Drives the language picker end to end. It signs in, checks the picker's title on the home row
 * and the labels on the login screen, and then chooses English. It waits until the app ends its
 * process, which KeepAlive turns into a SecurityException, and reruns I18n.init the way a fresh
 * process would. Login, channels, catalog and home texts must then come from the written
 * i18n_en.json, and switching back to Spanish must restore the source texts. Without KeepAlive
 * installed, choose would end the whole JVM.
 */
package com.draneren.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /** Picks a language in the dialog and runs until the app ends its process; then the system relaunches it. */
    private static void choose(LoginActivity a, String item) throws Exception {
        // The " · Language" suffix is the same in every language, so this finds the picker's entry
        // whichever language is current.
        for (TextView t : Screens.all(a, TextView.class))
            if (t.getText().toString().endsWith(" · Language")) t.performClick();
        try {
            App.pick(item);
            // The loop only ends by an exception: the restart's SecurityException, or the
            // AssertionError below once the 240 s bound passes. The bound is wide enough for every
            // source text to be translated.
            long end = System.currentTimeMillis() + 240000;   // apertium takes about 0.15 s a text
            while (System.currentTimeMillis() < end) {
                // Idling runs whatever has been posted to the main looper, so work handed back to
                // the main thread can go on to the restart.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            throw new AssertionError("the app did not restart");
        } catch (SecurityException restarted) {
            // The message ties the exception to KeepAlive's I18n case rather than to some other
            // SecurityException.
            assertTrue(restarted.getMessage().contains("I18n.restart"));
        }
        // Before exiting, the app must already have started LoginActivity, which is the screen a
        // relaunch would open.
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The JVM lives on, so the new process's start-up is replayed by hand here; it loads the
        // language just chosen.
        I18n.init(App.ctx());                      // the new process: OreiclApp.onCreate
    }

    @Test public void theWholeAppSwitchesLanguageAndBack() throws Exception {
        App.reset("phone-a");
        String u = App.unique("idioma");
        App.account(u, "secret1", 30, 1);
        assertEquals(null, Session.login(App.ctx(), u, "secret1"));
        ChannelsTest.tap(HomeTest.home(), "lang");                 // the home row offers the same picker
        // The title carries both languages, so the picker can be recognised whatever the current
        // language is.
        assertEquals("🌐 Elige tu idioma · Language", String.valueOf(shadowOf(App.dialog()).getTitle()));
        App.dialog().dismiss();

        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (TextView t : Screens.all(a, TextView.class))
            if (t.getText().toString().endsWith(" · Language")) t.performClick();
        CharSequence[] items = shadowOf(App.dialog()).getItems();
        assertEquals("✓ Español", items[0].toString());
        // The current language is marked with ✓. The others show their own name, then their name
        // in the current language. The Arrays.toString message shows the whole list if the check
        // fails.
        assertEquals(Arrays.toString(items), "English  ·  inglés", items[1].toString());   // no Italian in apertium
        assertEquals("Português  ·  portugués", items[2].toString());
        App.dialog().dismiss();

        choose(a, "English");
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        JSONObject en = new JSONObject(M3U.readAll(new FileInputStream(new File(a.getFilesDir(), "i18n_en.json"))));
        // i18n_source.json is an array of the Spanish source texts, and i18n_en.json maps each of
        // them to its translation, so the two counts must match.
        assertEquals(new org.json.JSONArray(M3U.readAll(a.getAssets().open("i18n_source.json"))).length(), en.length());
        assertEquals("en", I18n.lang());

        LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = Screens.all(b, EditText.class).get(0);
        // The file's keys are the Spanish source texts, so looking up "Usuario" gives the
        // translation the login hint must show.
        assertEquals(en.getString("Usuario"), user.getHint().toString());
        // Guards against a translation equal to its source, which would make the check above pass
        // without anything being switched.
        assertNotEquals("Usuario", user.getHint().toString());
        assertEquals(en.getString("Entrar"), Screens.all(b, Button.class).get(0).getText().toString());
        ChannelsActivity ch = Robolectric.buildActivity(ChannelsActivity.class,
                new Intent(b, ChannelsActivity.class).putExtra("favorites", true)).setup().get();
        // Only the part after the "🔍 " prefix is translated, and that part comes from a layout
        // attribute rather than from code.
        assertEquals("🔍 " + en.getString("Buscar canal o número"),
                ((EditText) ch.findViewById(R.id.search)).getHint().toString());   // a layout's hint
        CatalogActivity cat = Robolectric.buildActivity(CatalogActivity.class,
                new Intent(b, CatalogActivity.class).putExtra("mode", "countries")).setup().get();
        assertTrue(((TextView) cat.findViewById(R.id.status)).getText().toString().startsWith("18 "));
        String rows = Screens.texts(HomeTest.home().findViewById(R.id.list));   // the row adapter's subtitles
        // The newlines on both sides make the subtitle match a whole line of Screens.texts, not a
        // piece of a longer text.
        assertTrue(rows, rows.contains("\n" + en.getString("Tus canales guardados") + "\n"));

        // The switch back takes the same restart path, after which the login hint is the
        // untranslated source again.
        choose(b, "Español");
        assertEquals("es", I18n.lang());
        LoginActivity c = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Usuario", Screens.all(c, EditText.class).get(0).getHint().toString());
    }
}
