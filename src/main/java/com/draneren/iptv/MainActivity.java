/*
 * Home screen of the app. Without a logged-in email it forwards to the login screen and closes.
 * Otherwise it shows a list of menu rows under a promo image carousel. Rows are string triples
 * rebuilt by refresh from the session, the local store and the remotely loaded lists JSON, and a
 * tap dispatches on the row's kind to another screen or a dialog. A worker thread fetches remote
 * config and promos, then on the UI thread fills the carousel, rebuilds the rows and may show an
 * update or notice dialog. Admins can add or delete shared lists, which edits Remote.lists in
 * memory and uploads the config.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** Inicio: promos + lista de listas M3U (pulsar imagen = enlace). */
public class MainActivity extends Activity {

    /**
     * Each row is {title, second field, kind}. The second field is a URL for custom, preset and
     * classic rows, a subtitle for admin, cats, countries and lang, and empty for last and fav.
     * The kind in r[2] drives the subtitle, the icon and what openRow does.
     */
    private final List<String[]> rows = new ArrayList<>();
    /**
     * Stays null when onCreate redirects to login, and onResume uses that as its signal to do
     * nothing.
     */
    private BaseAdapter adapter;

    // Carrusel de promos
    private FrameLayout promoBox;
    private ImageView promoImg;
    private LinearLayout promoDots;
    /**
     * Only promos whose bitmap was downloaded. loadRemote replaces the whole list, and promoIdx is
     * kept within its bounds by showPromo.
     */
    private List<Remote.Promo> shownPromos = new ArrayList<>();
    private int promoIdx = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Lets loadRemote avoid starting rotation when its result arrives while the screen is paused;
     * onResume schedules it instead.
     */
    private boolean resumed;   // between onResume and onPause
    // Auto-rotación del carrusel cada 6s.
    private final Runnable rotate = new Runnable() {
        // Advances one slide and posts itself again, so rotation keeps looping every 6 s until
        // removeCallbacks(rotate) is called.
        @Override public void run() {
            showPromo(promoIdx + 1, true);
            handler.postDelayed(this, 6000L);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // No email means no session. finish() keeps Back from returning here, and the early return
        // skips all setup, so adapter stays null.
        if (Session.email == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        I18n.applyTo(findViewById(android.R.id.content));

        ListView list = findViewById(R.id.list);
        adapter = new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int i) { return rows.get(i); }
            public long getItemId(int i) { return i; }
            // Reuses the recycled view when given one, then fills the name, subtitle and left-hand
            // logo from the row triple.
            public View getView(int i, View v, ViewGroup p) {
                if (v == null) v = getLayoutInflater().inflate(R.layout.item_row, p, false);
                String[] r = rows.get(i);
                ((TextView) v.findViewById(R.id.name)).setText(r[0]);
                String sub;
                // The kinds in the first group show r[1] directly. The other kinds get a fixed
                // translated text, so their r[1] (a URL or empty) is never displayed.
                switch (r[2]) {
                    case "account": case "freecine": case "lang": case "cats":
                    case "admin": case "countries":
                        sub = r[1]; break;
                    case "classic": sub = I18n.t("Grandes películas en dominio público, a la carta"); break;
                    case "fav": sub = I18n.t("Tus canales guardados"); break;
                    case "last": sub = I18n.t("Seguir viendo"); break;
                    // A preset whose URL ends in "index.m3u" gets the worldwide-channels text; any
                    // other preset just shows "Lista".
                    case "preset": sub = I18n.t(r[1].endsWith("index.m3u")
                        ? "Más de 10.000 canales de todo el mundo" : "Lista"); break;
                    case "custom":
                        sub = I18n.t(Session.isAdmin() ? "Lista para todos · mantén pulsado para borrar"
                                                : "Lista especial"); break;
                    default: sub = r[1];
                }
                ((TextView) v.findViewById(R.id.sub)).setText(sub);
                // Indicador › a la derecha.
                ((TextView) v.findViewById(R.id.star)).setText("›");
                ((TextView) v.findViewById(R.id.name)).setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
                // Logo a la izquierda
                ImageView lg = v.findViewById(R.id.logo);
                TextView lt = v.findViewById(R.id.icon);
                String cleanName = r[0];
                // The "last" row shows the last played channel's avatar and logo. With no stored
                // channel it falls back to a "TV" avatar and no logo URL.
                if (r[2].equals("last")) {
                    Channel last = Store.lastPlayed(MainActivity.this);
                    Logos.avatar(lt, last != null ? last.name : "TV");
                    Logos.load(lg, lt, last != null ? last.logo : null);
                } else {
                    // Quitar el primer emoji/símbolo + espacio del nombre mostrado;
                    // el icono ya lo pone el tile.
                    int sp = cleanName.indexOf(' ');
                    // Example: for "⭐ Favoritos (3)" the first code point is not a letter, so the
                    // text becomes "Favoritos (3)". "Mi lista" starts with a letter and is left as
                    // is. Custom rows start with "📁 ", so that prefix is removed too.
                    if (sp > 0 && !Character.isLetterOrDigit(cleanName.codePointAt(0)))
                        cleanName = cleanName.substring(sp + 1);
                    // Picks a drawable and a colour index per kind for Logos.tile. Preset rows and
                    // any unlisted kind get the broadcast icon with index 1.
                    int icon, col;
                    switch (r[2]) {
                        case "fav": icon = R.drawable.ic_star;      col = 3; break;
                        case "lang": icon = R.drawable.ic_lang;     col = 4; break;
                        case "cats": icon = R.drawable.ic_grid;     col = 0; break;
                        case "countries": icon = R.drawable.ic_globe; col = 2; break;
                        case "classic": icon = R.drawable.ic_film; col = 6; break;
                        case "custom": icon = R.drawable.ic_list;     col = 5; break;
                        case "admin": icon = R.drawable.ic_admin;   col = 3; break;
                        default: icon = R.drawable.ic_broadcast; col = 1;
                    }
                    Logos.tile(lt, lg, icon, col);
                }
                ((TextView) v.findViewById(R.id.name)).setText(cleanName);
                return v;
            }
        };
        // Cabecera con el carrusel de promos (al pulsar, abre su enlace)
        list.addHeaderView(buildPromoHeader(), null, false);
        list.setAdapter(adapter);
        list.setOnItemClickListener((p, v, pos, id) -> {
            // Example: with one header, the tap at position 1 is row 0. The header itself gives -1
            // and is ignored.
            int idx = pos - list.getHeaderViewsCount();
            if (idx < 0 || idx >= rows.size()) return;
            openRow(rows.get(idx));
        });
        list.setOnItemLongClickListener((p, v, pos, id) -> {
            int idx = pos - list.getHeaderViewsCount();
            if (idx < 0 || idx >= rows.size()) return false;
            String[] r = rows.get(idx);
            // Only custom rows can be deleted, and only by admins. Returning false leaves the long
            // press unhandled for everything else.
            if (!r[2].equals("custom") || !Session.isAdmin()) return false;
            // Borrado es GLOBAL → solo admins (seguridad)
            new AlertDialog.Builder(this).setTitle(I18n.t("¿Borrar \"") + r[0] + "\"?")
                    .setPositiveButton(I18n.t("Borrar"), (d, w) -> {
                        try {
                            // Rebuilds the array without each entry whose "u" equals the row's
                            // URL, so duplicates of that URL go too. A parse error is swallowed,
                            // but saveLists still runs with the old value.
                            org.json.JSONArray a = new org.json.JSONArray(Remote.lists), na = new org.json.JSONArray();
                            for (int j = 0; j < a.length(); j++) if (!a.getJSONObject(j).optString("u").equals(r[1])) na.put(a.getJSONObject(j));
                            Remote.lists = na.toString();
                        } catch (Exception ignore) {}
                        // Refreshes the list right away, then uploads on a worker thread.
                        saveLists(I18n.t("Lista borrada para todos"));
                    }).setNegativeButton(I18n.t("Cancelar"), null).show();
            return true;
        });

        // El botón de añadir listas SOLO lo ven los administradores;
        // para el resto se oculta.
        findViewById(R.id.add).setOnClickListener(v -> addDialog());
        // The listener is attached for everyone, but the button is hidden for non-admins, so only
        // admins can reach addDialog.
        if (!Session.isAdmin()) findViewById(R.id.add).setVisibility(View.GONE);
        else ((Button) findViewById(R.id.add)).setText("+   " + I18n.t("Añadir lista M3U para todos"));

        // Starts the background fetch once per creation; onResume only refreshes from data already
        // in memory.
        loadRemote();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guards against an early return in onCreate, where nothing was set up.
        if (adapter == null) return;
        resumed = true;
        // Clears any pending rotation before posting, so repeated resumes never run two rotation
        // loops at once.
        handler.removeCallbacks(rotate);
        if (shownPromos.size() > 1) handler.postDelayed(rotate, 6000L);
        // Paired with Guard.stop in onPause.
        Guard.start(this);
        // Rebuilds the rows so the favourites count and last played channel reflect what changed
        // in other screens.
        refresh();
    }

