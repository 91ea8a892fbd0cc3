/*
 * Function object that turns any Number into exactly two lowercase hex digits, through one shared
 * INSTANCE.
 */
package app.core;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

/** Formats a byte as two lowercase hex digits. */
public final class HexByteFormatter extends Lambda implements Function1 {
    public static final HexByteFormatter INSTANCE = new HexByteFormatter();

    public HexByteFormatter() {
        super(1);
    }

    @Override
    public final Object invoke(Object value) {
        // The value is cut to a byte first, and %02x prints a negative Byte as unsigned, so -1
        // gives "ff", 10 gives "0a" and 256 gives "00".
        String format = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) value).byteValue())}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(this, *args)");
        return format;
    }
}
