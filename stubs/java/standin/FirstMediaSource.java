// Part of the HLS and DASH stand-ins (stubs/, as media3-exoplayer-hls and -dash are not served):
// reads a playlist or manifest through the data source, off the playback thread, follows each
// playlist that names another, then plays the first media that it names as a progressive source.
package standin;

import android.net.Uri;
import android.os.Handler;

import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.UriUtil;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

public final class FirstMediaSource extends CompositeMediaSource<Void> {

    /** The factory of the HLS and DASH stand-ins: each says how to find the first name in its text. */
    public abstract static class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;
        private final ProgressiveMediaSource.Factory progressive;
        private final int contentType;

        protected Factory(DataSource.Factory dataSourceFactory, int contentType) {
            this.dataSourceFactory = dataSourceFactory;
            this.contentType = contentType;
            progressive = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        /** The first media (or playlist) that a playlist or manifest names; null if none. */
        protected abstract String firstName(String text);

        @Override public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider p) {
            progressive.setDrmSessionManagerProvider(p); return this;
        }
        @Override public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy p) {
            progressive.setLoadErrorHandlingPolicy(p); return this;
        }
        @Override public int[] getSupportedTypes() { return new int[]{contentType}; }

        @Override public MediaSource createMediaSource(MediaItem item) {
            return new FirstMediaSource(item, dataSourceFactory, progressive, this::firstName);
        }
    }

    private final MediaItem item;
    private final DataSource.Factory dataSourceFactory;
    private final ProgressiveMediaSource.Factory progressive;
    /** The text of a playlist or manifest → the first media (or playlist) that it names. */
    private final Function<String, String> firstName;
    private MediaSource child;
    private volatile IOException error;
    private volatile boolean released;

    private FirstMediaSource(MediaItem item, DataSource.Factory dataSourceFactory,
                            ProgressiveMediaSource.Factory progressive, Function<String, String> firstName) {
        this.item = item;
        this.dataSourceFactory = dataSourceFactory;
        this.progressive = progressive;
        this.firstName = firstName;
    }

    @Override public MediaItem getMediaItem() { return item; }

    @Override protected void prepareSourceInternal(TransferListener transferListener) {
        super.prepareSourceInternal(transferListener);
        released = false;
        error = null;
        Handler playback = Util.createHandlerForCurrentLooper();
        new Thread(() -> {
            try {
                Uri media = first(item.localConfiguration.uri);
                playback.post(() -> {
                    if (released) return;
                    // The MIME type is cleared so that the playlist's type is not carried over to
                    // the named file, which ProgressiveMediaSource then plays whole.
                    child = progressive.createMediaSource(item.buildUpon().setUri(media).setMimeType(null).build());
                    prepareChildSource(null, child);
                });
            } catch (IOException e) { error = e; }
        }, "first-media").start();
    }

    private Uri first(Uri uri) throws IOException {
        for (int depth = 0; depth < 5; depth++) {
            DataSource ds = dataSourceFactory.createDataSource();
            String text;
            try {
                ds.open(new DataSpec(uri));
                text = new String(DataSourceUtil.readToEnd(ds), StandardCharsets.UTF_8);
            } finally { ds.close(); }
            String name = firstName.apply(text);
            if (name == null) throw ParserException.createForMalformedManifest("no media in " + uri, null);
            Uri next = UriUtil.resolveToUri(uri.toString(), name);
            String path = String.valueOf(next.getPath());
            // A name counts as a playlist only by the ending of its path, whatever the server's
            // Content-Type or the text says, and at most five playlists are followed before the
            // load fails as malformed.
            if (!path.endsWith(".m3u8") && !path.endsWith(".m3u") && !path.endsWith(".mpd")) return next;
            uri = next;
        }
        throw ParserException.createForMalformedManifest("playlists nest too deep: " + uri, null);
    }

    @Override public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (error != null) throw error;
        super.maybeThrowSourceInfoRefreshError();
    }

    @Override protected void onChildSourceInfoRefreshed(Void id, MediaSource source, Timeline timeline) {
        refreshSourceInfo(timeline);
    }

    @Override public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return child.createPeriod(id, allocator, startPositionUs);
    }

    @Override public void releasePeriod(MediaPeriod period) { child.releasePeriod(period); }

    @Override protected void releaseSourceInternal() {
        released = true;
        child = null;
        super.releaseSourceInternal();
    }
}
