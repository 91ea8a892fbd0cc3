package source.loading;

import android.net.Uri;

import datasource.CountingDataSource;
import datasource.DataSourceInputStream;
import datasource.DataSpec;
import datasource.UpstreamSource;

import events.LoadTaskIds;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import util.Assertions;
import util.Util;

/**
 * Loads one resource and parses it in full. result is volatile so another thread sees it after
 * load returns.
 */
public final class ParsingLoadable<T> implements LoadRunner.Loadable {
    public final DataSpec dataSpec;
    public final CountingDataSource dataSource;
    public final int dataType;
    public final Parser<? extends T> parser;
    public final long loadTaskId;
    public volatile T result;

    public ParsingLoadable(UpstreamSource upstreamSource, Uri uri, Parser parser) {
        Map<String, String> map = Collections.emptyMap();
        Assertions.checkStateNotNull(uri, "The uri must be set.");
        DataSpec dataSpec = new DataSpec(uri, 0L, 1, null, map, 0L, -1L, null, 1, null);
        this.dataSource = new CountingDataSource(upstreamSource);
        this.dataSpec = dataSpec;
        this.dataType = 4;
        this.parser = parser;
        this.loadTaskId = LoadTaskIds.newId();
    }

    @Override // loading.LoadRunner.Loadable
    public final void load() throws IOException {
        // Resets the byte count so a retried load counts only its own attempt.
        this.dataSource.bytesRead = 0L;
        DataSourceInputStream dataSourceInputStream = new DataSourceInputStream(this.dataSource, this.dataSpec);
        try {
            // The source is opened before getUri is read. A null URI afterwards throws
            // NullPointerException.
            if (!dataSourceInputStream.opened) {
                dataSourceInputStream.dataSource.open(dataSourceInputStream.dataSpec);
                dataSourceInputStream.opened = true;
            }
            Uri uri = this.dataSource.getUri();
            Objects.requireNonNull(uri);
            this.result = this.parser.parse(uri, dataSourceInputStream);
        } finally {
            // The stream is closed whether parsing succeeds or throws.
            Util.closeQuietly(dataSourceInputStream);
        }
    }

    @Override // loading.LoadRunner.Loadable
    public final void cancelLoad() {
    }

    public interface Parser<T> {
        T parse(Uri uri, InputStream inputStream) throws IOException;
    }
}
