package app.media.model;

import java.net.URLEncoder;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/** Turns a map entry into a "key=value" pair with the value URL-encoded as UTF-8. */
public final class EncodedEntryMapper extends Lambda implements Function1 {
    public static final EncodedEntryMapper INSTANCE = new EncodedEntryMapper();

    public EncodedEntryMapper() {
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            // Only the value is URL-encoded; the key is written as it is, so a key with '=' or '&'
            // passes through raw.
            Map.Entry<String, Object> entry = (Map.Entry) obj;
            Intrinsics.checkNotNullParameter(entry, "<name for destructuring parameter 0>");
            // A value "a b&c" becomes "a+b%26c". A null value fails at toString.
            return entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString(), "UTF-8");
        } catch (Throwable t) {
            // The checked UnsupportedEncodingException leaves unwrapped, without a throws clause.
            throw rethrow(t);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