    // ===== Carrusel de promos =====
    private View buildPromoHeader() {
        // Converts dp to pixels. Example: at density 2.0 the 14 dp corner radius is 28 px.
        float d = getResources().getDisplayMetrics().density;
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        promoBox = new FrameLayout(this);
        promoImg = new ImageView(this);
        promoImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        promoImg.setAdjustViewBounds(true);
        // clipToOutline: la imagen se recorta con el contorno redondeado de su fondo.
        promoImg.setClipToOutline(true);
        {   // Fondo redondeado (visible mientras carga) que da también el contorno del recorte.
            android.graphics.drawable.GradientDrawable bg =
                    new android.graphics.drawable.GradientDrawable();
            bg.setCornerRadius(14 * d);
            bg.setColor(0xFF1C232B); // oscuro ≈ fondo de la app
            promoImg.setBackground(bg);
        }
        // Full width, with height from the bitmap's aspect ratio because adjustViewBounds is on.
        promoBox.addView(promoImg, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        promoDots = new LinearLayout(this);
        promoDots.setGravity(Gravity.CENTER);
        // The dots sit inside the same FrameLayout, bottom-aligned over the image, 6 dp above its
        // edge.
        FrameLayout.LayoutParams dl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        dl.bottomMargin = (int) (6 * d);
        promoBox.addView(promoDots, dl);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bl.bottomMargin = (int) (10 * d);
        wrap.addView(promoBox, bl);
        // Hidden until loadRemote finds at least one promo with an image.
        promoBox.setVisibility(View.GONE);
        // Pulsar = abrir enlace
        promoImg.setFocusable(true);
        // The touch listener below consumes touch input, so this click path serves focus-based key
        // presses.
        promoImg.setOnClickListener(v -> openPromo());

        // Gestos del carrusel (táctil y ratón):
        //  - pulsar abre el enlace
        //  - deslizar/arrastrar izquierda/derecha cambia slot manualmente
        final GestureDetector gd = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    // Claiming ACTION_DOWN makes the touch listener return true, so the view keeps
                    // getting the move and up events needed for tap and fling detection.
                    @Override public boolean onDown(MotionEvent e) { return true; }
                    @Override public boolean onSingleTapUp(MotionEvent e) {
                        openPromo();
                        return true;
                    }
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                                           float vx, float vy) {
                        // Only mostly horizontal flings count. A negative vx (swipe left) goes to
                        // the next slide, a positive one to the previous.
                        if (Math.abs(vx) > Math.abs(vy)) {
                            // Resets the timer first so an automatic slide doesn't follow right
                            // after a manual swipe.
                            restartRotation();
                            showPromo(promoIdx + (vx < 0 ? 1 : -1), true);
                            return true;
                        }
                        return false;
                    }
                });
        promoImg.setOnTouchListener((v, e) -> gd.onTouchEvent(e));

        return wrap;
    }

    /** Reinicia el cronómetro de auto-rotación (tras una interacción manual). */
    private void restartRotation() {
        // After a manual change the next automatic slide waits 8 s. rotate then posts itself at
        // the normal 6 s interval.
        handler.removeCallbacks(rotate);
        handler.postDelayed(rotate, 8000L);
    }

    private void showPromo(int i, boolean animate) {
        // Avoids a modulo by zero when no promos are loaded.
        if (shownPromos.isEmpty()) return;
        // Wraps in both directions. With 3 promos, i = -1 gives (-1 + 3) % 3 = 2 and i = 3 gives
        // 0.
        promoIdx = ((i % shownPromos.size()) + shownPromos.size()) % shownPromos.size();
        Remote.Promo p = shownPromos.get(promoIdx);
        // Fades from 30% to full opacity over 350 ms.
        if (animate) {
            promoImg.setAlpha(0.3f);
            promoImg.animate().alpha(1f).setDuration(350).start();
        }
        promoImg.setImageBitmap(p.bmp);
        promoImg.setContentDescription(p.title);
        // The dots are rebuilt on each change, with the current one opaque white and the rest
        // translucent. A single promo shows no dots.
        promoDots.removeAllViews();
        if (shownPromos.size() > 1) {
            float d = getResources().getDisplayMetrics().density;
            for (int k = 0; k < shownPromos.size(); k++) {
                View dot = new View(this);
                android.graphics.drawable.GradientDrawable gd =
                        new android.graphics.drawable.GradientDrawable();
                gd.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                gd.setColor(k == promoIdx ? 0xFFFFFFFF : 0x66FFFFFF);
                dot.setBackground(gd);
                // Each dot is 7 dp square with 3 dp on both sides, e.g. 14 px wide plus 6 px
                // margins at density 2.0.
                int s = (int) (7 * d);
                LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(s, s);
                dlp.setMargins((int) (3 * d), 0, (int) (3 * d), 0);
                promoDots.addView(dot, dlp);
            }
        }
    }

    private void openPromo() {
        if (shownPromos.isEmpty()) return;
        Remote.Promo p = shownPromos.get(promoIdx);
        // A promo without a link does nothing when tapped.
        if (p.url == null || p.url.isEmpty()) return;
        String url = p.url.startsWith("http") ? p.url : "https://" + p.url;
        // Registrar el click para las métricas (excluye al admin).
        if (!Session.isAdmin() && Session.idToken != null)
            Remote.click(Session.idToken, p.id);
        // If no app can open the link, the URL is shown in a toast instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, url, Toast.LENGTH_LONG).show();
        }
    }

    // ===== Sincronizar config remota (listas + promos) =====
    private void loadRemote() {
        // Without a token nothing is fetched, and the carousel stays hidden.
        if (Session.idToken == null) return;
        // Captured once, so both calls on the thread use the same token.
        final String tok = Session.idToken;
        new Thread(() -> {
            // Config and promos are loaded here on a worker thread because they are network calls
            // that must not run on the main thread.
            Remote.loadConfig(tok);
            // No mostrar en el carrusel las promos sin imagen descargada.
            List<Remote.Promo> ok = new ArrayList<>();
            for (Remote.Promo pr : Remote.loadPromos(tok, true))
                if (pr.bmp != null) ok.add(pr);
            runOnUiThread(() -> {
                // The load may finish after the activity closed; the UI work is skipped then.
                if (isFinishing()) return;
                shownPromos = ok;
                refresh();
                promoBox.setVisibility(ok.isEmpty() ? View.GONE : View.VISIBLE);
                if (!ok.isEmpty()) {
                    // Math.random() is in [0,1), so the index is always valid. With 3 promos, 0.7
                    // gives 2.
                    showPromo((int) (Math.random() * ok.size()), false); // aleatoria al abrir
                    handler.removeCallbacks(rotate);
                    // Rotation only starts if the screen is resumed and there is more than one
                    // slide; otherwise onResume starts it.
                    if (ok.size() > 1 && resumed) handler.postDelayed(rotate, 6000L);
                }
                // Runs only after remote data arrives, so the update and notice checks see the
                // freshly loaded values.
                maybeNotice();
            });
        }).start();
    }

    /** Servicios de cine gratis y legal; se abren en el navegador. */
    private void freeCine() {
        // Each entry is {label, URL, description}. The dialog index w selects the URL to open.
        final String[][] data = {
            {I18n.t("🇮🇹 RaiPlay"), "https://www.raiplay.it/film", I18n.t("Cine italiano e internacional gratis (Rai)")},
            {I18n.t("🟡 Pluto TV"), "https://pluto.tv/", I18n.t("Miles de películas y canales gratis, en español e italiano")},
            {I18n.t("🔴 Rakuten TV"), "https://www.rakuten.tv/", I18n.t("Sección «Gratis» con películas a la carta")},
            {I18n.t("🟠 Plex"), "https://watch.plex.tv/", I18n.t("Películas y series gratis con anuncios")},
            {I18n.t("🔵 Mediaset Infinity"), "https://mediasetinfinity.mediaset.it/", I18n.t("Parte gratuita con cine italiano")},
        };
        String[] opts = new String[data.length];
        // Each item shows its label, then its description on a second line.
        for (int i = 0; i < opts.length; i++) opts[i] = data[i][0] + "\n" + data[i][2];
        new AlertDialog.Builder(this).setTitle(I18n.t("🍿 Cine gratis y legal"))
                .setItems(opts, (d, w) -> {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data[w][1]))); }
                    catch (Exception e) { Toast.makeText(this, data[w][1], Toast.LENGTH_LONG).show(); }
                }).setNegativeButton(I18n.t("Cerrar"), null).show();
    }

    // ===== Guardar cambios de listas en la nube =====
    private void saveLists(String msg) {
        // Runs before the upload so the edited rows appear at once, whether or not the network
        // call succeeds.
        refresh();
        new Thread(() -> {
            try {
                // Both calls run in order on a worker thread. An exception from either becomes a
                // toast text via Api.friendly, so the success toast only shows when both complete.
                Remote.loadConfigKeepLists(Session.idToken);
                Remote.saveConfig(Session.idToken);
                runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, Api.friendly(e), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /** Avisos recién descargados: actualización nueva o mensaje. */
    private void maybeNotice() {
        // The "iptv" preferences remember the last skipped update code and the last seen notice
        // id.
        android.content.SharedPreferences p = getSharedPreferences("iptv", MODE_PRIVATE);
        // An update prompt needs a newer code than installed, a non-empty URL and no skip at this
        // code. Example: updSkip 42 with latestCode 42 shows nothing, and latestCode 43 prompts
        // again.
        if (Remote.latestCode > Remote.appVersion(this) && !Remote.latestUrl.isEmpty()
                && p.getLong("updSkip", 0) < Remote.latestCode) {
            new AlertDialog.Builder(this)
                    .setTitle(I18n.t("🔄 Nueva versión ") + (Remote.latestName.isEmpty() ? "" : Remote.latestName))
                    .setMessage((Remote.latestNotes.isEmpty()
                            ? I18n.t("Hay una versión nueva de Oreicl con mejoras.") : Remote.latestNotes)
                            + I18n.t("\n\nSe descargará y Android te pedirá confirmar «Instalar»."))
                    .setPositiveButton(I18n.t("Actualizar"), (d, w) -> {
                        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Remote.latestUrl))); }
                        catch (Exception ignore) {}
                    })
                    .setNegativeButton(I18n.t("Más tarde"), null)
                    .setNeutralButton(I18n.t("Omitir esta versión"),
                            (d, w) -> p.edit().putLong("updSkip", Remote.latestCode).apply())
                    .show();
            // At most one dialog per load: a pending notice waits until a load with no update
            // prompt.
            return;
        }
        // A notice reappears on every load until it is acknowledged with its current id. It can't
        // be cancelled, so only the button dismisses it.
        if (!Remote.noticeText.isEmpty() && p.getLong("noticeSeen", 0) != Remote.noticeId) {
            new AlertDialog.Builder(this).setTitle(I18n.t("📢 Aviso"))
                    .setMessage(Remote.noticeText)
                    .setPositiveButton(I18n.t("Entendido"),
                            (d, w) -> p.edit().putLong("noticeSeen", Remote.noticeId).apply())
                    .setCancelable(false).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops what onResume started, and rotation is halted while the screen is not visible.
        Guard.stop(this);
        resumed = false;
        handler.removeCallbacks(rotate);
    }

    /**
     * Row order: admin panel (admins only), last played (if any), categories, countries, classic
     * films, favourites with count, shared custom lists, presets, language.
     */
    private void refresh() {
        rows.clear();
        if (Session.isAdmin()) rows.add(new String[]{
                I18n.t("🛠️ Panel de administración"), I18n.t("Crear cuentas, renovar, dispositivos"), "admin"});
        Channel lp = Store.lastPlayed(this);
        if (lp != null) rows.add(new String[]{lp.name, "", "last"});
        rows.add(new String[]{I18n.t("🏆 Categorías"), I18n.t("Deportes, películas, dibujos, noticias…"), "cats"});
        rows.add(new String[]{I18n.t("🌎 Países"), I18n.t("Sudamérica, Centroamérica, Caribe, Norteamérica, Europa, Asia, África, Oceanía"), "countries"});
        rows.add(new String[]{I18n.t("🎞️ Cine clásico"), "asset:cine_clasico.m3u", "classic"});
        rows.add(new String[]{I18n.t("⭐ Favoritos (") + Store.favorites(this).size() + ")", "", "fav"});
        // Malformed lists JSON silently adds no custom rows; the rows already built stay.
        try {
            org.json.JSONArray ja = new org.json.JSONArray(Remote.lists);
            for (int i = 0; i < ja.length(); i++) {
                org.json.JSONObject o = ja.getJSONObject(i);
                // The URL goes in r[1], which the long-press delete matches against each entry's
                // "u".
                rows.add(new String[]{"📁 " + o.optString("n"), o.optString("u"), "custom"});
            }
        } catch (Exception ignore) {}
        for (String[] p : Store.PRESETS) rows.add(new String[]{I18n.t(p[0]), p[1], "preset"});
        // The subtitle names the current language in the current locale.
        rows.add(new String[]{"🌐 " + I18n.t("Idioma") + " · Language",
                new java.util.Locale(I18n.lang()).getDisplayLanguage(I18n.locale()), "lang"});
        adapter.notifyDataSetChanged();
    }

    private void openRow(String[] r) {
        // Plays the last channel as a one-item playlist at index 0. Nothing happens if it has
        // since disappeared.
        if (r[2].equals("last")) {
            Channel lp = Store.lastPlayed(this);
            if (lp == null) return;
            Store.playing = new ArrayList<>(); Store.playing.add(lp);
            startActivity(new Intent(this, PlayerActivity.class).putExtra("index", 0));
            return;
        }
        if (r[2].equals("lang")) { I18n.pick(this); return; }
        if (r[2].equals("admin")) { startActivity(new Intent(this, AdminActivity.class)); return; }
        if (r[2].equals("freecine")) { freeCine(); return; }
        if (r[2].equals("account")) {
            new AlertDialog.Builder(this).setTitle(I18n.t("¿Cerrar sesión?"))
                    .setMessage(I18n.t("Se liberará este dispositivo de tu cuenta."))
                    .setPositiveButton(I18n.t("Cerrar sesión"), (d, w) -> {
                        Session.logout(this);
                        startActivity(new Intent(this, LoginActivity.class));
                        finish();
                    }).setNegativeButton(I18n.t("Cancelar"), null).show();
            return;
        }
        if (r[2].equals("cats") || r[2].equals("countries")) {
            startActivity(new Intent(this, CatalogActivity.class).putExtra("mode", r[2]));
            return;
        }
        // Favourites, classic, custom and preset rows all open the channel list screen with the
        // row title.
        Intent it = new Intent(this, ChannelsActivity.class);
        it.putExtra("title", r[0]);
        // Favourites pass a flag instead of a URL, since their r[1] is empty.
        if (r[2].equals("fav")) it.putExtra("favorites", true);
        else it.putExtra("url", r[1]);
        // Lista completa de canales de todo el mundo.
        if (r[1].endsWith("/index.m3u")) it.putExtra("everything", true);
        startActivity(it);
    }

    private void addDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // 16 dp side padding and half of that on top.
        int p = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(p, p / 2, p, 0);
        EditText name = new EditText(this); name.setHint(I18n.t("Nombre (ej: Mi lista)")); name.setSingleLine(true);
        EditText url = new EditText(this); url.setHint("https://.../lista.m3u"); url.setSingleLine(true);
        url.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_URI);
        box.addView(name); box.addView(url);
        new AlertDialog.Builder(this).setTitle(I18n.t("Añadir lista M3U")).setView(box)
                .setPositiveButton(I18n.t("Guardar"), (d, w) -> {
                    String u = url.getText().toString().trim(), n = name.getText().toString().trim();
                    if (!u.startsWith("http")) {
                        Toast.makeText(this, I18n.t("La URL debe empezar por http:// o https://"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A blank name falls back to the translated default.
                    if (n.isEmpty()) n = I18n.t("Mi lista");
                    try {
                        // The new entry is appended, so duplicate URLs can exist. If parsing
                        // fails, the lists stay unchanged but saveLists still uploads.
                        org.json.JSONArray ja = new org.json.JSONArray(Remote.lists);
                        ja.put(new org.json.JSONObject().put("n", n).put("u", u));
                        Remote.lists = ja.toString();
                    } catch (Exception ignore) {}
                    // Se guarda EN LA NUBE → la ven todos los usuarios.
                    saveLists(I18n.t("Lista añadida: ya la ven todos tus usuarios"));
                })
                .setNegativeButton(I18n.t("Cancelar"), null).show();
    }
}
