/*
 * Holds the signed-in state in static fields shared by every screen and decides whether the user
 * may enter. login signs in through Api and loads the remote config. It then checks maintenance,
 * the account's block and expiry state and its device limit, records this device, and saves the
 * credentials with an okUntil time in SharedPreferences. verify repeats those checks later,
 * renewing an old token, and returns a message only when access is surely lost. touch keeps each
 * device's last-seen time and session history, and logout frees the device in the background and
 * wipes both memory and storage.
 */
package com.draneren.iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Sesión en memoria + persistencia local para entrada automática. */
public class Session {
    /**
     * Set by login or verify; the offline path of login sets only email, leaving idToken null
     * until verify signs in again.
     */
    public static String idToken, uid, email;
    public static Api.Account account;
    /**
     * Time of the last successful sign-in in ms; verify uses it to decide when the token must be
     * renewed.
     */
    public static long tokenTime;

    private static SharedPreferences p(Context c) { return c.getSharedPreferences("session", Context.MODE_PRIVATE); }

    /**
     * Saved credentials exist exactly when the email key is present; logout clears the whole file.
     */
    public static boolean hasSaved(Context c) { return p(c).contains("email"); }
    public static String savedUser(Context c) { return Api.toUser(p(c).getString("email", "")); }

    /** true si el correo logueado es el administrador (sin restricción de dispositivos ni de fecha). */
    public static boolean isAdmin() {
        // Compares case-insensitively, and an empty admin address never matches anyone.
        return email != null && !Api.adminEmail.isEmpty() && email.equalsIgnoreCase(Api.adminEmail);
    }

