// Stand-in for media3-exoplayer-hls (not served here), found by DefaultMediaSourceFactory under the
// real module's class name. It is plain: it reads the playlist through the data source that it is
// given, follows playlists that name playlists, and plays the first media that it names through
// media3's ProgressiveMediaSource. No variants, no live window, no segments after the first.
package androidx.media3.exoplayer.hls;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import standin.FirstMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class HlsMediaSource {
    private HlsMediaSource() {}

    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;
        private final ProgressiveMediaSource.Factory progressive;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
            progressive = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        @Override public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider p) {
            progressive.setDrmSessionManagerProvider(p); return this;
        }
        @Override public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy p) {
            progressive.setLoadErrorHandlingPolicy(p); return this;
        }
        @Override public int[] getSupportedTypes() { return new int[]{C.CONTENT_TYPE_HLS}; }

        @Override public MediaSource createMediaSource(MediaItem item) {
            return new FirstMediaSource(item, dataSourceFactory, progressive, text -> {
                for (String line : text.split("\n")) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) return line;
                }
                return null;
            });
        }
    }
}
