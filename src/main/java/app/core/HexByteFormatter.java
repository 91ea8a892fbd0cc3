package app.core;

import functions.OneArgFunction;

import lambda.LambdaBase;

import java.util.Arrays;

import runtime.Intrinsics;

/** Formats a byte as two lowercase hex digits. */
public final class HexByteFormatter extends LambdaBase implements OneArgFunction {
    public static final HexByteFormatter INSTANCE = new HexByteFormatter();

    public HexByteFormatter() {
        super(1);
    }

    @Override
    public final Object invoke(Object value) {
        // The Number is narrowed to a byte first, so 300 prints "2c". %02x prints negative bytes
        // unsigned, so -1 prints "ff".
        String format = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) value).byteValue())}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(this, *args)");
        return format;
    }
}
