/*
 * Tests signing in and keeping a session against the live account service. Each test resets the
 * app as phone-a and creates an account under a unique name. login fills the first two fields on
 * the login screen and presses its first button, and next peeks at the activity that was started.
 * Sign-in, verify and the guard each return or show a Spanish reason for refusing, and null when
 * all is well. Tests that switch on maintenance or go offline undo it in a finally block, so later
 * tests start normally.
 */
package com.draneren.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ProxySelector;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before public void fresh() { App.reset("phone-a"); }

    private static LoginActivity login(String user, String pass) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        List<EditText> f = Screens.all(a, EditText.class);
        f.get(0).setText(user);
        f.get(1).setText(pass);
        Screens.all(a, Button.class).get(0).performClick();
        return a;
    }

    /**
     * Peeking leaves the started activity in place, so polls can call this over and over.
     */
    private static Intent next(Activity a) { return shadowOf(a).peekNextStartedActivity(); }

    @Test public void rightPasswordOpensHomeAndRecordsTheDevice() throws Exception {
        String u = App.unique("ana");
        Api.Account acc = App.account(u, "secret1", 30, 1);
        LoginActivity a = login(u, "secret1");
        // Sign-in runs in the background, so the move to MainActivity is polled for.
        App.until(() -> next(a) != null);
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        // A successful sign-in records this device's id in the account's devices map and saves the
        // session.
        assertTrue(App.fetch(acc).devices.containsKey("phone-a"));
        assertTrue(Session.hasSaved(a));
    }

    @Test public void loginScreenShowsWhyItRefuses() throws Exception {
        String u = App.unique("bea");
        App.account(u, "secret1", 30, 1);
        LoginActivity a = login("  ", "x");
        // Blank input is refused at once, without a round trip, so no polling is needed here.
        assertTrue(Screens.texts(a.getWindow().getDecorView()).contains("Escribe tu usuario y contraseña"));
        LoginActivity b = login(u, "wrong-pass");
        // A wrong password needs the service's answer, so the message is polled for, and no
        // activity is started.
        App.until(() -> Screens.texts(b.getWindow().getDecorView()).contains("Usuario o contraseña incorrectos"));
        assertNull(next(b));
    }

    @Test public void accountChecksRefuseEachWithItsOwnMessage() throws Exception {
        String u = App.unique("cris");
        Api.Account acc = App.account(u, "secret1", 30, 1);
        acc.blocked = true;
        Api.saveAccount(App.adminToken(), acc, "blocked");
        assertEquals("Tu cuenta está bloqueada. Contacta con el administrador.", Session.login(App.ctx(), u, "secret1"));

        acc.blocked = false;
        // 86400000 ms is one day, so the access ended yesterday.
        acc.expires = System.currentTimeMillis() - 86400000L;
        Api.saveAccount(App.adminToken(), acc, "blocked", "expires");
        assertTrue(Session.login(App.ctx(), u, "secret1").startsWith("Tu acceso venció el "));

        acc.expires = System.currentTimeMillis() + 86400000L;
        Api.saveAccount(App.adminToken(), acc, "expires");
        // This sign-in from phone-a fills the account's only place, so phone-b is then refused
        // with a 1/1 count.
        assertNull(Session.login(App.ctx(), u, "secret1"));          // phone-a takes the one place
        App.reset("phone-b");
        assertEquals("Límite de dispositivos alcanzado (1/1). Pide al administrador que libere uno.",
                Session.login(App.ctx(), u, "secret1"));

        App.maintenance(true);
        try {
            App.reset("phone-a");
            // During maintenance a regular user is refused even on the already registered phone-a,
            // while the administrator still gets in and is marked as admin.
            assertEquals("Volvemos pronto", Session.login(App.ctx(), u, "secret1"));
            String[] admin = App.admin();
            assertNull(Session.login(App.ctx(), admin[0], admin[1]));
            assertTrue(Session.isAdmin());
        } finally { App.maintenance(false); }
    }

    @Test public void entersAgainFromTheSavedSessionAndOfflineWhileValid() throws Exception {
        String u = App.unique("dani");
        App.account(u, "secret1", 30, 1);
        assertNull(Session.login(App.ctx(), u, "secret1"));
        App.reset("phone-a");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // After App.reset the saved session still opens MainActivity with no input at all.
        App.until(() -> next(a) != null);
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());

        // App.offline returns the proxy selector it replaces, and the finally block puts it back.
        ProxySelector before = App.offline();
        try {
            App.reset("phone-a");
            // Offline, relogin succeeds from the saved session and restores the email.
            assertNull(Session.relogin(App.ctx()));
            assertEquals(Api.toEmail(u), Session.email);
            // A fresh sign-in needs the network, so it reports the missing connection instead of
            // judging the password.
            assertEquals("Sin conexión a internet", Session.login(App.ctx(), u, "other-pass"));
        } finally { ProxySelector.setDefault(before); }
    }

    @Test public void guardSendsTheUserBackToLoginWithTheReason() throws Exception {
        String u = App.unique("eva");
        Api.Account acc = App.account(u, "secret1", 30, 1);
        assertNull(Session.login(App.ctx(), u, "secret1"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        acc.blocked = true;
        Api.saveAccount(App.adminToken(), acc, "blocked");
        // Moving the clock on by 61 s lets the guard's periodic check run and see the account that
        // was blocked since.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        App.until(() -> next(c.get()) != null && next(c.get()).getComponent().getClassName().equals(LoginActivity.class.getName()));
        // The reason travels to the login screen in the "msg" extra, and the saved session is
        // cleared.
        assertEquals("Tu cuenta ha sido bloqueada. Contacta con el administrador.", next(c.get()).getStringExtra("msg"));
        assertFalse(Session.hasSaved(App.ctx()));
    }

    @Test public void verifyFindsEveryReasonToEndTheSession() throws Exception {
        String u = App.unique("flor");
        Api.Account acc = App.account(u, "secret1", 30, 2);
        assertNull(Session.login(App.ctx(), u, "secret1"));
        assertNull(Session.verify(App.ctx()));

        // The fresh copy holds the device that was just added, so saving it does not overwrite the
        // devices.
        acc = App.fetch(acc);
        acc.expires = System.currentTimeMillis() - 1000;
        Api.saveAccount(App.adminToken(), acc, "expires");
        assertTrue(Session.verify(App.ctx()).startsWith("Tu acceso venció el "));

        acc.expires = System.currentTimeMillis() + 86400000L;
        acc.devices.clear();
        Api.saveAccount(App.adminToken(), acc, "expires", "devices");
        // Clearing the devices makes this device no longer listed, which verify reports as a
        // disconnection by the administrator.
        assertEquals("El administrador desconectó este dispositivo. Vuelve a entrar con tu usuario.", Session.verify(App.ctx()));

        App.maintenance(true);
        try { assertEquals("Volvemos pronto", Session.verify(App.ctx())); }
        finally { App.maintenance(false); }

        // A new password (the administrator's change): the next sign-in with the old one fails.
        Api.changePassword(Api.signIn(Api.toEmail(u), "secret1").getString("idToken"), "secret2");
        // With tokenTime at zero, verify does not rely on the token it holds, and the changed
        // password then shows in its answer.
        Session.tokenTime = 0;
        assertEquals("Tu contraseña cambió o la cuenta fue eliminada. Vuelve a entrar.", Session.verify(App.ctx()));

        // A current token signed in with the new password lets verify get past the password check,
        // so it then reaches the deleted account.
        Session.tokenTime = System.currentTimeMillis();
        Session.idToken = Api.signIn(Api.toEmail(u), "secret2").getString("idToken");
        Api.deleteAccount(App.adminToken(), acc.uid);
        assertEquals("Esta cuenta ya no existe. Contacta con el administrador.", Session.verify(App.ctx()));
    }

    @Test public void kickClearsTheSessionAndFreesTheDevice() throws Exception {
        String u = App.unique("gil");
        Api.Account acc = App.account(u, "secret1", 30, 1);
        assertNull(Session.login(App.ctx(), u, "secret1"));
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // kick clears the saved session and the email at once. Freeing the device finishes later,
        // so it is polled, and errors while fetching count as not yet.
        Guard.kick(m, "Adiós");
        assertFalse(Session.hasSaved(m));
        assertNull(Session.email);
        App.until(() -> { try { return App.fetch(acc).devices.isEmpty(); } catch (Exception e) { return false; } });
        assertNotNull(next(m));
    }
}
