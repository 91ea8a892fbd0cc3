/*
 * Interface for load error handling, together with the value types it exchanges. LoadErrorInfo
 * carries the exception and an error count. LoadErrorCounts carries attempt and failure counts.
 * FallbackSelection names a fallback type and how long it applies.
 */
package source.loading;

import java.io.IOException;

import androidx.media3.common.util.Assertions;

public interface LoadErrorPolicy {

    final class FallbackSelection {
        public final long durationMs;
        public final int type;

        public FallbackSelection(int type, long durationMs) {
            // A negative duration throws IllegalArgumentException.
            Assertions.checkArgument(durationMs >= 0);
            this.type = type;
            this.durationMs = durationMs;
        }
    }

    final class LoadErrorCounts {
        public final int attemptCount;
        public final int failureCount;

        public LoadErrorCounts(int attemptCount, int failureCount) {
            this.attemptCount = attemptCount;
            this.failureCount = failureCount;
        }

        public final boolean isFallbackAvailable(int type) {
            // For any type other than 1, the result is true only when attemptCount exceeds
            // failureCount by at least two, for example 4 attempts with 2 failures.
            return (type == 1 || this.attemptCount - this.failureCount > 1) && type != 1;
        }
    }

    final class LoadErrorInfo {
        public final IOException exception;
        public final int errorCount;

        public LoadErrorInfo(IOException exception, int errorCount) {
            this.exception = exception;
            this.errorCount = errorCount;
        }
    }

    FallbackSelection getFallbackSelection(LoadErrorCounts loadErrorCounts, LoadErrorInfo loadErrorInfo);

    long getRetryDelayMs(LoadErrorInfo loadErrorInfo);

    int getMinimumLoadableRetryCount(int dataType);

    void release();
}
