/*
 * Plays one channel at a time from the shared Store.playing list with Media3 ExoPlayer, and lets
 * the user zap with on-screen buttons, remote keys or typed channel numbers. play() rebuilds the
 * whole player for the channel at index. applyQuality() only rewrites the track-selector
 * parameters from the "quality", "subLang" and "audioLang" preferences, so the quality and
 * subtitle dialogs take effect without reconnecting the stream. Cue events go through showCues,
 * which either leaves the native subtitle view alone or hides it and shows an on-device ML Kit
 * translation in tsub. One main-thread Handler schedules hiding the OSD, the single automatic
 * retry after an error and the delayed jump for typed digits.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerActivity extends Activity {

    /**
     * Rebuilt by every play() call and set to null in onStop, so code that can run between onStop
     * and the next onStart checks it for null.
     */
    private ExoPlayer player;
    private PlayerView view;
    private TextView osd;
    private SharedPreferences prefs;
    /**
     * Recreated in each play(); applyQuality() does nothing while it is still null, before the
     * first play().
     */
    private DefaultTrackSelector selector;
    /**
     * Position in Store.playing. zap() may push it one step out of range and play() wraps it: with
     * 5 channels, 5 becomes 0 and -1 becomes 4.
     */
    private int index;
    /**
     * Automatic retries spent on the current channel. Only one is allowed, and it goes back to 0
     * on STATE_READY, on zap() and on goNumber().
     */
    private int retries;

    private TextView tsub;
    /**
     * The current ML Kit client, built for the language pair stored in translatorKey as
     * "source>target". The key starts empty, so the first translated cue always builds a client.
     */
    private com.google.mlkit.nl.translate.Translator translator;
    private String translatorKey = "";
    /** Idiomas a los que se permite traducir los subtítulos. */
    private static final String[][] TARGETS = {
            {"es", I18n.t("Español")}, {"it", I18n.t("Italiano")}, {"en", I18n.t("Inglés")},
            {"pt", I18n.t("Portugués")}, {"fr", I18n.t("Francés")}, {"de", I18n.t("Alemán")},
            {"ro", I18n.t("Rumano")}, {"pl", I18n.t("Polaco")}, {"uk", I18n.t("Ucraniano")},
            {"ru", I18n.t("Ruso")}, {"ar", I18n.t("Árabe")}, {"zh", I18n.t("Chino")},
            {"ja", I18n.t("Japonés")}, {"ko", I18n.t("Coreano")}, {"hi", "Hindi"},
            {"tr", I18n.t("Turco")}, {"nl", I18n.t("Neerlandés")}, {"el", I18n.t("Griego")},
            {"sq", I18n.t("Albanés")}, {"tl", I18n.t("Tagalo")}};

    /**
     * Saved quality mode: "auto" (the default), "low", "high" or "max:<height>", as written by
     * qualityDialog().
     */
    private String mode() { return prefs.getString("quality", "auto"); }
    /**
     * Bound to the main looper, so every posted Runnable below runs on the UI thread and may touch
     * views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideOsd = () -> osd.setVisibility(View.GONE);
    /**
     * Calls play() again for the same index, which releases the failed player and builds a new
     * one.
     */
    private final Runnable retry = () -> play();

    /**
     * Digits typed on the remote, collected until goDigits runs.
     */
    private final StringBuilder digits = new StringBuilder();
    /**
     * Runs 1.5 s after the last digit key. The text is parsed as a BigInteger, so a long run of
     * digits cannot overflow, and keys 1 then 2 give channel 12. The buffer is cleared only after
     * the jump.
     */
    private final Runnable goDigits = () -> {
        if (digits.length() == 0) return;
        goNumber(new java.math.BigInteger(digits.toString()));
        digits.setLength(0);
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player);
        I18n.applyTo(findViewById(android.R.id.content));

        view = findViewById(R.id.player);
        osd = findViewById(R.id.osd);
        // The list position to start with comes from the launching intent and defaults to 0.
        index = getIntent().getIntExtra("index", 0);

        findViewById(R.id.prev).setOnClickListener(v -> zap(-1));
        findViewById(R.id.next).setOnClickListener(v -> zap(1));
        findViewById(R.id.quality).setOnClickListener(v -> qualityDialog());
        findViewById(R.id.subs).setOnClickListener(v -> subsDialog());
        findViewById(R.id.fav).setOnClickListener(v -> {
            if (Store.playing.isEmpty()) return;
            // The index is clamped before use. With 5 channels an index of 7 selects position 4,
            // so the button never reads outside the list.
            Channel cur = Store.playing.get(Math.max(0, Math.min(index, Store.playing.size()-1)));
            boolean on = Store.toggleFavorite(PlayerActivity.this, cur);
            updateFav();
            showOsd(I18n.t(on ? "⭐ Añadido a favoritos" : "Quitado de favoritos"), 2000);
        });
        tsub = findViewById(R.id.tsub);
        // Muestra/oculta los botones inferiores junto con los controles del reproductor.
        view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener)
                visibility -> findViewById(R.id.nav).setVisibility(visibility));
        // With zero or one channel there is nothing to zap to, and zap() refuses in that case as
        // well.
        if (Store.playing.size() <= 1) {
            findViewById(R.id.prev).setVisibility(View.GONE);
            findViewById(R.id.next).setVisibility(View.GONE);
        }

        // This must come before updateQualityLabel(), which reads prefs through mode().
        prefs = getSharedPreferences("iptv", MODE_PRIVATE);
        updateQualityLabel();
        hideSystemUi();
    }

    @Override
    protected void onStart() { super.onStart(); play(); }

    @Override
    protected void onStop() {
        super.onStop();
        // The player is released whenever the activity is stopped, and a pending retry is dropped;
        // onStart rebuilds it through play().
        handler.removeCallbacks(retry);
        if (player != null) { player.release(); player = null; }
    }

    /**
     * Sticky immersive fullscreen that hides both the status bar and the navigation bar.
     * onWindowFocusChanged reapplies it because the system bars can come back after dialogs.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void play() {
        List<Channel> list = Store.playing;
        // An empty list leaves nothing to play, so the activity closes.
        if (list.isEmpty()) { finish(); return; }
        if (index < 0) index = list.size() - 1;
        if (index >= list.size()) index = 0;
        Channel ch = list.get(index);
        // The channel is recorded as last played before the player is built, so it is saved even
        // if playback later fails.
        Store.setLastPlayed(this, ch);
        // Releases the previous instance on a retry or a zap, so only one player holds decoders
        // and network connections.
        if (player != null) player.release();

        // Redirects between http and https are followed, connections time out after 15 s and reads
        // after 20 s. The channel's own user agent is used when it has one, and otherwise a
        // default that includes the Android release.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000).setReadTimeoutMs(20000)
                .setUserAgent(ch.userAgent != null && !ch.userAgent.isEmpty()
                        ? ch.userAgent : "Mozilla/5.0 (Linux; Android "
                        + android.os.Build.VERSION.RELEASE + ") Oreicl/1.0");
        if (ch.referrer != null && !ch.referrer.isEmpty()) {
            Map<String, String> h = new HashMap<>();
            h.put("Referer", ch.referrer);
            // Origin keeps only the scheme and host of the referrer and drops the path, for
            // example a referrer of host plus "/live/page" becomes just scheme and host.
            h.put("Origin", ch.referrer.replaceAll("^(https?://[^/]+).*$", "$1"));
            http.setDefaultRequestProperties(h);
        }

        // Decodificador por software de respaldo para canales con códecs raros (HEVC/EC-3…)
        DefaultRenderersFactory rf = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                .setEnableDecoderFallback(true);
        // A fresh selector is created here, so applyQuality() can put the saved quality and
        // language preferences on it before the player is built.
        selector = new DefaultTrackSelector(this);
        applyQuality();

        // Buffers at least 15 s and at most 50 s. Playback starts with 1.5 s buffered, or 3 s
        // after a rebuffer.
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 50000, 1500, 3000).build();

        player = new ExoPlayer.Builder(this, rf)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(http))
                .setTrackSelector(selector).setLoadControl(lc).build();
        view.setPlayer(player);

        MediaItem.Builder mb = new MediaItem.Builder().setUri(Uri.parse(ch.url));
        // The type is guessed from the URL. Anything containing "m3u8" or "/hls/" is treated as
        // HLS, ".mpd" as DASH, and other URLs are left for the media source factory to detect.
        String low = ch.url.toLowerCase(java.util.Locale.ROOT);
        if (low.contains(".m3u8") || low.contains("/hls/") || low.contains("m3u8"))
            mb.setMimeType(MimeTypes.APPLICATION_M3U8);
        else if (low.contains(".mpd")) mb.setMimeType(MimeTypes.APPLICATION_MPD);
        player.setMediaItem(mb.build());

        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException e) {
                // Falling behind the live window is recovered by jumping to the live edge and
                // re-preparing the same player, and this does not use up the retry.
                if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && player != null) {
                    player.seekToDefaultPosition(); player.prepare(); return;
                }
                // The first other error schedules one rebuild after 1.5 s. A second error before
                // the channel reaches READY shows the message for 8 s instead.
                if (retries < 1) {
                    retries++;
                    handler.postDelayed(retry, 1500);
                    return;
                }
                // The arrow hint is added only when there is another channel to switch to.
                showOsd("⚠️ " + ch.name + I18n.t("\nEste canal no está disponible ahora (")
                        + e.getErrorCodeName() + I18n.t(").\nPrueba otro canal")
                        + (Store.playing.size() > 1 ? I18n.t(" con ◀ ▶") : "") + ".", 8000);
            }
            @Override public void onCues(CueGroup cues) { showCues(cues.cues); }
            @Override public void onVideoSizeChanged(androidx.media3.common.VideoSize s) {
                // A known height means the quality button can show the real resolution being
                // decoded.
                if (s.height > 0) updateQualityLabel();
            }
            @Override public void onPlaybackStateChanged(int state) {
                // Reaching READY proves the channel works, so a later error gets its retry again.
                if (state == Player.STATE_READY) retries = 0;
            }
        });
        player.setPlayWhenReady(true);
        player.prepare();
        updateFav();
        // The channel number is shown only when it is positive; otherwise only the name appears.
        showOsd((ch.num > 0 ? ch.num + "  " : "") + ch.name, 3500);
    }

    /** Aplica el modo de calidad sin reconectar el flujo. */
    private void applyQuality() {
        if (selector == null) return;
        String m = mode();
        // Overrides and both force flags are cleared first, so switching modes, for example from
        // "low" to "max:720", leaves no earlier constraint behind.
        DefaultTrackSelector.Parameters.Builder p = selector.buildUponParameters()
                .clearOverrides()
                .setForceLowestBitrate(false)
                .setForceHighestSupportedBitrate(false)
                .clearVideoSizeConstraints();
        if (m.equals("low")) p.setForceLowestBitrate(true);
        else if (m.equals("high")) p.setForceHighestSupportedBitrate(true);
        else if (m.startsWith("max:")) {
            // For "max:720" the height is capped at 720 with any width, and the highest bitrate
            // under that cap is forced, so the 720p track is held instead of adapting down.
            p.setMaxVideoSize(Integer.MAX_VALUE, Integer.parseInt(m.substring(4)));
            p.setForceHighestSupportedBitrate(true);
        }
        // Idiomas: audio preferido y subtítulos on/off
        String sub = prefs.getString("subLang", "off");
        // A null audio language means no preference, and the selector's default choice stands.
        String au = prefs.getString("audioLang", null);
        p.setPreferredAudioLanguage(au);
        // "off" disables text tracks completely, so no cues reach showCues and no translation
        // runs.
        if (sub.equals("off")) {
            p.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
        } else {
            p.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
            // "any" = sin preferencia: elegir siempre la primera pista disponible
            p.setPreferredTextLanguage(sub.equals("any") ? null : sub);
            // Sin idioma fiable, mostrar igualmente la primera pista.
            p.setSelectUndeterminedTextLanguage(true);
            p.setIgnoredTextSelectionFlags(0);
        }
        selector.setParameters(p.build());
    }

    /**
     * Turns a mode into its button text; "max:1080" gives "1080p", and any unrecognised mode gives
     * "Auto".
     */
    private String modeName(String m) {
        if (m.equals("low")) return I18n.t("Ahorro");
        if (m.equals("high")) return I18n.t("Máxima");
        if (m.startsWith("max:")) return m.substring(4) + "p";
        return "Auto";
    }

    private void updateQualityLabel() {
        // The current decoded height is added only while the player reports a video size, for
        // example " (720p)".
        String cur = (player != null && player.getVideoSize().height > 0)
                ? " (" + player.getVideoSize().height + "p)" : "";
        ((Button) findViewById(R.id.quality))
                .setText(I18n.t("⚙ Calidad: ") + modeName(mode()) + cur);
    }

    /** Menú con las calidades soportadas que anuncia el flujo actual. */
    private void qualityDialog() {
        // Alturas realmente disponibles en este flujo
        List<Integer> levels = new ArrayList<>();
        if (player != null) {
            // Collects the distinct heights of the supported video tracks. Several bitrates at the
            // same height collapse into one entry.
            for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
                if (g.getType() != C.TRACK_TYPE_VIDEO) continue;
                for (int i = 0; i < g.length; i++) {
                    if (!g.isTrackSupported(i)) continue;
                    Format f = g.getTrackFormat(i);
                    if (f.height > 0 && !levels.contains(f.height))
                        levels.add(f.height);
                }
            }
        }
        java.util.Collections.sort(levels);   // menor -> mayor

        List<String> ids = new ArrayList<>();
        List<String> labels = new ArrayList<>();

        ids.add("auto");
        labels.add(I18n.t("📶 Automática: se adapta a tu señal (recomendada)"));
        ids.add("low");
        labels.add(I18n.t("🐢 Ahorro: la más baja, carga rápido con poca señal"));

        // Una entrada por cada calidad que el flujo ofrece, de menor a mayor
        for (int h : levels) {
            ids.add("max:" + h);
            labels.add("🎞️ " + h + "p" + tag(h));
        }
        ids.add("high");
        labels.add(I18n.t("🚀 Máxima: siempre la más alta (necesita buena señal)"));

        // A saved "max:h" that this stream does not offer is not in ids, so indexOf gives -1 and
        // the first entry (auto) is highlighted. The stored preference does not change unless the
        // user picks.
        int sel = Math.max(0, ids.indexOf(mode()));
        String titulo = levels.size() > 1
                ? I18n.t("Calidad · este canal tiene ") + levels.size() + I18n.t(" calidades")
                : levels.size() == 1
                    ? I18n.t("Calidad · este canal solo emite en ") + levels.get(0) + "p"
                    : I18n.t("Calidad");
        new AlertDialog.Builder(this)
            .setTitle(titulo)
            .setSingleChoiceItems(labels.toArray(new String[0]), sel, (d, which) -> {
                // The preference is global, not per channel, and applyQuality() applies it to the
                // running player at once.
                prefs.edit().putString("quality", ids.get(which)).apply();
                applyQuality();
                updateQualityLabel();
                // Aviso breve del cambio y a qué se aplica
                showOsd(I18n.t("Calidad: ") + modeName(ids.get(which))
                        + I18n.t(" · se aplica a todos los canales"), 3000);
                d.dismiss();
            })
            .setNegativeButton(I18n.t("Cerrar"), null).show();
    }

    /** Etiqueta descriptiva de cada altura. */
    private static String tag(int h) {
        // The first threshold that fits decides the tag: 540 gives " · SD", 720 gives HD, and
        // anything above 1080, such as 1440, is labelled 4K.
        if (h <= 240) return I18n.t(" · mínima, para muy poca señal");
        if (h <= 360) return I18n.t(" · baja");
        if (h <= 480) return I18n.t(" · media (SD)");
        if (h <= 576) return I18n.t(" · SD");
        if (h <= 720) return I18n.t(" · alta (HD)");
        if (h <= 1080) return I18n.t(" · Full HD");
        return I18n.t(" · 4K / UHD");
    }

    /** Idiomas realmente disponibles en el flujo actual para un tipo de pista. */
    private List<String[]> trackLangs(int trackType) {  // {codigo, etiqueta}
        // Returns one {code, label} entry per distinct language code, and the first track with
        // each code wins. A null language is grouped as "und". Unlike qualityDialog, unsupported
        // tracks are included.
        List<String[]> out = new ArrayList<>();
        if (player == null) return out;
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
            if (g.getType() != trackType) continue;
            for (int i = 0; i < g.length; i++) {
                Format f = g.getTrackFormat(i);
                String code = (f.language == null) ? "und" : f.language;
                boolean dup = false;
                for (String[] e : out) if (e[0].equals(code)) dup = true;
                if (dup) continue;
                String name = Langs.trackName(code);
                if (f.label != null && !f.label.isEmpty()
                        && !f.label.equalsIgnoreCase(name)) name = name + " – " + f.label;
                out.add(new String[]{code, name});
            }
        }
        return out;
    }

    /** Menú de subtítulos, traducción y pista de audio. */
    private void subsDialog() {
        // vals and labels are parallel lists, so the index the dialog reports picks the matching
        // value.
        List<String> vals = new ArrayList<>(), labels = new ArrayList<>();
        List<String[]> subs = trackLangs(C.TRACK_TYPE_TEXT);
        List<String[]> auds = trackLangs(C.TRACK_TYPE_AUDIO);

        vals.add("sub:off");
        labels.add(I18n.t("🚫 Subtítulos desactivados"));
        if (subs.isEmpty()) {
            // An information-only entry; selecting it just closes the dialog.
            vals.add("none");
            labels.add(I18n.t("ℹ️ Este canal no envía subtítulos"));
        } else {
            // Subtítulos nativos del canal
            for (String[] s : subs) {
                vals.add("sub:" + s[0]);
                labels.add(I18n.t("💬 Subtítulos: ") + s[1]);
            }
            // Traducción en directo a otro idioma (ML Kit, en el dispositivo)
            for (String[] t : TARGETS) {
                // Translation targets are offered only when the channel has native subtitles,
                // because the translation works on their cues.
                vals.add("tr:" + t[0]);
                labels.add(I18n.t("🌐 Traducir subtítulos al ") + t[1].toLowerCase());
            }
        }
        // Audio choices appear only when there are at least two languages to choose between.
        if (auds.size() > 1) {
            for (String[] a : auds) {
                vals.add("aud:" + a[0]);
                labels.add(I18n.t("🔊 Audio: ") + a[1]);
            }
        }
        String curTr = prefs.getString("translate", "");
        // An active translation takes precedence as the current entry. If the current value is not
        // in the list, indexOf gives -1 and no item starts checked.
        String cur = !curTr.isEmpty() ? "tr:" + curTr : "sub:" + prefs.getString("subLang", "off");
        int sel = vals.indexOf(cur);
        new AlertDialog.Builder(this)
            .setTitle(subs.isEmpty() ? I18n.t("Subtítulos e idioma")
                    : I18n.t("Subtítulos (") + subs.size() + I18n.t(" disponibles)"))
            .setSingleChoiceItems(labels.toArray(new String[0]), sel, (d, which) -> {
                String v = vals.get(which);
                SharedPreferences.Editor ed = prefs.edit();
                if (v.equals("none")) { d.dismiss(); return; }
                if (v.startsWith("sub:")) {
                    // Choosing native subtitles or turning them off also clears any translation
                    // target.
                    ed.putString("subLang", v.substring(4)).putString("translate", "");
                    showOsd(v.equals("sub:off")
                            ? I18n.t("Subtítulos desactivados")
                            : I18n.t("Subtítulos: ") + Langs.trackName(v.substring(4)), 2500);
                } else if (v.startsWith("tr:")) {
                    // Para traducir hay que tener el canal de subtítulos activo.
                    // Si estaban desactivados se activa el primero disponible
                    // ("any": la primera pista, sea cual sea su idioma).
                    if (prefs.getString("subLang", "off").equals("off"))
                        ed.putString("subLang", "any");
                    ed.putString("translate", v.substring(3));
                    showOsd(I18n.t("Traduciendo subtítulos… la primera vez descarga el idioma (~30 MB)"), 5000);
                } else if (v.startsWith("aud:")) {
                    ed.putString("audioLang", v.substring(4));
                    showOsd(I18n.t("Audio: ") + Langs.trackName(v.substring(4)), 2500);
                }
                // apply() updates the in-memory preferences at once, so the applyQuality() call
                // right after it already reads the new values.
                ed.apply(); applyQuality();
                tsub.setVisibility(View.GONE);   // se repinta en el siguiente evento de subs
                d.dismiss();
            })
            .setNegativeButton(I18n.t("Cerrar"), null).show();
    }

    /** Muestra los subtítulos nativos o su traducción en directo. */
    private void showCues(List<Cue> cues) {
        // A non-empty "translate" preference holds the target language code and turns translation
        // mode on.
        String target = prefs.getString("translate", "");
        boolean tr = !target.isEmpty();
        // Si hay traducción, se oculta la línea nativa para no duplicar
        if (view.getSubtitleView() != null)
            view.getSubtitleView().setVisibility(tr ? View.GONE : View.VISIBLE);
        // Without translation the native subtitle view shows the cues itself, and tsub stays
        // hidden.
        if (!tr) { tsub.setVisibility(View.GONE); return; }

        StringBuilder sb = new StringBuilder();
        // Cue texts are joined with newlines, so the cues "Hola" and "amigo" become "Hola\namigo".
        for (Cue c : cues) if (c.text != null) sb.append(sb.length() > 0 ? "\n" : "").append(c.text);
        String src = sb.toString().trim();
        if (src.isEmpty()) { tsub.setVisibility(View.GONE); return; }

        // The source language comes from the selected text track. ML Kit returns null for a tag it
        // does not support, and the source then falls back to English.
        String srcLang = com.google.mlkit.nl.translate.TranslateLanguage
                .fromLanguageTag(currentTextLang());
        String dstLang = com.google.mlkit.nl.translate.TranslateLanguage.fromLanguageTag(target);
        if (srcLang == null) srcLang = com.google.mlkit.nl.translate.TranslateLanguage.ENGLISH;
        // When the target is unsupported or the languages are the same, the original text is shown
        // as it is.
        if (dstLang == null || srcLang.equals(dstLang)) {
            tsub.setText(src); tsub.setVisibility(View.VISIBLE); return;
        }

        // For example "en>es". The client is rebuilt only when this pair changes, and the old one
        // is closed first.
        String key = srcLang + ">" + dstLang;
        if (!key.equals(translatorKey)) {     // cambió el idioma origen o destino
            if (translator != null) translator.close();
            translator = com.google.mlkit.nl.translate.Translation.getClient(
                    new com.google.mlkit.nl.translate.TranslatorOptions.Builder()
                            .setSourceLanguage(srcLang).setTargetLanguage(dstLang).build());
            translatorKey = key;
            // Descargar el modelo de idioma (una vez, por WiFi o datos)
            translator.downloadModelIfNeeded(new com.google.mlkit.common.model.DownloadConditions
                    .Builder().build());
        }
        // The client is captured locally, so this cue's chain keeps using it even if a later cue
        // replaces the field. Each cue starts its own download-then-translate chain, and a failure
        // shows the untranslated text.
        com.google.mlkit.nl.translate.Translator tr2 = translator;
        tr2.downloadModelIfNeeded(new com.google.mlkit.common.model.DownloadConditions
                .Builder().build())
            .onSuccessTask(v -> tr2.translate(src))
            .addOnSuccessListener(out -> { tsub.setText(out); tsub.setVisibility(View.VISIBLE); })
            .addOnFailureListener(e -> { tsub.setText(src); tsub.setVisibility(View.VISIBLE); });
    }

    /** Idioma (2 letras) de la pista de subtítulos activa. */
    private String currentTextLang() {
        // Returns the primary subtag of the selected text track, so "pt-BR" gives "pt". "und" or
        // no selected track falls back to "en".
        if (player == null) return "en";
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
            if (g.getType() != C.TRACK_TYPE_TEXT || !g.isSelected()) continue;
            for (int i = 0; i < g.length; i++) {
                if (!g.isTrackSelected(i)) continue;
                String l = g.getTrackFormat(i).language;
                if (l != null && !l.equals("und")) return l.split("[-_]")[0];
            }
        }
        return "en";
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The translator lives across stops and is closed only here, while the player is released
        // in onStop.
        if (translator != null) translator.close();
    }

    /**
     * Finds the first channel whose num equals n and plays it with a fresh retry count. Typed
     * "007" parses to 7 and matches num 7. If no channel matches, only a short notice is shown.
     */
    private void goNumber(java.math.BigInteger n) {
        List<Channel> list = Store.playing;
        for (int i = 0; i < list.size(); i++) {
            if (n.equals(java.math.BigInteger.valueOf(list.get(i).num))) { retries = 0; index = i; play(); return; }
        }
        showOsd(I18n.t("No existe el canal") + " " + n, 2500);
    }

    private void updateFav() {
        // Guards against an index that zap() has moved out of range before play() wraps it.
        if (Store.playing.isEmpty() || index < 0 || index >= Store.playing.size()) return;
        boolean fav = Store.isFavorite(this, Store.playing.get(index));
        ((Button) findViewById(R.id.fav)).setText(fav ? "⭐" : "☆");
    }

    private void numberDialog() {
        EditText in = new EditText(this);
        in.setInputType(InputType.TYPE_CLASS_NUMBER);
        in.setHint("1, 2, 3…");
        in.setTextSize(28);
        in.setGravity(Gravity.CENTER);
        new AlertDialog.Builder(this)
            .setTitle("🔢 " + I18n.t("Número de canal"))
            .setView(in)
            .setPositiveButton(I18n.t("Ir"), (d, w) -> {
                // Empty or non-numeric input makes the parse throw, and the exception is
                // swallowed, so the dialog just closes.
                try { goNumber(new java.math.BigInteger(in.getText().toString().trim())); }
                catch (Exception ignored) {}
            })
            .setNegativeButton("✕", null).show();
        // Focus goes to the field so the remote can type digits at once.
        in.requestFocus();
    }

    private void zap(int delta) {
        if (Store.playing.size() <= 1) return;
        // The index may step outside the list here, and play() wraps it.
        retries = 0; index += delta; play();
    }

    private void showOsd(String s, long ms) {
        osd.setText(s);
        osd.setVisibility(View.VISIBLE);
        // The pending hide is cancelled first, so the newest message stays visible for its full
        // duration.
        handler.removeCallbacks(hideOsd);
        handler.postDelayed(hideOsd, ms);
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent e) {
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
            // The key code is turned into its digit by its offset from KEYCODE_0.
            digits.append(code - KeyEvent.KEYCODE_0);
            showOsd("🔢 " + digits, 1600);
            handler.removeCallbacks(goDigits);
            handler.postDelayed(goDigits, 1500);   // espera por si se teclean más dígitos
            return true;
        }
        // ▲▼ del mando = canal siguiente/anterior, salvo si se están usando
        // los controles del reproductor.
        if (code == KeyEvent.KEYCODE_DPAD_UP && !view.isControllerFullyVisible()) { zap(1); return true; }
        if (code == KeyEvent.KEYCODE_DPAD_DOWN && !view.isControllerFullyVisible()) { zap(-1); return true; }
        // Media, channel and page keys always zap, even while the player controls are visible.
        if (code == KeyEvent.KEYCODE_MEDIA_NEXT || code == KeyEvent.KEYCODE_CHANNEL_UP
                || code == KeyEvent.KEYCODE_PAGE_UP) {
            zap(1); return true;
        }
        if (code == KeyEvent.KEYCODE_MEDIA_PREVIOUS || code == KeyEvent.KEYCODE_CHANNEL_DOWN
                || code == KeyEvent.KEYCODE_PAGE_DOWN) {
            zap(-1); return true;
        }
        // Any other key, such as back or the D-pad centre, goes to the default handling.
        return super.onKeyDown(code, e);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemUi();
    }

    @Override protected void onResume() {
        super.onResume(); Guard.now(this);
    }

    @Override protected void onPause() { super.onPause(); Guard.stop(this); }
}
