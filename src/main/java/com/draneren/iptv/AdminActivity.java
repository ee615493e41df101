/*
 * Runs the admin panel for user accounts, global app settings and promo banners. reload fetches
 * every account on a worker thread, sorts the list by expiry and hands it to filter, which builds
 * the subset the ListView adapter shows and updates the summary counts. The account and settings
 * dialogs change an Api.Account, the static Remote fields or a Remote.Promo in place, then write
 * the change on a worker thread. Results and errors come back through runOnUiThread, and a
 * main-looper Handler repeats reload every minute while the screen is resumed. The class also
 * builds the Firestore rules text and shows it when an error message mentions "Permiso".
 */
package com.draneren.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Panel de administración: ver/crear/renovar/eliminar cuentas y BLOQUEARLAS. */
public class AdminActivity extends Activity {

    /**
     * Holds every account from the last successful reload, sorted by expires ascending. It is
     * replaced only inside runOnUiThread, so the adapter never sees it change mid-draw.
     */
    private final List<Api.Account> all = new ArrayList<>();
    /**
     * Holds the accounts from all whose user or note matches the search box, in the same order.
     * The adapter reads this list, so each change to it must be followed by notifyDataSetChanged.
     */
    private final List<Api.Account> shown = new ArrayList<>();
    private TextView status;
    private EditText search;
    /**
     * Set in onCreate before the search watcher and the first reload are registered, because
     * filter() calls notifyDataSetChanged on it.
     */
    private BaseAdapter adapter;

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used to turn DUR_DAYS entries into expiry
     * offsets.
     */
    private static final long DAY = 86400000L;
    // Etiquetas traducidas (sin cambiar los días que guarda internamente).
    private static final String[] DUR_LABELS = {
        I18n.t("Prueba: 1 día"), I18n.t("3 días"), I18n.t("7 días"),
        I18n.t("1 mes"), I18n.t("3 meses"), I18n.t("6 meses"), I18n.t("1 año")
    };
    /**
     * Matches DUR_LABELS by index, so both arrays must keep the same length and order. Spinner
     * position 3 ("1 mes") gives 30 days, and the renew dialog indexes this array with the tapped
     * row.
     */
    private static final long[] DUR_DAYS = {1, 3, 7, 30, 90, 180, 365};
    /**
     * Index i means i + 1 devices. newAccountDialog adds 1 to the selected position and
     * devicesLimit subtracts 1 to find the checked row.
     */
    private static final String[] DEV_LABELS = {
        I18n.t("1 dispositivo"), I18n.t("2 dispositivos"), I18n.t("3 dispositivos"),
        I18n.t("4 dispositivos"), I18n.t("5 dispositivos")
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Reuses the catalog layout, and the title, status, search and list views are repurposed
        // for accounts.
        setContentView(R.layout.activity_catalog);
        ((TextView) findViewById(R.id.title)).setText(I18n.t("🛠️ Panel de administración"));
        status = findViewById(R.id.status);
        search = findViewById(R.id.search);
        search.setHint(I18n.t("🔍 Buscar usuario"));

        // The cast needs the status view's parent in that layout to be a LinearLayout. Both
        // buttons are appended at its end.
        LinearLayout parent = (LinearLayout) status.getParent();
        // Crear cuenta nueva: el botón principal, bien visible.
        Button nuevo = new Button(this);
        nuevo.setText(I18n.t("➕ Nueva cuenta"));
        nuevo.setTextColor(0xFFFFFFFF);
        nuevo.setBackgroundResource(R.drawable.btn_primary);
        nuevo.setAllCaps(false);
        // Removing the state list animator drops the default press elevation, so the button draws
        // only its drawable background.
        nuevo.setStateListAnimator(null);
        // Todo lo de la app (aviso a todos, promociones, mantenimiento,
        // actualización) va en un único menú, así la pantalla queda limpia.
        Button app = new Button(this);
        app.setText(I18n.t("⚙️ App: aviso, promociones, mantenimiento, actualización"));
        app.setTextColor(0xFFFFFFFF);
        app.setBackgroundResource(R.drawable.field_bg);
        app.setAllCaps(false);
        app.setStateListAnimator(null);
        // Converts dp to pixels. At density 2.0 the new-account button is 52 × 2 = 104 px tall
        // with a 20 px top margin.
        float dg = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (52 * dg));
        nlp.topMargin = (int) (10 * dg);
        parent.addView(nuevo, nlp);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        alp.topMargin = (int) (8 * dg);
        parent.addView(app, alp);
        nuevo.setOnClickListener(v -> newAccountDialog());
        app.setOnClickListener(v -> appMenu());

        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter = new BaseAdapter() {
            @Override public int getCount() { return shown.size(); }
            @Override public Object getItem(int p) { return shown.get(p); }
            // Rows have no stable id, so the position is the id.
            @Override public long getItemId(int p) { return p; }
            @Override public View getView(int p, View c, ViewGroup g) {
                // Reuses the recycled row when one is given, so each field below must be set on
                // every call to overwrite the previous account's values.
                if (c == null) c = getLayoutInflater().inflate(R.layout.item_row, g, false);
                Api.Account a = shown.get(p);
                ((ImageView) c.findViewById(R.id.logo)).setImageDrawable(null);
                TextView icon = c.findViewById(R.id.icon);
                icon.setVisibility(View.VISIBLE);
                int en = onlineCount(a);
                // Priority is blocked, then expired, then online, then near expiry. An account
                // with 2 days left and no device online gets ⚠️, and the same account with one
                // device online gets 🟢.
                String tag = a.blocked ? "⛔" : a.expired() ? "⌛"
                        : (en > 0 ? "🟢" : (daysLeft(a) <= 3 ? "⚠️" : "✅"));
                Logos.neutral(icon, c.findViewById(R.id.logo), tag);
                ((TextView) c.findViewById(R.id.name)).setText(a.user
                        + (a.note.isEmpty() ? "" : "  · " + a.note));
                // ¿En línea o se ha conectado ya alguna vez?
                String estado;
                // The count in parentheses appears only with two or more devices online. One
                // device shows just "En línea".
                if (en > 0) estado = "🟢 " + I18n.t("En línea")
                        + (en > 1 ? " (" + en + ")" : "");
                else if (lastSeen(a) > 0)
                    estado = I18n.t("Últ. conexión") + " " + when(lastSeen(a));
                else estado = I18n.t("Nunca se ha conectado");
                TextView sub = c.findViewById(R.id.sub);
                // Lets the subtitle wrap to two lines: devices used out of the limit plus
                // connection state, then the expiry text.
                sub.setSingleLine(false);
                sub.setMaxLines(2);
                sub.setText("📱 " + a.devices.size() + "/" + a.maxDevices + " · "
                        + estado + "\n" + stateText(a));
                ((TextView) c.findViewById(R.id.star)).setText("›");
                return c;
            }
        });
        // The position indexes shown, not all, so taps stay correct while a search is active.
        list.setOnItemClickListener((p, v, pos, id) -> actions(shown.get(pos)));
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Filters locally on every keystroke, with no network call.
            public void onTextChanged(CharSequence s, int a, int b, int c) { filter(); }
            public void afterTextChanged(Editable s) {}
        });
        // Loads the list right away. The one-minute refresh is only scheduled from onResume.
        reload();
    }

    // Refresco automático: las tarjetas (en línea / último acceso) se
    // actualizan solas cada minuto mientras el panel esté abierto.
    private final android.os.Handler auto = new android.os.Handler(
            android.os.Looper.getMainLooper());
    /**
     * Each run re-posts itself, giving one refresh per minute for as long as exactly one copy is
     * pending.
     */
    private final Runnable autoReload = new Runnable() {
        @Override public void run() {
            reload();
            auto.postDelayed(this, 60000);
        }
    };

    @Override protected void onResume() {
        super.onResume();
        // The first automatic refresh comes a minute after resuming. Pausing removes any pending
        // run, but a reload thread already started still finishes.
        auto.postDelayed(autoReload, 60000);
    }

    @Override protected void onPause() {
        super.onPause();
        auto.removeCallbacks(autoReload);
    }

    private static long daysLeft(Api.Account a) {
        // Rounds partial days up. 36 hours left gives ceil(1.5) = 2 and one hour left gives 1.
        // stateText only reaches this after expired() is false.
        return (long) Math.ceil((a.expires - System.currentTimeMillis()) / 86400000.0);
    }

    // Texto de estado que entiende cualquiera.
    private static String stateText(Api.Account a) {
        // Checked before expiry, so an account that is both blocked and expired reads "Bloqueada".
        if (a.blocked) return I18n.t("Bloqueada");
        if (a.expired()) return I18n.t("Venció el ") + Session.date(a.expires);
        long d = daysLeft(a);
        // Singular only for exactly 1 day. Any other count takes the plural suffix.
        String cuando = d == 1 ? I18n.t("1 día") : d + I18n.t(" días");
        return I18n.t("Vence el ") + Session.date(a.expires) + " (" + cuando + ")";
    }

    private void reload() {
        // The loading text stays until filter() overwrites it with the counts, or the error
        // replaces those.
        status.setText(I18n.t("Cargando cuentas…"));
        new Thread(() -> {
            List<Api.Account> list = new ArrayList<>();
            String err = null;
            // On failure list stays empty, so all is cleared and the panel shows zero accounts
            // next to the error message.
            try { list = Api.listAccounts(Session.idToken); }
            catch (Exception e) { err = Api.friendly(e); }
            final List<Api.Account> fl = list;
            final String fe = err;
            runOnUiThread(() -> {
                all.clear(); all.addAll(fl);
                // Earliest expiry first, so already expired accounts and those about to lapse sit
                // at the top.
                Collections.sort(all, (x, y) -> Long.compare(x.expires, y.expires));
                filter();
                if (fe != null) {
                    status.setText("⚠️ " + fe);
                    // Si falta el permiso de acceso, mostrar las reglas a copiar.
                    if (fe.contains("Permiso")) showRules();
                }
            });
        }).start();
    }

    private void filter() {
        // Lowercases with Locale.ROOT on both sides, so matching does not depend on the device
        // language. Typing " MA" matches user "maria" or a note containing "ma".
        String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        shown.clear();
        // These counters run over all, not shown, so the status line always gives totals whatever
        // the search.
        int on = 0, off = 0;
        for (Api.Account a : all) {
            // Active means neither blocked nor expired. Every other account counts in the second
            // figure.
            if (a.blocked || a.expired()) off++; else on++;
            // An empty query keeps every account. Otherwise user and note are joined with a space
            // and searched as one string.
            if (q.isEmpty() || (a.user + " " + a.note).toLowerCase(Locale.ROOT).contains(q))
                shown.add(a);
        }
        adapter.notifyDataSetChanged();
        status.setText(all.size() + I18n.t(" cuentas · ✅ ") + on
                + I18n.t(" activas · ⛔ ") + off + I18n.t(" vencidas/bloqueadas"));
    }

    // ---------- crear ----------
    private static String randomPass() {
        // This alphabet has 31 characters with no i, l, o, 0 or 1. Eight draws give 31^8, about
        // 8.5 × 10^11 possible passwords.
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        // SecureRandom gives unpredictable draws. The generated value only prefills the password
        // field and can be edited.
        SecureRandom r = new SecureRandom();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) b.append(chars.charAt(r.nextInt(chars.length())));
        return b.toString();
    }

    /**
     * Adds a prefilled single-line input to the dialog box and returns it, so the button listener
     * can read it after the user edits it.
     */
    private EditText field(LinearLayout box, String hint, String value, int input) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setText(value); e.setSingleLine(true); e.setInputType(input);
        box.addView(e); return e;
    }

    /**
     * Puts a caption above the spinner. sel is the initially selected index into items.
     */
    private Spinner spinner(LinearLayout box, String label, String[] items, int sel) {
        TextView l = new TextView(this); l.setText(label);
        l.setPadding(0, 16, 0, 0); box.addView(l);
        Spinner sp = new Spinner(this);
        ArrayAdapter<String> a = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, items);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(a); sp.setSelection(sel); box.addView(sp);
        return sp;
    }

    private LinearLayout dialogBox() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // 20 dp side padding and half of that at the top, e.g. 40 px and 20 px at density 2.0.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        return box;
    }

    private void newAccountDialog() {
        LinearLayout box = dialogBox();
        EditText user = field(box, I18n.t("Usuario (ej: maria)"), "", InputType.TYPE_CLASS_TEXT);
        EditText pass = field(box, I18n.t("Contraseña"), randomPass(), InputType.TYPE_CLASS_TEXT);
        EditText note = field(box, I18n.t("Nota (opcional, ej: prima de Lima)"), "", InputType.TYPE_CLASS_TEXT);
        // Defaults to index 3, one month. The device spinner below defaults to index 0, one
        // device.
        Spinner dur = spinner(box, I18n.t("Duración"), DUR_LABELS, 3);
        Spinner dev = spinner(box, I18n.t("Dispositivos a la vez"), DEV_LABELS, 0);
        new AlertDialog.Builder(this)
            .setTitle(I18n.t("Nueva cuenta"))
            .setView(wrap(box))
            .setPositiveButton(I18n.t("Crear"), (d, w) -> {
                // Normalizes before validating, so "Maria " becomes "maria" and passes the
                // pattern.
                String u = user.getText().toString().trim().toLowerCase(Locale.ROOT);
                String p = pass.getText().toString();
                // Allows 3 to 30 lowercase letters, digits, dots, underscores or hyphens. The
                // dialog still closes on the button press, so invalid input loses what was typed
                // and the admin must reopen it.
                if (!u.matches("[a-z0-9._-]{3,30}")) {
                    toast(I18n.t("Usuario: 3-30 letras/números, sin espacios")); return; }
                if (p.length() < 6) {
                    toast(I18n.t("La contraseña debe tener al menos 6 caracteres")); return; }
                // Maps the spinner positions to real values: position 3 gives 30 days, and device
                // position 1 gives 2 devices.
                create(u, p, note.getText().toString().trim(),
                        DUR_DAYS[dur.getSelectedItemPosition()],
                        dev.getSelectedItemPosition() + 1);
            })
            .setNegativeButton(I18n.t("Cancelar"), null).show();
    }

    private View wrap(View v) {
        // Scrolls the form so every field stays reachable on short screens or with the keyboard
        // open.
        ScrollView s = new ScrollView(this);
        s.addView(v); return s;
    }

    private void create(String user, String pass, String note, long days, int maxDev) {
        status.setText(I18n.t("Creando ") + user + "…");
        new Thread(() -> {
            try {
                // Creates the login identity first, because the account document is keyed by the
                // localId it returns.
                JSONObject acc = Api.signUp(Api.toEmail(user), pass);
                Api.Account a = new Api.Account();
                a.uid = acc.getString("localId");
                a.user = user; a.pass = pass; a.note = note;
                a.created = System.currentTimeMillis();
                // With days = 30 the expiry is created + 30 × 86,400,000 = created + 2,592,000,000
                // ms.
                a.expires = a.created + days * DAY;
                a.maxDevices = maxDev;
                Api.saveAccount(Session.idToken, a);
                // share uses the local object straight away and does not wait for the reload to
                // finish.
                runOnUiThread(() -> { reload(); share(a); });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    status.setText("⚠️ " + Api.friendly(e));
                    toast(Api.friendly(e));
                });
            }
        }).start();
    }

    // ---------- acciones sobre una cuenta ----------
    private void actions(Api.Account a) {
        // Row order must match the switch cases below. Inserting a row without renumbering the
        // cases runs the wrong action.
        List<String> ops = new ArrayList<>();
        ops.add(I18n.t("📤 Enviar datos de acceso"));
        ops.add(I18n.t("⏳ Renovar / añadir tiempo"));
        ops.add(I18n.t("📱 Cambiar nº de dispositivos (") + a.maxDevices + ")");
        ops.add(I18n.t("🔌 Dispositivos y horarios (") + a.devices.size() + ")");
        ops.add(I18n.t(a.blocked ? "✅ Desbloquear" : "⛔ Bloquear ahora"));
        ops.add(I18n.t("🔑 Cambiar contraseña"));
        ops.add(I18n.t("📝 Cambiar nota"));
        ops.add(I18n.t("🗑️ Eliminar cuenta"));
        new AlertDialog.Builder(this)
            .setCustomTitle(accountHeader(a))
            .setItems(ops.toArray(new String[0]), (d, which) -> {
                switch (which) {
                    case 0: share(a); break;
                    case 1: renew(a); break;
                    case 2: devicesLimit(a); break;
                    case 3: devicesList(a); break;
                    // Flips the flag locally first, so the message reflects the new state. Only
                    // the blocked field is written.
                    case 4: a.blocked = !a.blocked;
                            save(a, I18n.t(a.blocked ? "Cuenta bloqueada" : "Cuenta desbloqueada"), "blocked"); break;
                    case 5: changePass(a); break;
                    case 6: changeNote(a); break;
                    case 7: confirmDelete(a); break;
                }
            })
            .setNegativeButton(I18n.t("Cerrar"), null).show();
    }

    // Mensaje de acceso listo para mandar por WhatsApp / SMS a la persona.
    private void share(Api.Account a) {
        // Builds one message with the username, password, expiry date and device limit, ready to
        // paste into any messaging app.
        String txt = I18n.t("📺 *Oreicl* · TV en vivo\n\n")
                + I18n.t("👤 Usuario: ") + a.user + "\n"
                + I18n.t("🔑 Contraseña: ") + a.pass + "\n"
                + I18n.t("📅 Válido hasta: ") + Session.date(a.expires) + "\n"
                + I18n.t("📱 Dispositivos: ") + a.maxDevices + "\n\n"
                + I18n.t("Instala la app, ábrela y entra con estos datos.");
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, txt);
        // The chooser lists every app that accepts text/plain, titled with the account name.
        startActivity(Intent.createChooser(send,
                I18n.t("Enviar datos a ") + a.user));
    }

    private void renew(Api.Account a) {
        String[] items = new String[DUR_LABELS.length];
        for (int i = 0; i < items.length; i++)
            items[i] = "+ " + DUR_LABELS[i].replace(I18n.t("Prueba: "), "");
        new AlertDialog.Builder(this)
            .setTitle(I18n.t("Añadir tiempo a ") + a.user)
            .setItems(items, (d, w) -> {
                // Adds time from whichever is later, the current expiry or now. An account with 10
                // days left becomes 40 after adding a month, and one expired last week gets 30
                // days from today.
                long base = Math.max(a.expires, System.currentTimeMillis());
                a.expires = base + DUR_DAYS[w] * DAY;
                save(a, I18n.t("Ahora vence el ") + Session.date(a.expires), "expires");
            })
            .setNegativeButton(I18n.t("Cancelar"), null).show();
    }

    /**
     * Single-choice list of limits with the current one checked. Picking a row saves at once.
     */
    private void devicesLimit(Api.Account a) {
        new AlertDialog.Builder(this)
            .setTitle(I18n.t("Dispositivos a la vez"))
            .setSingleChoiceItems(DEV_LABELS, Math.min(4, a.maxDevices - 1), (d, w) -> {
                a.maxDevices = w + 1;
                save(a, I18n.t("Límite: ") + a.maxDevices + I18n.t(" dispositivo(s)"), "maxDevices");
                // Single-choice rows do not close the dialog themselves, so it is dismissed after
                // saving.
                d.dismiss();
            })
            .setNegativeButton(I18n.t("Cancelar"), null).show();
    }

    // Un dispositivo está "en línea" si su app se conectó hace menos de
    // 3 minutos.
    private static final long ONLINE_MS = 3 * 60 * 1000L;

    // Cuántos dispositivos de la cuenta ahora mismo con la app abierta.
    static int onlineCount(Api.Account a) {
        // Each device value is an Object[] whose element 1 is the last-seen time in ms. A device
        // seen 120,000 ms ago counts, and one seen 200,000 ms ago does not.
        long now = System.currentTimeMillis(); int n = 0;
        for (Object[] d : a.devices.values())
            if (now - ((long) d[1]) < ONLINE_MS) n++;
        return n;
    }

    // Fecha del último acceso entre todos los dispositivos (0 = nunca).
    static long lastSeen(Api.Account a) {
        long best = 0;
        // Returns 0 when the map is empty, which callers treat as "never connected".
        for (Object[] d : a.devices.values()) best = Math.max(best, (long) d[1]);
        return best;
    }

    // Fecha de una conexión en texto humano, de un vistazo.
    static String when(long ms) {
        // Calendar.getInstance uses the device's default time zone, so "today" and "yesterday"
        // follow local midnight.
        java.util.Calendar now = java.util.Calendar.getInstance();
        java.util.Calendar t = java.util.Calendar.getInstance();
        t.setTimeInMillis(ms);
        String hora = new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(ms));
        if (t.get(java.util.Calendar.YEAR) == now.get(java.util.Calendar.YEAR)) {
            // Only compared within the same year. A device seen on day 99 when today is day 100
            // gives "ayer". A visit on Dec 31 viewed on Jan 1 falls through to the full date.
            int diff = now.get(java.util.Calendar.DAY_OF_YEAR)
                     - t.get(java.util.Calendar.DAY_OF_YEAR);
            if (diff == 0) return I18n.t("hoy") + " " + hora;
            if (diff == 1) return I18n.t("ayer") + " " + hora;
        }
        // Older or future times show day, month and hour, with no year.
        return new SimpleDateFormat("dd/MM HH:mm", Locale.ROOT).format(new Date(ms));
    }

    // Cabecera con los datos clave (contraseña, estado y conexión), para
    // ver todo de un vistazo sin tener que abrir nada más.
    private View accountHeader(Api.Account a) {
        // Custom dialog title that repeats the row's data with the password and the full device
        // count.
        float dg = getResources().getDisplayMetrics().density;
        TextView t = new TextView(this);
        int en = onlineCount(a);
        String conexion = en > 0
                ? "🟢 " + I18n.t("En línea ahora") + (en > 1 ? " (" + en + ")" : "")
                : (lastSeen(a) > 0
                    ? "⚪ " + I18n.t("Últ. conexión") + " " + when(lastSeen(a))
                    : "⚪ " + I18n.t("Nunca se ha conectado"));
        // Four lines: user and password, expiry state, devices used out of the limit, and
        // connection status.
        t.setText(a.user + "  ·  🔑 " + a.pass + "\n"
                + stateText(a) + "\n"
                + "📱 " + a.devices.size() + " " + I18n.t("de") + " " + a.maxDevices
                + " " + I18n.t("dispositivos permitidos") + "\n" + conexion);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(17);
        t.setLineSpacing(4 * dg, 1);
        int pad = (int) (24 * dg);
        t.setPadding(pad, (int) (20 * dg), pad, (int) (8 * dg));
        return t;
    }

    private void devicesList(Api.Account a) {
        // With no devices there is nothing to list or release, so only a toast is shown.
        if (a.devices.isEmpty()) {
            toast(I18n.t("Esta cuenta aún no se ha usado en ningún dispositivo"));
            return;
        }
        // Copies the keys into a list so the tapped index w can be mapped back to its map key.
        List<String> keys = new ArrayList<>(a.devices.keySet());
        long now = System.currentTimeMillis();
        String[] items = new String[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            Object[] d = a.devices.get(keys.get(i));
            // Uses the same 3-minute window as onlineCount. Element 0 is the device's display
            // name.
            boolean en = now - (long) d[1] < ONLINE_MS;
            items[i] = (en ? "🟢 " : "⚪ ") + d[0] + "\n      "
                    + (en ? I18n.t("Conectado ahora")
                          : I18n.t("Últ. conexión") + " " + when((long) d[1]));
        }
        new AlertDialog.Builder(this)
            .setTitle("📱 " + a.devices.size() + " " + I18n.t("de") + " "
                    + a.maxDevices + " " + I18n.t("dispositivos permitidos"))
            .setItems(items, (d, w) -> deviceDetail(a, keys.get(w)))
            .setNeutralButton(I18n.t("Liberar todos"), (d, w) -> {
                // Removes every device locally and writes only the devices field.
                a.devices.clear();
                save(a, I18n.t("Todos los dispositivos liberados"), "devices");
            })
            .setNegativeButton(I18n.t("Cerrar"), null).show();
    }

    // Historial de un dispositivo: cada sesión (entró-salió) + el total.
    private void deviceDetail(Api.Account a, String key) {
        // Element 2, when present, holds comma-separated "in-out" pairs in seconds. Entries
        // without it show the no-history message.
        Object[] d = a.devices.get(key);
        String hist = d.length > 2 && d[2] != null ? (String) d[2] : "";
        StringBuilder sb = new StringBuilder();
        // An empty string would split into one blank element, so it becomes an empty array
        // instead.
        String[] sesiones = hist.isEmpty() ? new String[0] : hist.split(",");
        SimpleDateFormat dia = new SimpleDateFormat("EEE dd/MM", I18n.locale());
        SimpleDateFormat hora = new SimpleDateFormat("HH:mm", Locale.ROOT);
        long totalMin = 0;
        // Las más recientes primero.
        for (int i = sesiones.length - 1; i >= 0; i--) {
            try {
                // The pair "1000-4600" becomes 1,000,000 and 4,600,000 ms, a 60-minute session
                // shown as "1 h 0 min".
                String[] p = sesiones[i].split("-");
                long din = Long.parseLong(p[0]) * 1000L, dout = Long.parseLong(p[1]) * 1000L;
                // Only the newest session can be marked current, and only if the device was seen
                // within the online window.
                boolean ahora = i == sesiones.length - 1
                        && System.currentTimeMillis() - (long) d[1] < ONLINE_MS;
                // Sessions shorter than a minute count as 1 min. A 150-minute session prints "2 h
                // 30 min".
                long min = Math.max(1, (dout - din) / 60000);
                totalMin += min;
                sb.append(ahora ? "🟢 " : "• ").append(dia.format(new Date(din)))
                  .append("   ").append(hora.format(new Date(din))).append(" → ")
                  .append(ahora ? I18n.t("ahora") : hora.format(new Date(dout)))
                  .append("   (").append(min >= 60
                        ? (min / 60) + " h " + (min % 60) + " min" : min + " min")
                  .append(")\n");
            } catch (Exception ignored) {}
        }
        // Reached when there are no pairs or every pair failed to parse. Otherwise a total line
        // follows.
        if (sb.length() == 0) sb.append(I18n.t("Todavía no hay historial: se registra desde esta versión de la app."));
        else sb.append("\n").append(I18n.t("Total")).append(": ")
               .append(totalMin / 60).append(" h ").append(totalMin % 60)
               .append(" min · ").append(sesiones.length).append(" ").append(I18n.t("conexiones"));
        new AlertDialog.Builder(this)
            .setTitle("📱 " + d[0])
            .setMessage(sb.toString())
            .setPositiveButton(I18n.t("Liberar este dispositivo"), (x, w) -> {
                // Removes just this device and writes the devices field.
                a.devices.remove(key);
                save(a, I18n.t("Dispositivo liberado"), "devices");
            })
            .setNegativeButton(I18n.t("Cerrar"), null).show();
    }

    private void changeNote(Api.Account a) {
        LinearLayout box = dialogBox();
        // Prefilled with the current note. Saving trims it and writes only the note field.
        EditText note = field(box, I18n.t("Nota"), a.note, InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this).setTitle(I18n.t("Nota de ") + a.user).setView(box)
            .setPositiveButton(I18n.t("Guardar"), (d, w) -> {
                a.note = note.getText().toString().trim();
                save(a, I18n.t("Nota guardada"), "note");
            }).setNegativeButton(I18n.t("Cancelar"), null).show();
    }

    /**
     * Changes the login password as well as the stored one, so the user's old password stops
     * working.
     */
    private void changePass(Api.Account a) {
        LinearLayout box = dialogBox();
        EditText pass = field(box, I18n.t("Nueva contraseña"), randomPass(), InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this).setTitle(I18n.t("Nueva contraseña para ") + a.user).setView(box)
            .setPositiveButton(I18n.t("Cambiar"), (d, w) -> {
                String p = pass.getText().toString();
                if (p.length() < 6) { toast(I18n.t("Mínimo 6 caracteres")); return; }
                new Thread(() -> {
                    try {
                        // Signs in with the stored current password to get that user's own token,
                        // which changePassword needs.
                        JSONObject r = Api.signIn(Api.toEmail(a.user), a.pass);
                        Api.changePassword(r.getString("idToken"), p);
                        a.pass = p;
                        a.devices.clear();   // cerrar las sesiones abiertas
                        // Writes only pass and devices, with the admin token.
                        Api.saveAccount(Session.idToken, a, "pass", "devices");
                        runOnUiThread(() -> { toast(I18n.t("Contraseña cambiada")); reload(); });
                    } catch (Exception e) { runOnUiThread(() -> toast(Api.friendly(e))); }
                }).start();
            }).setNegativeButton(I18n.t("Cancelar"), null).show();
    }

    private void confirmDelete(Api.Account a) {
        // Asks for confirmation, then removes the account document and the login identity.
        new AlertDialog.Builder(this)
            .setTitle(I18n.t("¿Eliminar la cuenta ") + a.user + "?")
            .setMessage(I18n.t("Dejará de funcionar en todos sus dispositivos. No se puede deshacer."))
            .setPositiveButton(I18n.t("Eliminar"), (d, w) -> new Thread(() -> {
                try {
                    // Removes the account document with the admin token first.
                    Api.deleteAccount(Session.idToken, a.uid);
                    try { // borrar también del sistema de inicio de sesión
                        JSONObject r = Api.signIn(Api.toEmail(a.user), a.pass);
                        // Deleting the login identity needs a token for that user, so it signs in
                        // with the stored password. If this step fails, the toast shows the error,
                        // the list reloads and the success message is skipped.
                        Api.deleteAuthUser(r.getString("idToken"));
                    } catch (Exception e) { runOnUiThread(() -> { toast(Api.friendly(e)); reload(); }); return; }
                    runOnUiThread(() -> { toast(I18n.t("Cuenta eliminada")); reload(); });
                } catch (Exception e) { runOnUiThread(() -> toast(Api.friendly(e))); }
            }).start())
            .setNegativeButton(I18n.t("Cancelar"), null).show();
    }

    /**
     * The varargs name the fields to write. On success the local change already holds, so filter()
     * redraws. On failure reload fetches the server copy and replaces the local edit.
     */
    private void save(Api.Account a, String msg, String... fields) {
        new Thread(() -> {
            try {
                Api.saveAccount(Session.idToken, a, fields);
                runOnUiThread(() -> { toast(msg); filter(); });
            } catch (Exception e) {
                runOnUiThread(() -> { toast(Api.friendly(e)); reload(); });
            }
        }).start();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    // ---------- menú de la app: aviso, promociones, mantenimiento, versión ----------
    private void appMenu() {
        // Loads the latest settings and promos before the menu is built, so its labels show
        // current values.
        status.setText(I18n.t("Cargando configuración…"));
        new Thread(() -> {
            Remote.loadConfig(Session.idToken);
            List<Remote.Promo> promos = Remote.loadPromos(Session.idToken, false);
            runOnUiThread(() -> {
                // Restores the status line that the loading text replaced.
                filter();
                // Row order must match the index checks in the click listener below.
                String[] items = {
                        I18n.t("📢 Aviso para todos") + (Remote.noticeText.isEmpty()
                                ? I18n.t(" (ninguno)") : I18n.t(" (activo)")),
                        I18n.t("🖼️ Promociones / banners (") + promos.size() + ")",
                        I18n.t("🛠️ Modo mantenimiento: ")
                                + I18n.t(Remote.maintenance ? "ACTIVADO" : "desactivado"),
                        I18n.t("🔄 Publicar actualización (tu versión: ")
                                + Remote.appVersionName(this) + ")",
                        I18n.t("📋 Ver reglas de Firestore"),
                        I18n.t("🚪 Cerrar sesión de administrador")
                };
                new AlertDialog.Builder(this)
                    .setTitle(I18n.t("⚙️ Configuración de la app"))
                    .setItems(items, (d, w) -> {
                        // The last branch logs out and starts the login screen in a cleared task,
                        // so Back cannot return to this panel.
                        if (w == 0) noticeDialog();
                        else if (w == 1) promosDialog(promos);
                        else if (w == 2) maintenanceDialog();
                        else if (w == 3) updateDialog();
                        else if (w == 4) showRules();
                        else { Session.logout(this); startActivity(new Intent(this,
                                LoginActivity.class).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK)); finish(); }
                    }).setNegativeButton(I18n.t("Cerrar"), null).show();
            });
        }).start();
    }

    // Guarda la configuración en segundo plano y avisa del resultado.
    private void saveConfig(String okMsg) {
        // Writes whatever values the static Remote fields hold right now, so callers set those
        // fields before calling this.
        new Thread(() -> {
            try { Remote.saveConfig(Session.idToken);
                  runOnUiThread(() -> toast(okMsg)); }
            catch (Exception e) {
                runOnUiThread(() -> { toast(Api.friendly(e));
                      if (Api.friendly(e).contains("Permiso")) showRules(); });
            }
        }).start();
    }

    private void noticeDialog() {
        LinearLayout box = dialogBox();
        EditText text = new EditText(this);
        text.setHint(I18n.t("Ej: Mañana mantenimiento de 10 a 12 🙏"));
        text.setText(Remote.noticeText);
        text.setMinLines(3);
        box.addView(text);
        new AlertDialog.Builder(this).setTitle(I18n.t("📢 Aviso para todos"))
            .setMessage(I18n.t("Cada usuario lo verá una vez al abrir la app."))
            .setView(box)
            .setPositiveButton(I18n.t("Publicar"), (d, w) -> {
                // Publishing an empty text removes the notice, and the toast says so.
                Remote.noticeText = text.getText().toString().trim();
                // A fresh timestamp marks the notice as new, even when the text is the same as
                // before.
                Remote.noticeId = System.currentTimeMillis();   // marcar como nuevo
                saveConfig(I18n.t(Remote.noticeText.isEmpty()
                        ? "Aviso quitado" : "Aviso publicado"));
            })
            .setNeutralButton(I18n.t("Quitar aviso"), (d, w) -> {
                // Clears the text but keeps noticeId unchanged.
                Remote.noticeText = "";
                saveConfig(I18n.t("Aviso quitado"));
            })
            .setNegativeButton(I18n.t("Cancelar"), null).show();
    }

    private void maintenanceDialog() {
        LinearLayout box = dialogBox();
        EditText text = new EditText(this);
        text.setHint(I18n.t("Mensaje (opcional): Volvemos a las 18:00"));
        text.setText(Remote.maintenanceText);
        box.addView(text);
        // Both the explanation and the button label depend on the current flag, so the dialog
        // always offers the opposite action.
        new AlertDialog.Builder(this)
            .setTitle(I18n.t("🛠️ Modo mantenimiento"))
            .setMessage(Remote.maintenance
                    ? I18n.t("Está ACTIVADO: tus usuarios no pueden entrar. Tú sí.")
                    : I18n.t("Al activarlo, nadie salvo tú podrá entrar hasta que lo desactives."))
            .setView(box)
            .setPositiveButton(I18n.t(Remote.maintenance ? "Desactivar" : "Activar"), (d, w) -> {
                // Flips the flag and stores the typed message in the same write, including when
                // deactivating.
                Remote.maintenance = !Remote.maintenance;
                Remote.maintenanceText = text.getText().toString().trim();
                saveConfig(I18n.t(Remote.maintenance ? "Mantenimiento ACTIVADO"
                        : "Mantenimiento desactivado: ya pueden entrar"));
            })
            .setNegativeButton(I18n.t("Cancelar"), null).show();
    }

    private void updateDialog() {
        LinearLayout box = dialogBox();
        // A code of 0 means no update is published, so the field starts empty.
        EditText code = field(box, I18n.t("Número de versión (ej: 9)"),
                Remote.latestCode > 0 ? String.valueOf(Remote.latestCode) : "",
                InputType.TYPE_CLASS_NUMBER);
        EditText name = field(box, I18n.t("Nombre visible (ej: 9.0)"), Remote.latestName,
                InputType.TYPE_CLASS_TEXT);
        EditText url = field(box, I18n.t("Enlace de descarga de la APK"), Remote.latestUrl,
                InputType.TYPE_TEXT_VARIATION_URI);
        EditText notes = field(box, I18n.t("Novedades (opcional)"), Remote.latestNotes,
                InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this)
            .setTitle(I18n.t("🔄 Publicar actualización"))
            .setMessage(I18n.t("Tu app actual es la versión ") + Remote.appVersion(this)
                    + " (" + Remote.appVersionName(this)
                    + I18n.t("). A quien tenga una versión menor que el número que "
                    + "pongas le saldrá «Nueva versión → Actualizar»."))
            .setView(wrap(box))
            .setPositiveButton(I18n.t("Publicar"), (d, w) -> {
                long c;
                // An empty or non-numeric code shows a toast and saves nothing.
                try { c = Long.parseLong(code.getText().toString().trim()); }
                catch (Exception e) { toast(I18n.t("Pon un número de versión válido")); return; }
                String u = url.getText().toString().trim();
                // Accepts any link that starts with "http".
                if (!u.startsWith("http")) {
                    toast(I18n.t("El enlace debe empezar por https://")); return; }
                Remote.latestCode = c;
                Remote.latestName = name.getText().toString().trim();
                Remote.latestUrl = u;
                Remote.latestNotes = notes.getText().toString().trim();
                saveConfig(I18n.t("Actualización publicada"));
            })
            .setNeutralButton(I18n.t("Quitar aviso"), (d, w) -> {
                // Resets only the code, so name, link and notes stay prefilled for the next
                // publish.
                Remote.latestCode = 0;
                saveConfig(I18n.t("Aviso de actualización quitado"));
            })
            .setNegativeButton(I18n.t("Cancelar"), null).show();
    }

    private void promosDialog(List<Remote.Promo> promos) {
        // Rows come first for each promo, then two fixed actions, so index w equal to
        // promos.size() is the defaults row and anything beyond is the gallery row.
        List<String> items = new ArrayList<>();
        for (Remote.Promo p : promos) {
            items.add((p.active ? "🟢 " : "⏸️ ") + (p.title.isEmpty() ? "Banner" : p.title)
                    + " · 👆 " + p.clicks + I18n.t(" clics"));
        }
        items.add(I18n.t("🔄 Añadir / actualizar los 3 banners de Consulta Placa"));
        items.add(I18n.t("➕ Añadir banner desde la galería"));
        new AlertDialog.Builder(this)
            .setTitle(I18n.t("🖼️ Promociones"))
            .setItems(items.toArray(new String[0]), (d, w) -> {
                if (w < promos.size()) promoActions(promos, promos.get(w));
                else if (w == promos.size()) addDefaultPromos(promos);
                else askPromoInfo();
            })
            .setNegativeButton(I18n.t("Cerrar"), null).show();
    }

    // Los 3 banners predeterminados, publicados de un toque.
    private void addDefaultPromos(List<Remote.Promo> promos) {
        // Each pair is an asset path and a title. The image is read from the app's assets and
        // stored as Base64.
        String[][] banners = {
            {"promos/b1.jpg", I18n.t("Consulta Placa · ¿Vas a comprar un auto usado?")},
            {"promos/b2.jpg", I18n.t("Consulta Placa · Informe desde S/ 5")},
            {"promos/b3.jpg", I18n.t("Consulta Placa · ¿El auto chocó?")}
        };
        status.setText(I18n.t("Subiendo banners…"));
        new Thread(() -> {
            try {
                for (int i = 0; i < banners.length; i++) {
                    Remote.Promo p = new Remote.Promo();
                    // Fixed ids mean running this again overwrites the same three banners instead
                    // of adding copies.
                    p.id = "consultaplaca" + (i + 1);
                    p.title = banners[i][1];
                    p.url = DEFAULT_PROMO_URL;
                    p.image = Remote.assetBase64(this, banners[i][0]);
                    p.order = i;
                    // Si ya existían, mantener su orden, clics y estado.
                    for (Remote.Promo old : promos)
                        if (old.id.equals(p.id)) {
                            // Carries over order, clicks and active state from an existing banner
                            // with the same id, so republishing refreshes only image, title and
                            // link.
                            p.order = old.order; p.clicks = old.clicks; p.active = old.active; }
                    Remote.savePromo(Session.idToken, p);
                }
                runOnUiThread(() -> { toast(I18n.t("3 banners publicados. Ya los ven todos tus usuarios."));
                        filter(); });
            } catch (Exception e) {
                runOnUiThread(() -> { toast(Api.friendly(e)); filter();
                      if (Api.friendly(e).contains("Permiso")) showRules(); });
            }
        }).start();
    }

    /**
     * Default tap link for the three built-in banners, also prefilled in the new-banner form.
     */
    private static final String DEFAULT_PROMO_URL = "https://promo.example";

    /**
     * Keeps the form values while the image picker is open, until onActivityResult reads them.
     */
    private String pendingTitle, pendingUrl;
    /**
     * Request code that lets onActivityResult pick out the image picker's result.
     */
    private static final int PICK_IMAGE = 41;

    private void askPromoInfo() {
        LinearLayout box = dialogBox();
        EditText title = field(box, I18n.t("Título (para ti, ej: Oferta Navidad)"), "",
                InputType.TYPE_CLASS_TEXT);
        EditText url = field(box, I18n.t("Enlace al tocar el banner"),
                DEFAULT_PROMO_URL, InputType.TYPE_TEXT_VARIATION_URI);
        new AlertDialog.Builder(this)
            .setTitle(I18n.t("Nuevo banner"))
            .setMessage(I18n.t("Después elige la imagen (horizontal, ideal 1200×500)."))
            .setView(box)
            .setPositiveButton(I18n.t("Elegir imagen"), (d, w) -> {
                pendingTitle = title.getText().toString().trim();
                pendingUrl = url.getText().toString().trim();
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(Intent.createChooser(pick,
                        I18n.t("Elige la imagen del banner")), PICK_IMAGE);
            })
            .setNegativeButton(I18n.t("Cancelar"), null).show();
    }

    @Override protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        // Ignores other requests, a cancelled picker, and results without a content URI.
        if (req != PICK_IMAGE || code != RESULT_OK || data == null
                || data.getData() == null) return;
        android.net.Uri uri = data.getData();
        status.setText(I18n.t("Subiendo banner…"));
        new Thread(() -> {
            try {
                // Reads through the content resolver, so gallery and document provider URIs both
                // work.
                java.io.InputStream in = getContentResolver().openInputStream(uri);
                android.graphics.Bitmap bmp =
                        android.graphics.BitmapFactory.decodeStream(in);
                if (in != null) in.close();
                // decodeStream returns null for data it cannot decode, which is turned into an
                // error shown in a toast.
                if (bmp == null) throw new Exception(I18n.t("No se pudo leer la imagen"));
                Remote.Promo p = new Remote.Promo();
                p.title = pendingTitle;
                p.url = pendingUrl;
                p.image = Remote.encode(bmp);
                // Seconds since the epoch far exceed the 0–2 orders of the built-in banners, so a
                // new banner gets a larger order than they do.
                p.order = System.currentTimeMillis() / 1000;      // al final de la lista
                Remote.savePromo(Session.idToken, p);
                runOnUiThread(() -> { toast(I18n.t("Banner publicado")); filter(); });
            } catch (Exception e) { runOnUiThread(() -> { toast(Api.friendly(e)); filter(); }); }
        }).start();
    }

    private void promoActions(List<Remote.Promo> promos, Remote.Promo p) {
        // Row order must match the w checks below.
        String[] ops = {
                I18n.t(p.active ? "⏸️ Pausar (dejar de mostrarlo)" : "▶️ Activar"),
                I18n.t("🔗 Cambiar enlace (") + p.url + ")",
                I18n.t("⬆️ Mostrar primero"),
                I18n.t("🗑️ Eliminar")
        };
        new AlertDialog.Builder(this)
            .setTitle(p.title + " · 👆 " + p.clicks + I18n.t(" clics"))
            .setItems(ops, (d, w) -> {
                if (w == 0) { p.active = !p.active; savePromoAsync(p, I18n.t(p.active
                        ? "Banner activado" : "Banner pausado")); }
                else if (w == 1) {
                    LinearLayout box = dialogBox();
                    EditText url = field(box, I18n.t("Enlace"), p.url,
                            InputType.TYPE_TEXT_VARIATION_URI);
                    new AlertDialog.Builder(this).setTitle(I18n.t("Enlace del banner"))
                        .setView(box)
                        .setPositiveButton(I18n.t("Guardar"), (x, y) -> {
                            p.url = url.getText().toString().trim();
                            savePromoAsync(p, I18n.t("Enlace guardado"));
                        }).setNegativeButton(I18n.t("Cancelar"), null).show();
                }
                else if (w == 2) {   // mostrar primero = orden menor que todos
                    // Orders 0, 1 and 2 give min 0, so this banner gets -1. The list always
                    // contains p, so min never stays at Long.MAX_VALUE.
                    long min = Long.MAX_VALUE;
                    for (Remote.Promo o : promos) min = Math.min(min, o.order);
                    p.order = min - 1;
                    savePromoAsync(p, I18n.t("Ahora sale primero"));
                }
                else {
                    // Deletes on a worker thread. The promo list is not reloaded, so reopening the
                    // menu shows the change.
                    new Thread(() -> {
                        try { Remote.deletePromo(Session.idToken, p.id);
                              runOnUiThread(() -> toast(I18n.t("Banner eliminado"))); }
                        catch (Exception e) { runOnUiThread(() -> toast(Api.friendly(e))); }
                    }).start();
                }
            })
            .setNegativeButton(I18n.t("Cerrar"), null).show();
    }

    private void savePromoAsync(Remote.Promo p, String msg) {
        new Thread(() -> {
            // Writes the whole promo object, since every action above changes it in place first.
            try { Remote.savePromo(Session.idToken, p); runOnUiThread(() -> toast(msg)); }
            catch (Exception e) { runOnUiThread(() -> toast(Api.friendly(e))); }
        }).start();
    }

    /** Reglas mínimas para Firestore. Se pueden copiar y pegar en Firebase. */
    public static String rules() {
        // The admin email is embedded in isAdmin(). Signed-in users can read settings and promos,
        // and may only add exactly one to a promo's clicks. A user may read their own account and
        // change only its devices, only while the account is not blocked or expired, and only with
        // no more devices than maxDevices.
        return "rules_version = '2';\nservice cloud.firestore {\n"
            + "  match /databases/{database}/documents {\n"
            + "    function isAdmin() {\n      return request.auth != null"
            + " && request.auth.token.email == '" + Api.adminEmail + "';\n    }\n"
            // configuración global: la lee cualquiera que tenga sesión,
            // la escribe solo el administrador
            + "    match /config/{doc} {\n"
            + "      allow read: if request.auth != null;\n"
            + "      allow write: if isAdmin();\n    }\n"
            // promociones: las lee cualquiera que tenga sesión, las escribe
            // solo el admin; los clics los suma cualquier usuario (de 1 en 1)
            + "    match /promos/{id} {\n"
            + "      allow read: if request.auth != null;\n"
            + "      allow write: if isAdmin();\n"
            + "      allow update: if request.auth != null"
            + "\n        && request.resource.data.diff(resource.data).affectedKeys().hasOnly(['clicks'])"
            + "\n        && request.resource.data.clicks == resource.data.clicks + 1;\n    }\n"
            // accounts: el admin lee/escribe todo; el usuario lee SU cuenta
            // y solo puede modificar su lista de dispositivos
            + "    match /accounts/{uid} {\n"
            + "      allow read, write: if isAdmin();\n"
            + "      allow get: if request.auth != null && request.auth.uid == uid;\n"
            + "      allow update: if request.auth != null && request.auth.uid == uid"
            + "\n        && request.resource.data.diff(resource.data).affectedKeys().hasOnly(['devices'])"
            + "\n        && request.resource.data.devices.size() <= resource.data.maxDevices"
            + "\n        && resource.data.blocked == false"
            + "\n        && resource.data.expires > request.time.toMillis();\n    }\n"
            + "  }\n}\n";
    }

    private void showRules() {
        String rules = rules();
        TextView t = new TextView(this);
        t.setText(rules);
        // Selectable text plus the Copy button let the admin copy all or part of the rules.
        t.setTextIsSelectable(true);
        // Monospace keeps the rule indentation aligned, and the small size fits long lines.
        t.setTypeface(android.graphics.Typeface.MONOSPACE);
        t.setTextSize(11);
        t.setPadding(32, 16, 32, 16);
        new AlertDialog.Builder(this)
            .setTitle(I18n.t("Pega estas reglas en Firestore → Reglas"))
            .setView(wrap(t))
            .setPositiveButton(I18n.t("Copiar"), (d, w) -> {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("reglas", rules));
                toast(I18n.t("Reglas copiadas"));
            })
            .setNegativeButton(I18n.t("Cerrar"), null).show();
    }
}
