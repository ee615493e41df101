/*
 * Drives the administrator panel under Robolectric against the backend that the App helpers sign
 * into. The tests cover the account list, account creation, each per-account action and the app
 * configuration menu. Each test starts as a fresh process signed in as administrator, and open()
 * waits until the status line reports loaded counts. The tests then act through the list, the
 * latest dialog and toasts, and re-fetch accounts with an admin token to check what the panel
 * saved. Accounts get unique names so a search isolates them in a shared store, and a dialog must
 * be opened right before App.pick or App.press reads it.
 */
package com.draneren.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    /**
     * Controller of the panel under test. open() sets it and every helper below reads it, so
     * open() must run before them.
     */
    private ActivityController<AdminActivity> panel;

    /**
     * Clears the static session, reloads config and sets this device's id, then logs in the
     * administrator so the panel opens with admin rights.
     */
    @Before public void admin() throws Exception {
        App.reset("admin-phone");
        App.adminSession();
    }

    /**
     * setup() creates and resumes the activity, but accounts load in the background. So this waits
     * (up to 20 s through App.until) for the counts segment that only appears once loading ends.
     */
    private AdminActivity open() throws Exception {
        panel = Robolectric.buildActivity(AdminActivity.class).setup();
        App.until(() -> status().contains(" cuentas · ✅ "));
        return panel.get();
    }

    /**
     * Once loaded, the text has the form "N cuentas · ✅ N activas · ⛔ N vencidas/bloqueadas",
     * which the list test matches with a regex.
     */
    private String status() { return ((TextView) panel.get().findViewById(R.id.status)).getText().toString(); }

    /**
     * Tests read shown() right after calling this, so they rely on the panel filtering as the text
     * changes, without a looper pass.
     */
    private void search(String q) { ((EditText) panel.get().findViewById(R.id.search)).setText(q); }

    /**
     * Reads the adapter's items rather than row views, so it returns the filtered and sorted data
     * even for rows not laid out on screen.
     */
    private List<Api.Account> shown() {
        ListView l = panel.get().findViewById(R.id.list);
        List<Api.Account> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) out.add((Api.Account) l.getAdapter().getItem(i));
        return out;
    }

    /**
     * Builds row i's view fresh (no recycled view) and joins its texts with Screens.texts, so
     * assertions see exactly what that row would display.
     */
    private String row(int i) {
        ListView l = panel.get().findViewById(R.id.list);
        return Screens.texts(l.getAdapter().getView(i, null, l));
    }

    /**
     * Matches the first button whose label contains the text, so labels can carry icons or extra
     * words. Throws AssertionError naming the text when no button matches.
     */
    private Button button(String text) {
        for (Button b : Screens.all(panel.get(), Button.class)) if (b.getText().toString().contains(text)) return b;
        throw new AssertionError(text);
    }

    /** Opens the actions of the account shown first for the search q. */
    private void actions(String q) throws Exception {
        search(q);
        // Waits for at least one match so the click at position 0 lands on an account. With
        // several matches the first one in list order would be used, which is why callers pass
        // unique names.
        App.until(() -> !shown().isEmpty());
        ListView l = panel.get().findViewById(R.id.list);
        // The click opens the account's action dialog, which becomes the latest dialog that
        // App.pick then reads.
        shadowOf(l).performItemClick(0);
    }

    /**
     * Three tagged accounts expire in 90, 3 and 30 days, and the 30-day one is also blocked and
     * given a note. Sorting by expiry therefore gives the 3-day, 30-day, then 90-day account.
     */
    @Test public void accountsListShowsStatesSortedSearchedAndReloadsEveryMinute() throws Exception {
        String tag = App.unique("lst");
        Api.Account late = App.account(tag + "a", "secret1", 90, 1);
        Api.Account soon = App.account(tag + "b", "secret1", 3, 2);
        Api.Account gone = App.account(tag + "c", "secret1", 30, 1);
        gone.blocked = true; gone.note = "prima de Lima " + tag;
        // Passes the names of the two changed fields along with the account to the save call.
        Api.saveAccount(App.adminToken(), gone, "blocked", "note");
        open();
        search(tag);
        List<Api.Account> s = shown();
        assertEquals(3, s.size());
        assertEquals(soon.uid, s.get(0).uid);            // by expiry
        assertEquals(late.uid, s.get(2).uid);
        // Row 0 is the 3-day account, with no login yet, so it should show the warning mark, the
        // never-connected text and 0 of its 2 devices.
        assertTrue(row(0).contains("⚠️") && row(0).contains("Nunca se ha conectado") && row(0).contains("📱 0/2"));
        assertTrue(row(1).contains("⛔") && row(1).contains("Bloqueada"));
        assertTrue(row(2).contains("✅") && row(2).contains("Vence el "));
        // Lower-case words from the note still find the account, so the search covers notes and
        // ignores case.
        search("prima de lima " + tag);
        assertEquals(1, shown().size());
        assertTrue(status().matches("\\d+ cuentas · ✅ \\d+ activas · ⛔ \\d+ vencidas/bloqueadas"));

        App.account(tag + "d", "secret1", 30, 1);
        search(tag);
        // The fourth account exists only on the server until the panel reloads. Advancing the main
        // looper clock by 61 s lets the once-a-minute reload fire, and the wait then expects all
        // four tagged accounts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        App.until(() -> shown().size() == 4);
    }

    /**
     * Checks validation in order: a user name with a space fails first, then a 5-character
     * password fails the 6-character minimum. Each failed press leaves a toast, so the dialog is
     * reopened before the next try.
     */
    @Test public void newAccountChecksItsFieldsCreatesItAndSharesTheAccess() throws Exception {
        open();
        String u = App.unique("nueva");
        button("Nueva cuenta").performClick();
        App.fields().get(0).setText("no vale");
        App.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Usuario: 3-30 letras/números, sin espacios", App.toast());
        button("Nueva cuenta").performClick();
        App.fields().get(0).setText(u);
        App.fields().get(1).setText("12345");
        App.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("La contraseña debe tener al menos 6 caracteres", App.toast());
        button("Nueva cuenta").performClick();
        App.fields().get(0).setText(u);
        App.fields().get(1).setText("clave99");
        App.fields().get(2).setText("vecina");
        App.press(DialogInterface.BUTTON_POSITIVE);
        // Creation runs in the background and ends by starting a share chooser. The access text is
        // the EXTRA_TEXT of the intent wrapped inside that chooser.
        App.until(() -> shadowOf(panel.get()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(panel.get()).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("👤 Usuario: " + u) && text.contains("🔑 Contraseña: clave99") && text.contains("📱 Dispositivos: 1"));
        String uid = Api.signIn(Api.toEmail(u), "clave99").getString("localId");
        Api.Account a = Api.getAccount(App.adminToken(), uid);
        assertEquals("vecina", a.note);
        // Times are in milliseconds, so dividing by 86400000 gives days. For example, 2592000000
        // ms rounds to 30, the term chosen when the duration is left as is.
        assertEquals(30, Math.round((a.expires - a.created) / 86400000.0));   // "1 mes", the default
    }

    @Test public void accountActionsChangeTheAccount() throws Exception {
        String u = App.unique("acc");
        // A 10-day, 2-device account. Logging in from phone-a takes one device slot, which is why
        // the devices entry later reads "(1)". The device reset wipes the admin session, so it is
        // signed in again.
        Api.Account a = App.account(u, "secret1", 10, 2);
        App.reset("phone-a");
        assertNull(Session.login(App.ctx(), u, "secret1"));
        App.reset("admin-phone");
        App.adminSession();
        open();

        actions(u);
        App.pick("Enviar datos de acceso");
        // Sending the access data starts the chooser without a background step, so it is asserted
        // straight away.
        assertTrue(shadowOf(panel.get()).getNextStartedActivity().getAction().equals(Intent.ACTION_CHOOSER));

        long before = App.fetch(a).expires;
        actions(u);
        App.pick("Renovar");
        App.pick("+ 7 días");
        // Compares only the first 15 characters, the length of "Ahora vence el ", because the date
        // follows. String.valueOf turns a missing toast into "null" so the check can run before
        // any toast appears.
        App.until(() -> "Ahora vence el ".regionMatches(0, String.valueOf(App.toast()), 0, 15));
        // Renewal adds exactly 7 × 86400000 ms to the previous expiry, not to the current time.
        // For example, 10 days from creation becomes 17 days.
        assertEquals(before + 7 * 86400000L, App.fetch(a).expires);

        actions(u);
        App.pick("Cambiar nº de dispositivos");
        App.pick("4 dispositivos");
        App.until(() -> String.valueOf(App.toast()).startsWith("Límite: 4"));
        assertEquals(4, App.fetch(a).maxDevices);

        actions(u);
        // The device dialog's message mentions connections, and its positive button frees that one
        // device.
        App.pick("Dispositivos y horarios (1)");
        App.pick("Conectado ahora");
        assertTrue(shadowOf(App.dialog()).getMessage().toString().contains("conexiones"));
        App.press(DialogInterface.BUTTON_POSITIVE);          // free this device
        App.until(() -> "Dispositivo liberado".equals(App.toast()));
        assertTrue(App.fetch(a).devices.isEmpty());

        actions(u);
        // The action label flips between "Bloquear ahora" and "Desbloquear" with the blocked flag,
        // and each choice is confirmed on the server.
        App.pick("Bloquear ahora");
        App.until(() -> "Cuenta bloqueada".equals(App.toast()));
        assertTrue(App.fetch(a).blocked);
        actions(u);
        App.pick("Desbloquear");
        App.until(() -> "Cuenta desbloqueada".equals(App.toast()));
        assertFalse(App.fetch(a).blocked);

        actions(u);
        App.pick("Cambiar nota");
        App.fields().get(0).setText("tío Juan");
        App.press(DialogInterface.BUTTON_POSITIVE);
        App.until(() -> "Nota guardada".equals(App.toast()));
        assertEquals("tío Juan", App.fetch(a).note);
    }

    @Test public void passwordDevicesAndDeletion() throws Exception {
        // Both phones log in, so the account holds two device slots and the entry reads "(2)". The
        // neutral button then frees all of them at once.
        String u = App.unique("pwd");
        Api.Account a = App.account(u, "secret1", 10, 2);
        for (String phone : new String[]{"phone-a", "phone-b"}) {
            App.reset(phone);
            assertNull(Session.login(App.ctx(), u, "secret1"));
        }
        App.reset("admin-phone");
        App.adminSession();
        open();
        actions(u);
        App.pick("Dispositivos y horarios (2)");
        App.press(DialogInterface.BUTTON_NEUTRAL);           // free all
        App.until(() -> "Todos los dispositivos liberados".equals(App.toast()));
        assertTrue(App.fetch(a).devices.isEmpty());

        App.reset("phone-a");
        // Logs in from phone-a again so a device exists before the password change. This lets the
        // test show that the change empties the device list.
        assertNull(Session.login(App.ctx(), u, "secret1"));
        App.reset("admin-phone");
        App.adminSession();
        actions(u);
        App.pick("Cambiar contraseña");
        App.fields().get(0).setText("nueva77");
        App.press(DialogInterface.BUTTON_POSITIVE);
        App.until(() -> "Contraseña cambiada".equals(App.toast()));
        assertNotNull(Api.signIn(Api.toEmail(u), "nueva77"));
        assertTrue(App.fetch(a).devices.isEmpty());           // its sessions are cut

        actions(u);
        App.pick("Eliminar cuenta");
        App.press(DialogInterface.BUTTON_POSITIVE);
        App.until(() -> "Cuenta eliminada".equals(App.toast()));
        // After deletion the document read fails with 404 and the sign-in user no longer exists.
        // The AssertionError in each try is not an ApiException, so it escapes the catch and fails
        // the test.
        try { App.fetch(a); throw new AssertionError("document still there"); }
        catch (Api.ApiException e) { assertEquals(404, e.code); }
        try { Api.signIn(Api.toEmail(u), "nueva77"); throw new AssertionError("sign-in user still there"); }
        catch (Api.ApiException e) { assertEquals("EMAIL_NOT_FOUND", e.reason); }
    }

    /**
     * Opens the configuration dialog and waits until it shows with its title, since the later
     * picks read the latest dialog.
     */
    private void appMenu() throws Exception {
        button("App: aviso").performClick();
        App.until(() -> App.dialog() != null && App.dialog().isShowing()
                && shadowOf(App.dialog()).getTitle().toString().contains("Configuración de la app"));
    }

    @Test public void appMenuPublishesNoticeMaintenanceAndUpdate() throws Exception {
        open();
        appMenu();
        App.pick("Aviso para todos");
        App.fields().get(0).setText("Mañana sin servicio");
        App.press(DialogInterface.BUTTON_POSITIVE);
        App.until(() -> "Aviso publicado".equals(App.toast()));
        // Clearing the static text first proves that loadConfig brought the notice back from the
        // server.
        Remote.noticeText = "";
        Remote.loadConfig(App.adminToken());
        assertEquals("Mañana sin servicio", Remote.noticeText);
        appMenu();
        // While a notice is published the item gains "(activo)", and the neutral button removes
        // the notice.
        App.pick("Aviso para todos (activo)");
        App.press(DialogInterface.BUTTON_NEUTRAL);
        App.until(() -> "Aviso quitado".equals(App.toast()));

        // The finally block switches maintenance off on the server even if an assertion fails, so
        // other tests don't open into maintenance mode.
        try {
            appMenu();
            App.pick("Modo mantenimiento: desactivado");
            App.fields().get(0).setText("Volvemos a las 18:00");
            App.press(DialogInterface.BUTTON_POSITIVE);
            App.until(() -> "Mantenimiento ACTIVADO".equals(App.toast()));
            Remote.loadConfig(App.adminToken());
            assertTrue(Remote.maintenance);
            assertEquals("Volvemos a las 18:00", Remote.maintenanceText);
            appMenu();
            App.pick("Modo mantenimiento: ACTIVADO");
            App.press(DialogInterface.BUTTON_POSITIVE);
            App.until(() -> String.valueOf(App.toast()).startsWith("Mantenimiento desactivado"));
        } finally { App.maintenance(false); }

        appMenu();
        App.pick("Publicar actualización (tu versión: 1.0)");
        List<EditText> f = App.fields();
        long code = Remote.latestCode;
        // The three fields are version code, version name and link, and a link without https is
        // rejected.
        f.get(0).setText("7"); f.get(1).setText("7.0"); f.get(2).setText("ftp://x");
        App.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("El enlace debe empezar por https://", App.toast());
        // The rejected values must not stay in Remote's static fields, where the next save would
        // publish them.
        assertEquals(code, Remote.latestCode);                               // nothing of it kept for the next save
        assertFalse(Remote.latestUrl.equals("ftp://x"));
        appMenu();
        App.pick("Publicar actualización");
        f = App.fields();
        f.get(0).setText("7"); f.get(1).setText("7.0"); f.get(2).setText("https://apk.example/app.apk");
        App.press(DialogInterface.BUTTON_POSITIVE);
        App.until(() -> "Actualización publicada".equals(App.toast()));
        Remote.loadConfig(App.adminToken());
        assertEquals(7, Remote.latestCode);
        appMenu();
        App.pick("Publicar actualización");
        // The neutral button on the publish dialog clears the update, and the reloaded code drops
        // back to 0.
        App.press(DialogInterface.BUTTON_NEUTRAL);
        App.until(() -> "Aviso de actualización quitado".equals(App.toast()));
        Remote.loadConfig(App.adminToken());
        assertEquals(0, Remote.latestCode);

        appMenu();
        App.pick("Ver reglas de Firestore");
        // The positive button copies the rules text to the clipboard, and the check looks for the
        // condition that matches the administrator's sign-in email.
        App.press(DialogInterface.BUTTON_POSITIVE);
        ClipboardManager cb = (ClipboardManager) App.ctx().getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cb.getPrimaryClip().getItemAt(0).getText().toString()
                .contains("request.auth.token.email == 'admin@accounts.example'"));

        appMenu();
        // Signing out starts the login screen and removes the saved session, so the next start
        // doesn't log back in.
        App.pick("Cerrar sesión de administrador");
        assertEquals(LoginActivity.class.getName(),
                shadowOf(panel.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Session.hasSaved(App.ctx()));
    }
}
