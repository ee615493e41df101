// Stand-in for media3-exoplayer-dash (not served here), found by DefaultMediaSourceFactory under the
// real module's class name. It is plain: it reads the manifest through the data source that it is
// given and plays the first media that a BaseURL names through media3's ProgressiveMediaSource
// (stubs/java/standin/FirstMediaSource.java).
package androidx.media3.exoplayer.dash;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.FirstMediaSource;

public final class DashMediaSource {
    private static final Pattern BASE_URL = Pattern.compile("<BaseURL[^>]*>\\s*([^<\\s]+)\\s*</BaseURL>");

    private DashMediaSource() {}

    public static final class Factory extends FirstMediaSource.Factory {
        public Factory(DataSource.Factory dataSourceFactory) { super(dataSourceFactory, C.CONTENT_TYPE_DASH); }

        @Override protected String firstName(String text) {
            Matcher m = BASE_URL.matcher(text);
            // A manifest with no BaseURL, such as a SegmentTemplate-only one that media3 plays,
            // gives null here and fails as malformed.
            return m.find() ? m.group(1) : null;
        }
    }
}
