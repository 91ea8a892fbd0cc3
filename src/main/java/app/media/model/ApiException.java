/*
 * Defines a checked exception that carries a string error code and an integer status along with
 * its message; the code and the message must not be null.
 */
package app.media.model;

import kotlin.jvm.internal.Intrinsics;

/** 携带错误码和状态值的异常。 */
public final class ApiException extends Exception {
    public final int status;
    public final String code;

    public ApiException(String code, String message, int status) {
        super(message);
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(message, "message");
        this.code = code;
        this.status = status;
    }
}
