/*
 * Shared static helpers for the Robolectric tests. They reset to a fresh process on a named
 * device, sign in the administrator from a properties file, and create and re-fetch accounts
 * through Api. They also drive the latest AlertDialog and pump the main looper until a condition
 * holds. App work done in the background posts its results to the main looper, which Robolectric
 * only runs when idled, so tests wait through until(). Dialog helpers always act on the most
 * recent dialog, so the wanted one must be opened just before them.
 */
package com.draneren.iptv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** Test helper: the stand-in's administrator, accounts made by the administrator's calls, waiting. */
public class App {
    /**
     * Counter appended by unique(), so two names made in the same nanosecond window still differ.
     */
    private static int seq;

    public static Context ctx() { return RuntimeEnvironment.getApplication(); }

    /** The administrator that stubs/standin.properties sets, as a deployer creates it. */
    public static String[] admin() throws Exception {
        // The path is relative to the working directory. The email is turned back into a user name
        // with Api.toUser because login takes a user name, as on the login screen.
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/standin.properties")) { p.load(in); }
        return new String[]{Api.toUser(p.getProperty("admin.email")), p.getProperty("admin.password")};
    }

    /** A fresh process: no session in memory, the server config loaded, this phone's id. */
    public static void reset(String device) {
        // Clears the static session so nothing from an earlier login survives. It then reloads
        // config and sets ANDROID_ID, which the app reads as this phone's identity for device
        // slots.
        Session.idToken = null; Session.uid = null; Session.email = null; Session.account = null;
        Api.load(ctx());
        Settings.Secure.putString(ctx().getContentResolver(), Settings.Secure.ANDROID_ID, device);
    }

    /**
     * Signs in anew on every call and returns the fresh idToken, so each call is a network round
     * trip.
     */
    public static String adminToken() throws Exception {
        String[] a = admin();
        return Api.signIn(Api.toEmail(a[0]), a[1]).getString("idToken");
    }

    /**
     * For example, "acc" with a nanoTime ending in 123456 and seq 3 gives "acc123456x3". The
     * modulo keeps names inside the panel's 3-30 character rule.
     */
    public static String unique(String base) { return base + (System.nanoTime() % 1000000) + "x" + (++seq); }

    /** The account that AdminActivity.create makes: the sign-in user, then its document. */
    public static Api.Account account(String user, String pass, long days, int maxDevices) throws Exception {
        // The sign-in user's localId becomes the account document's uid, the same key that fetch()
        // reads back.
        JSONObject acc = Api.signUp(Api.toEmail(user), pass);
        Api.Account a = new Api.Account();
        a.uid = acc.getString("localId");
        a.user = user; a.pass = pass;
        a.created = System.currentTimeMillis();
        // The long literal keeps the multiplication from overflowing int. For example, 10 days
        // adds 864000000 ms to created.
        a.expires = a.created + days * 86400000L;
        a.maxDevices = maxDevices;
        Api.saveAccount(adminToken(), a);
        return a;
    }

    /**
     * Reads the account back from the server. It throws Api.ApiException when the document is
     * gone, with code 404 after deletion.
     */
    public static Api.Account fetch(Api.Account a) throws Exception { return Api.getAccount(adminToken(), a.uid); }

    /** Sets maintenance as the administrator's menu does. */
    public static void maintenance(boolean on) throws Exception {
        String tok = adminToken();
        // Loads the current config first, so the save writes every other field back unchanged and
        // only the maintenance flag and text change.
        Remote.loadConfig(tok);
        Remote.maintenance = on;
        Remote.maintenanceText = on ? "Volvemos pronto" : "";
        Remote.saveConfig(tok);
    }

    /** Signs the administrator in, as on the login screen. */
    public static void adminSession() throws Exception {
        String[] a = admin();
        // Login returns null on success, and the session must then report admin rights, or the
        // helper fails.
        assertTrue(Session.login(ctx(), a[0], a[1]) == null && Session.isAdmin());
    }

    /**
     * The dialog Robolectric recorded last, or null when none has shown since a ShadowAlertDialog
     * reset.
     */
    public static android.app.AlertDialog dialog() {
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks the first item of the latest dialog's list that contains text. */
    public static void pick(String text) {
        // Substring matching lets labels that carry counts or states, such as "(2)", still be
        // found.
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().contains(text)) { shadowOf(dialog()).clickOnItem(i); return; }
        throw new AssertionError("no item " + text + " in " + java.util.Arrays.toString(items));
    }

    /**
     * Clicks the button and then runs what the click posted to the main looper. Background work
     * may still be pending, so callers wait for its toast with until().
     */
    public static void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text fields of the latest dialog. */
    public static java.util.List<android.widget.EditText> fields() {
        java.util.List<android.widget.EditText> out = new java.util.ArrayList<>();
        // Collects the dialog's EditTexts in view order, so index 0 is the first field shown.
        Screens.collect(dialog().getWindow().getDecorView(), android.widget.EditText.class, out);
        return out;
    }

    /**
     * Null until a toast has shown, which is why callers wrap it in String.valueOf.
     */
    public static String toast() { return org.robolectric.shadows.ShadowToast.getTextOfLatestToast(); }

    /** No connection: every request fails to connect. Returns the selector to put back. */
    public static java.net.ProxySelector offline() {
        java.net.ProxySelector before = java.net.ProxySelector.getDefault();
        // Sends every URI through a proxy at a local address where connections fail, and
        // connectFailed ignores the errors. Callers restore the returned selector in a finally
        // block.
        java.net.ProxySelector.setDefault(new java.net.ProxySelector() {
            @Override public java.util.List<java.net.Proxy> select(java.net.URI uri) {
                return java.util.Collections.singletonList(new java.net.Proxy(java.net.Proxy.Type.HTTP,
                        new java.net.InetSocketAddress("127.0.0.1", 9)));
            }
            @Override public void connectFailed(java.net.URI uri, java.net.SocketAddress sa, java.io.IOException e) {}
        });
        return before;
    }

    /** Runs the main looper until cond holds (background work posts back to it). */
    public static void until(BooleanSupplier cond) throws Exception {
        // Allows 20 s. Each pass runs posted tasks, then sleeps 20 ms so background threads can
        // progress. The final assert checks once more, so a condition that becomes true at the
        // deadline still passes and any other outcome fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out", cond.getAsBoolean());
    }
}
