// Stand-in for media3-exoplayer-hls (not served here), found by DefaultMediaSourceFactory under the
// real module's class name. It is plain: it reads the playlist through the data source that it is
// given, follows playlists that name playlists, and plays the first media that it names through
// media3's ProgressiveMediaSource (stubs/java/standin/FirstMediaSource.java). No variants, no live
// window, no segments after the first.
package androidx.media3.exoplayer.hls;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;

import standin.FirstMediaSource;

public final class HlsMediaSource {
    private HlsMediaSource() {}

    public static final class Factory extends FirstMediaSource.Factory {
        public Factory(DataSource.Factory dataSourceFactory) { super(dataSourceFactory, C.CONTENT_TYPE_HLS); }

        @Override protected String firstName(String text) {
            for (String line : text.split("\n")) {
                line = line.trim();
                // Tags are skipped, so #EXT-X-KEY is ignored and encrypted media is fetched as is,
                // whereas media3 decrypts it.
                if (!line.isEmpty() && !line.startsWith("#")) return line;
            }
            return null;
        }
    }
}
