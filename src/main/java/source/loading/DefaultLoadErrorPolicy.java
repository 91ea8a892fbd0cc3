/*
 * Default retry and fallback rules for media loads. getRetryDelayMs decides whether a failed load
 * is retried and after what wait. getFallbackSelection offers a fallback only for certain HTTP
 * response codes. getMinimumLoadableRetryCount gives a retry floor for each data type.
 */
package source.loading;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.Loader;

import java.io.FileNotFoundException;
import java.io.IOException;

import androidx.media3.common.ParserException;

public final class DefaultLoadErrorPolicy implements LoadErrorPolicy {
    @Override // source.loading.LoadErrorPolicy
    public final void release() {
    }

    @Override // source.loading.LoadErrorPolicy
    public final long getRetryDelayMs(LoadErrorInfo loadErrorInfo) {
        IOException iOException = loadErrorInfo.exception;
        // These exception types return C.TIME_UNSET, which tells the caller not to retry.
        if ((iOException instanceof ParserException) || (iOException instanceof FileNotFoundException) || (iOException instanceof HttpDataSource.CleartextNotPermittedException) || (iOException instanceof Loader.UnexpectedLoaderException)) {
            return C.TIME_UNSET;
        }
        // no retry when any cause reports error code 2008
        int found = 0;
        Throwable th = iOException;
        // Walks the whole cause chain, so a matching DataSourceException wrapped several levels
        // deep still counts.
        while (true) {
            if (th == null) {
                break;
            }
            if ((th instanceof DataSourceException) && ((DataSourceException) th).reason == 2008) {
                found = 1;
                break;
            }
            th = th.getCause();
        }
        if (found != 0) {
            return C.TIME_UNSET;
        }
        // The delay grows by one second per error and is capped at five seconds: errorCount 1
        // gives 0, 3 gives 2000, and 7 gives 5000.
        return Math.min((loadErrorInfo.errorCount - 1) * 1000, 5000);
    }

    @Override // source.loading.LoadErrorPolicy
    public final FallbackSelection getFallbackSelection(LoadErrorCounts loadErrorCounts, LoadErrorInfo loadErrorInfo) {
        boolean fallbackStatus;
        IOException iOException = loadErrorInfo.exception;
        if (iOException instanceof HttpDataSource.InvalidResponseCodeException) {
            int i = ((HttpDataSource.InvalidResponseCodeException) iOException).responseCode;
            // Only these response codes qualify for a fallback; any other code, or any non-HTTP
            // failure, falls through to null.
            if (i == 403 || i == 404 || i == 410 || i == 416 || i == 500 || i == 503) {
                fallbackStatus = true;
            } else {
                fallbackStatus = false;
            }
        } else {
            fallbackStatus = false;
        }
        if (fallbackStatus) {
            // Type 1 is asked for first, with a 300000 ms duration; type 2 follows with a 60000 ms
            // duration.
            if (loadErrorCounts.isFallbackAvailable(1)) {
                return new FallbackSelection(1, 300000L);
            }
            if (loadErrorCounts.isFallbackAvailable(2)) {
                return new FallbackSelection(2, 60000L);
            }
        }
        // null means no fallback is selected.
        return null;
    }

    @Override // source.loading.LoadErrorPolicy
    public final int getMinimumLoadableRetryCount(int dataType) {
        // Data type 7 gets a floor of 6 retries; every other type gets 3.
        return dataType == 7 ? 6 : 3;
    }
}
