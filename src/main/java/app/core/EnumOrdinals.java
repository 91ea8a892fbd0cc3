package app.core;

/** The three-valued source setting (auto, smooth, HD), held as the values 1..3. */
public final class EnumOrdinals {
    private EnumOrdinals() {
    }

    /** The first n values, 1..n. */
    public static int[] values(int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    /** The position (0-based) of a value. */
    public static int ordinal(int value) {
        return value - 1;
    }
}
