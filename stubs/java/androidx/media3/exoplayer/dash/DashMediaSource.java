// Stand-in for media3-exoplayer-dash (not served here), found by DefaultMediaSourceFactory under the
// real module's class name. It is plain: it reads the manifest through the data source that it is
// given and plays the first media that a BaseURL names through media3's ProgressiveMediaSource.
package androidx.media3.exoplayer.dash;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import standin.FirstMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DashMediaSource {
    private static final Pattern BASE_URL = Pattern.compile("<BaseURL[^>]*>\\s*([^<\\s]+)\\s*</BaseURL>");

    private DashMediaSource() {}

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
        @Override public int[] getSupportedTypes() { return new int[]{C.CONTENT_TYPE_DASH}; }

        @Override public MediaSource createMediaSource(MediaItem item) {
            return new FirstMediaSource(item, dataSourceFactory, progressive, text -> {
                Matcher m = BASE_URL.matcher(text);
                return m.find() ? m.group(1) : null;
            });
        }
    }
}