    public static String deviceId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Falls back to a fixed label when ANDROID_ID is null, so every such device shares one key
        // in the account's device map.
        return id == null ? "desconocido" : id;
    }
    /** Nombre amigable del dispositivo/marca del celular. */
    public static String deviceName() {
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String man = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        // Avoids repeating the brand: model "Pixel 7" with manufacturer "Google" gives "Google
        // Pixel 7", while a model that already starts with the manufacturer is used as is. The
        // first letter is then capitalised.
        String s = model.toLowerCase().startsWith(man.toLowerCase()) ? model : man + " " + model;
        if (s.trim().isEmpty()) return "Android";
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }
    public static String date(long ms) { return new SimpleDateFormat("dd/MM/yyyy", new Locale("es")).format(new Date(ms)); }

    /** Login completo. Devuelve null si sale bien, o un mensaje de error. */
    public static String login(Context ctx, String rawUser, String pass) {
        String em = Api.toEmail(rawUser);
        try {
            JSONObject r = Api.signIn(em, pass);
            idToken = r.getString("idToken");
            uid = r.getString("localId");
            email = em;
            tokenTime = System.currentTimeMillis();
        } catch (Exception e) {
            // Sin internet: permitir entrada con los datos guardados (acceso válido al último chequeo online).
            if (e instanceof IOException && em.equals(p(ctx).getString("email", ""))
                    && pass.equals(p(ctx).getString("pass", ""))
                    && p(ctx).getLong("okUntil", 0) > System.currentTimeMillis()) {
                // Offline entry is allowed only for an IOException, only with the same email and
                // password saved earlier, and only while okUntil is still in the future; no token
                // or account is set here.
                email = em;
                return null;
            }
            // Other failures, such as a wrong password, become a user-facing message from
            // Api.friendly.
            return Api.friendly(e);
        }
        // Loaded before the admin and maintenance checks because the maintenance check reads
        // Remote's statics.
        Remote.loadConfig(idToken);
        // El administrador entra directo, sin importar mantenimiento, fecha ni dispositivos.
        if (isAdmin()) { save(ctx, em, pass, 4611686018427387903L); return null; }
        // Maintenance blocks everyone except the admin and shows the remote text, or a default
        // text when that is empty.
        if (Remote.maintenance) return Remote.maintenanceText.isEmpty()
                ? I18n.t("Estamos haciendo mejoras. Vuelve a intentarlo en un rato 🙏") : Remote.maintenanceText;
        try {
            Api.Account a;
            try { a = Api.getAccount(idToken, uid); }
            catch (Api.ApiException e) {
                // Only a 404 is reported as a deleted account; other API errors are rethrown to
                // the outer catch.
                if (e.code == 404) return I18n.t("Esta cuenta ya no existe. Contacta con el administrador.");
                throw e;
            }
            if (a.blocked) return I18n.t("Tu cuenta está bloqueada. Contacta con el administrador.");
            if (a.expired()) return I18n.t("Tu acceso venció el ") + date(a.expires) + I18n.t(". Contacta con el administrador para renovarlo.");
            // A device already in the map always gets in. A new one is refused once the map holds
            // maxDevices entries, e.g. 2 other devices with maxDevices 2 gives "(2/2)".
            String dev = deviceId(ctx);
            if (!a.devices.containsKey(dev) && a.devices.size() >= a.maxDevices)
                return I18n.t("Límite de dispositivos alcanzado (") + a.devices.size() + "/" + a.maxDevices + I18n.t("). Pide al administrador que libere uno.");
            // touch must run before saveAccount so the stored map includes this device with a
            // fresh timestamp; the credentials are saved only after that write succeeds.
            touch(a, dev);
            Api.saveAccount(idToken, a, "devices");
            account = a;
            save(ctx, em, pass, a.expires);
            return null;
        } catch (Exception e) { return Api.friendly(e); }
    }

    private static void save(Context c, String em, String pass, long okUntil) {
        // okUntil is the expiry in ms that later allows offline entry; the password is kept so
        // verify and relogin can sign in again.
        p(c).edit().putString("email", em).putString("pass", pass).putLong("okUntil", okUntil).apply();
    }

    /**
     * Re-chequeo de la cuenta. Devuelve null si sigue OK, o un MENSAJE si el acceso
     * quedó invalidado (bloqueo, vencimiento, dispositivo revocado, maintenance o cuenta
     * eliminada/contraseña cambiada). Ante otros errores (p. ej. sin internet) devuelve null.
     */
    public static String verify(Context ctx) {
        // There is nothing to check before login, and the admin is never re-checked.
        if (email == null || isAdmin()) return null;
        try {
            // Renueva el token pasados 50 min → evita que un token
            // vencido se tome por certeza y expulse.
            if (idToken == null || System.currentTimeMillis() - tokenTime > 3000_000L) {
                JSONObject r = Api.signIn(email, p(ctx).getString("pass", ""));
                idToken = r.getString("idToken");
                uid = r.getString("localId");
                tokenTime = System.currentTimeMillis();
            }
            // Reloaded on every check so that maintenance switched on remotely takes effect during
            // use.
            Remote.loadConfig(idToken);
            if (Remote.maintenance) return Remote.maintenanceText.isEmpty()
                    ? I18n.t("Estamos haciendo mejoras. Vuelve a intentarlo en un rato 🙏") : Remote.maintenanceText;
            Api.Account a;
            try { a = Api.getAccount(idToken, uid); }
            catch (Api.ApiException e) {
                // Solo el 404 es certeza de que ya no hay cuenta; cualquier otro error no expulsa.
                if (e.code == 404) return I18n.t("Esta cuenta ya no existe. Contacta con el administrador.");
                throw e;
            }
            if (a.blocked) return I18n.t("Tu cuenta ha sido bloqueada. Contacta con el administrador.");
            if (a.expired()) return I18n.t("Tu acceso venció el ") + date(a.expires) + I18n.t(". Contacta con el administrador para renovarlo.");
            // A device missing from the map was removed remotely, so it must sign in again and
            // count against the limit.
            if (!a.devices.containsKey(deviceId(ctx)))
                return I18n.t("El administrador desconectó este dispositivo. Vuelve a entrar con tu usuario.");
            // Sigue válida: registra actividad (conexiones → lista de "últimos accesos") y actualiza okUntil.
            if (touch(a, deviceId(ctx))) { try { Api.saveAccount(idToken, a, "devices"); } catch (Exception ignore) {} }
            // Reached only while the account is still valid; okUntil follows the current expiry,
            // which can extend or shorten offline access.
            account = a;
            p(ctx).edit().putLong("okUntil", a.expires).apply();
            return null;
        } catch (Api.ApiException e) {
            // Any ApiException from signIn, or a getAccount error rethrown above, lands here. Only
            // messages that mean bad credentials or a disabled account log the user out.
            String m = Api.friendly(e);
            // signIn con datos viejos = contraseña cambiada o cuenta eliminada → volver al login.
            if (m.contains("incorrectos") || m.contains("desactivada")) return I18n.t("Tu contraseña cambió o la cuenta fue eliminada. Vuelve a entrar.");
            return null; // otro error → no expulsar
        } catch (Exception e) { return null; } // sin internet u otro fallo → no expulsar
    }

    /**
     * Actualiza el "último acceso" del dispositivo (ts en ms = "visto última vez").
     * Devuelve true si hay que persistir en Firestore (cada ≥2 min mientras está en línea
     * o si pasó a conectado).
     */
    static boolean touch(Api.Account a, String dev) {
        // Each device entry is {name, last-seen ms, history}, where history is comma-separated
        // start-end pairs in epoch seconds.
        long now = System.currentTimeMillis();
        long nowSec = now / 1000; // epoch segundos (clave del historial)
        Object[] arr = a.devices.get(dev);
        long old = arr != null ? (Long) arr[1] : 0;
        String hist = (arr != null && arr.length > 2 && arr[2] != null) ? (String) arr[2] : "";
        // Online means a history exists and the last ping is at most 5 minutes old.
        boolean online = !hist.isEmpty() && now - old <= 5 * 60 * 1000L;
        if (!online) {
            // Reconexión tras >5 min sin ping: nueva sesión (máximo 20 en el historial).
            hist = hist.isEmpty() ? (nowSec + "-" + nowSec) : (hist + "," + nowSec + "-" + nowSec);
            // Keeps only the 20 newest sessions: with 21 pairs, the first one is dropped.
            String[] parts = hist.split(",");
            if (parts.length > 20) hist = TextUtils.join(",", Arrays.copyOfRange(parts, parts.length - 20, parts.length));
        } else {
            // HEARTBEAT: misma sesión → solo extiende el tramo actual (no suma renglones).
            hist = hist.substring(0, hist.lastIndexOf('-') + 1) + nowSec;
        }
        // Heartbeat example: hist "100-200" with the last ping at 200000 ms and now at 400000 ms
        // is within 5 minutes, so the last end becomes 400, giving "100-400".
        a.devices.put(dev, new Object[]{ deviceName(), now, hist });
        // Persist on a new session, or when more than 2 minutes have passed since the stored ping;
        // the example above returns true because 200000 ms exceeds 120000.
        return !online || now - old > 2 * 60 * 1000L;
    }

    /** Vuelve a entrar con el usuario y la contraseña guardados. */
    public static String relogin(Context ctx) { return login(ctx, p(ctx).getString("email", ""), p(ctx).getString("pass", "")); }

    /**
     * Copies account and token into locals before clearing the statics, so the background removal
     * still has them; without an account or token, only local data is cleared.
     */
    public static void logout(Context ctx) {
        // Libera el dispositivo en Firestore para poder entrar en otro celular de inmediato.
        String dev = deviceId(ctx);
        Api.Account a = account;
        String tok = idToken;
        if (a != null && tok != null) new Thread(() -> {
            try { a.devices.remove(dev); Api.saveAccount(tok, a, "devices"); } catch (Exception ignore) {}
        }).start();
        // Clearing the prefs drops the saved password and okUntil, so offline entry stops working
        // until the next online login.
        p(ctx).edit().clear().apply(); idToken = null; uid = null; email = null; account = null;
    }
}
