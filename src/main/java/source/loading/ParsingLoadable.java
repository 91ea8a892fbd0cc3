/*
 * Loader task that reads one URI through a StatsDataSource and turns the bytes into a value with
 * the supplied Parser. Call load on the loading thread, then read result. result stays null until
 * a parse completes, and because it is volatile the written value is visible to other threads
 * afterward.
 */
package source.loading;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceInputStream;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.StatsDataSource;

import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.upstream.Loader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;

public final class ParsingLoadable<T> implements Loader.Loadable {
    public final DataSpec dataSpec;
    public final StatsDataSource dataSource;
    public final int dataType;
    public final Parser<? extends T> parser;
    public final long loadTaskId;
    public volatile T result;

    public ParsingLoadable(DataSource upstreamSource, Uri uri, Parser parser) {
        Map<String, String> map = Collections.emptyMap();
        // A null uri throws IllegalStateException with this message before any field is set.
        Assertions.checkStateNotNull(uri, "The uri must be set.");
        DataSpec dataSpec = new DataSpec.Builder().setUri(uri).setHttpRequestHeaders(map).setFlags(1).build();
        // Wrapping the upstream source in StatsDataSource lets it count the bytes read.
        this.dataSource = new StatsDataSource(upstreamSource);
        this.dataSpec = dataSpec;
        this.dataType = 4;
        this.parser = parser;
        this.loadTaskId = LoadEventInfo.getNewId();
    }

    @Override // androidx.media3.exoplayer.upstream.Loader.Loadable
    public final void load() throws IOException {
        // Resets the byte count so it reflects only this load attempt.
        this.dataSource.resetBytesRead();
        DataSourceInputStream dataSourceInputStream = new DataSourceInputStream(this.dataSource, this.dataSpec);
        try {
            dataSourceInputStream.open();
            // Read after open, because a DataSource reports its URI only while opened, and that
            // URI can differ from the requested one after a redirect.
            Uri uri = this.dataSource.getUri();
            Objects.requireNonNull(uri);
            this.result = this.parser.parse(uri, dataSourceInputStream);
        } finally {
            // Closes the stream even when open or parse throws, and swallows any error from
            // closing.
            Util.closeQuietly(dataSourceInputStream);
        }
    }

    @Override // androidx.media3.exoplayer.upstream.Loader.Loadable
    public final void cancelLoad() {
    }

    public interface Parser<T> {
        T parse(Uri uri, InputStream inputStream) throws IOException;
    }
}
