package results;

import kotlin.Result;

/** Result.exceptionOrNull for a boxed Result value, callable from Java. */
public final class ResultState {
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }
}
