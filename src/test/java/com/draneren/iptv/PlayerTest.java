/*
 * Exercises PlayerActivity: headers sent with a stream, zapping and number entry, retry on
 * failure, quality, subtitle and audio choice, favourites, and live subtitle translation. Each
 * test fills Store.playing, starts the activity with an "index" extra, and reads the private
 * player and selector fields by reflection. Playback runs on the player's own thread against the
 * main looper's clock, so until advances that clock in small steps with short real sleeps until a
 * condition holds. The helpers compose: play builds the activity and waits through until, and the
 * assertions read the OSD text through osd.
 */
package com.draneren.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    static final String MEDIA = "https://iptv-org.github.io/media/";

    static Channel ch(int num, String name, String url) {
        Channel c = new Channel(); c.num = num; c.name = name; c.url = url; return c;
    }

    /**
     * Reads a private field of PlayerActivity by its exact name, so renaming that field breaks
     * this helper with a NoSuchFieldException.
     */
    static <T> T field(PlayerActivity a, String name) throws Exception {
        java.lang.reflect.Field f = PlayerActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        @SuppressWarnings("unchecked") T t = (T) f.get(a);
        return t;
    }

    /**
     * Wraps the checked exception as an AssertionError, so the lookup can be used inside the
     * lambdas given to until.
     */
    static ExoPlayer player(PlayerActivity a) {
        try { return field(a, "player"); } catch (Exception e) { throw new AssertionError(e); }
    }

    static String osd(PlayerActivity a) { return ((TextView) a.findViewById(R.id.osd)).getText().toString(); }

    /** Plays Store.playing from index and waits until its player has its tracks. */
    static PlayerActivity play(int index, Channel... list) throws Exception {
        Store.playing = new ArrayList<>(List.of(list));
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(App.ctx(), PlayerActivity.class).putExtra("index", index)).setup();
        // Waiting for either tracks or an error lets this return for channels that fail as well as
        // for those that play.
        until(() -> !player(c.get()).getCurrentTracks().isEmpty() || player(c.get()).getPlayerError() != null);
        return c.get();
    }

    /** Lets the player's clock run in steps of 10 ms (its playback thread waits on it) until cond holds. */
    static void until(java.util.function.BooleanSupplier cond) throws Exception {
        // At most 2000 steps of 10 ms, that is 20 s of looper time. The 5 ms real sleep gives the
        // playback thread time to act between steps.
        for (int i = 0; i < 2000 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    static void key(PlayerActivity a, int code) { a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)); }

    @Before public void fresh() { App.reset("phone-a"); }

    @Test public void playsWithTheChannelsAgentAndReferrer() throws Exception {
        List<String> seen = new ArrayList<>();
        byte[] clip = Files.readAllBytes(Paths.get("stubs/www/iptv-org.github.io/media/clip.mkv"));
        // Port 0 lets the system choose a free port, which is read back below for the channel's
        // URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // Records each request's User-Agent and Referer joined by "|"; a missing header shows
            // as "null".
            seen.add(ex.getRequestHeaders().getFirst("User-Agent") + "|" + ex.getRequestHeaders().getFirst("Referer"));
            ex.sendResponseHeaders(200, clip.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(clip); }
        });
        http.start();
        try {
            Channel ch = ch(7, "Local", "http://127.0.0.1:" + http.getAddress().getPort() + "/clip.mkv");
            ch.userAgent = "MiReproductor/3"; ch.referrer = "https://canal.example/vivo";
            Store.playing = new ArrayList<>(List.of(ch));
            ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class,
                    new Intent(App.ctx(), PlayerActivity.class).putExtra("index", 0)).setup();
            // The list starts with the current state, and the listener appends every later change,
            // so a READY reached before any wait is not missed.
            List<Integer> states = new ArrayList<>(List.of(player(c.get()).getPlaybackState()));
            player(c.get()).addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int s) { states.add(s); }
            });
            until(() -> states.contains(Player.STATE_READY));
            // The very first request must already carry the channel's own agent and referrer.
            assertEquals("MiReproductor/3|https://canal.example/vivo", seen.get(0));
            assertEquals("7  Local", osd(c.get()));
            assertEquals(ch.url, Store.lastPlayed(App.ctx()).url);
            assertEquals("☆", ((Button) c.get().findViewById(R.id.fav)).getText().toString());
            // With only one channel to zap to, the previous button is hidden.
            assertEquals(View.GONE, c.get().findViewById(R.id.prev).getVisibility());   // one channel
        } finally { http.stop(0); }
    }

    @Test public void zapsThroughTheListAndWraps() throws Exception {
        PlayerActivity a = play(0, ch(1, "Uno", MEDIA + "live.m3u8?c=1"), ch(2, "Dos", MEDIA + "clip.mkv?c=2"),
                ch(5, "Cinco", MEDIA + "live.m3u8?c=5"));
        ((androidx.media3.ui.PlayerView) a.findViewById(R.id.player)).hideController();
        // Zapping wraps: previous from index 0 goes to the last channel, and next from the last
        // goes back to the first.
        a.findViewById(R.id.prev).performClick();
        assertEquals("5  Cinco", osd(a));
        a.findViewById(R.id.next).performClick();
        assertEquals("1  Uno", osd(a));
        // CHANNEL_UP moves forward like next, and DPAD_DOWN moves back like prev.
        key(a, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("2  Dos", osd(a));
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("1  Uno", osd(a));

        // Digits are matched against Channel.num, not the list position: 5 finds Cinco at index 2
        // once 1.5 s have passed without another key.
        key(a, KeyEvent.KEYCODE_5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("5  Cinco", osd(a));
        key(a, KeyEvent.KEYCODE_9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("No existe el canal 9", osd(a));
        // The digits accumulate as typed. Ten 4s make 4444444444, which is above the int maximum
        // of 2147483647, and the message still shows all of them.
        for (int i = 0; i < 10; i++) key(a, KeyEvent.KEYCODE_4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("No existe el canal 4444444444", osd(a));
    }

    @Test public void aFailingChannelIsRetriedOnceThenExplained() throws Exception {
        PlayerActivity a = play(0, ch(3, "Roto", MEDIA + "missing.m3u8"), ch(4, "Otro", MEDIA + "clip.mkv"));
        ExoPlayer first = player(a);
        assertEquals("3  Roto", osd(a));                                        // no message yet
        // The first failure shows no message; after 1.5 s of clock it is retried once with a fresh
        // ExoPlayer instance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));   // the one retry: a new player
        assertFalse(first == player(a));
        until(() -> player(a).getPlayerError() != null && osd(a).startsWith("⚠️"));
        // The message names the channel and the player's error-code name, and points to zapping.
        assertEquals("⚠️ Roto\nEste canal no está disponible ahora (ERROR_CODE_IO_BAD_HTTP_STATUS).\nPrueba otro canal con ◀ ▶.", osd(a));
        ExoPlayer second = player(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Another 3 s change nothing: a second failure is final and starts no further player.
        assertTrue(second == player(a));                                       // no third try

        Store.playing = new ArrayList<>(List.of(ch(3, "Roto", MEDIA + "missing.m3u8?c=left")));
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(App.ctx(), PlayerActivity.class).putExtra("index", 0)).setup();
        until(() -> player(c.get()).getPlayerError() != null);
        // The activity is paused and stopped before the retry comes due; its player field is then
        // null and stays null, so the retry never starts playback again.
        c.pause().stop();                                                     // left before the retry
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(null, player(c.get()));
    }

    /** A decoder that this host (the device) has, as the stream's tracks need one to be played. */
    static void decoder(android.media.MediaFormat format) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]);
        // A video codec also gets the flexible YUV 4:2:0 colour format; audio codecs get none.
        if (format.getString("mime").startsWith("video/"))
            caps.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.host." + format.getString("mime"))
                .setCapabilities(caps.build()).build());
    }

    @Test public void qualityListsTheStreamsHeightsAndIsKept() throws Exception {
        decoder(android.media.MediaFormat.createVideoFormat("video/x-vnd.on2.vp8", 1920, 1080));
        PlayerActivity a = play(0, ch(1, "Uno", MEDIA + "live.m3u8?c=q"));
        a.findViewById(R.id.quality).performClick();
        // The title counts the distinct heights that the stream offers.
        assertEquals("Calidad · este canal tiene 2 calidades", String.valueOf(shadowOf(App.dialog()).getTitle()));
        App.pick("🎞️ 360p · baja");
        App.pick("🎞️ 720p · alta (HD)");
        // The choice is stored as "max:" plus a height in the "iptv" preferences and is applied as
        // the selector's maximum video height.
        assertEquals("max:720", a.getSharedPreferences("iptv", 0).getString("quality", ""));
        DefaultTrackSelector sel = field(a, "selector");
        assertEquals(720, sel.getParameters().maxVideoHeight);
        assertTrue(((Button) a.findViewById(R.id.quality)).getText().toString().startsWith("⚙ Calidad: 720p"));
        // A new activity on another channel reads the stored choice back, so one choice holds for
        // every channel.
        PlayerActivity b = play(0, ch(2, "Dos", MEDIA + "clip.mkv?c=q"));   // every channel
        assertEquals(720, ((DefaultTrackSelector) field(b, "selector")).getParameters().maxVideoHeight);
    }

    /**
     * Only the first format of each group is checked for the language, and the group must be of
     * the given type and currently selected.
     */
    static boolean selected(PlayerActivity a, int type, String lang) {
        for (Tracks.Group g : player(a).getCurrentTracks().getGroups())
            if (g.getType() == type && g.isSelected() && lang.equals(g.getTrackFormat(0).language)) return true;
        return false;
    }

    @Test public void subtitlesAndAudioAreChosenFromTheStream() throws Exception {
        PlayerActivity a = play(0, ch(1, "Uno", MEDIA + "clip.mkv?c=s"));
        a.findViewById(R.id.subs).performClick();
        assertEquals("Subtítulos (1 disponibles)", String.valueOf(shadowOf(App.dialog()).getTitle()));
        App.pick("💬 Subtítulos: Inglés");
        until(() -> selected(a, C.TRACK_TYPE_TEXT, "en"));
        a.findViewById(R.id.subs).performClick();
        // An audio choice is set as the selector's preferred audio language rather than by forcing
        // a track, and it is confirmed on the OSD.
        App.pick("🔊 Audio: Italiano");
        assertEquals(List.of("it"), ((DefaultTrackSelector) field(a, "selector")).getParameters().preferredAudioLanguages);
        assertEquals("Audio: Italiano", osd(a));
        a.findViewById(R.id.subs).performClick();
        App.pick("🚫 Subtítulos desactivados");
        // Turning subtitles off must deselect the English text group that was chosen before.
        until(() -> !selected(a, C.TRACK_TYPE_TEXT, "en"));
        assertEquals("Subtítulos desactivados", osd(a));
    }

    @Test public void theFavouriteButtonMarksAndUnmarks() throws Exception {
        PlayerActivity a = play(0, ch(1, "Uno", MEDIA + "clip.mkv?c=f"));
        Button fav = a.findViewById(R.id.fav);
        // Each press toggles the favourite: the button switches between ⭐ and ☆, Store records the
        // change, and removal is confirmed on the OSD.
        fav.performClick();
        assertEquals("⭐", fav.getText().toString());
        assertTrue(Store.isFavorite(a, Store.playing.get(0)));
        fav.performClick();
        assertEquals("☆", fav.getText().toString());
        assertEquals("Quitado de favoritos", osd(a));
    }

    /** Chooses a target in the subtitles dialog and returns the lines that tsub shows while the clip plays. */
    static java.util.Set<String> translated(String target) throws Exception {
        // Clearing the preferences makes every call start with subtitles off, whatever the
        // previous call chose.
        App.ctx().getSharedPreferences("iptv", 0).edit().clear().commit();   // each target from subtitles off
        PlayerActivity a = play(0, ch(1, "Uno", MEDIA + "clip.mkv?c=tr" + target));
        a.findViewById(R.id.subs).performClick();
        App.pick("🌐 Traducir subtítulos al " + target);
        TextView tsub = a.findViewById(R.id.tsub);
        java.util.Set<String> lines = new java.util.HashSet<>();
        // Each distinct caption is kept while the view is visible; the Set drops repeated frames.
        // Waiting ends once the clip has ended and at least two lines were seen.
        until(() -> {
            if (tsub.getVisibility() == View.VISIBLE) lines.add(tsub.getText().toString());
            return player(a).getPlaybackState() == Player.STATE_ENDED && lines.size() >= 2;
        });
        return lines;
    }

    @Test public void subtitlesAreTranslatedLiveWhereTheTranslatorCan() throws Exception {
        assertEquals(java.util.Set.of("Hola, cómo eres?", "Buenos días, amigos."), translated("español"));
        // The track's own language, and one that the translator lacks: the cue as it comes.
        java.util.Set<String> original = java.util.Set.of("Hello, how are you?", "Good morning, friends.");
        // English is the track's own language and French is one the translator lacks, so both show
        // the cues unchanged.
        assertEquals(original, translated("inglés"));
        assertEquals(original, translated("francés"));
    }
}
