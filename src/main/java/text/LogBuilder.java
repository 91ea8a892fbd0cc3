package text;

/** Start of Kotlin data-class toString. */
public final class LogBuilder {
    public static StringBuilder of(String s) {
        return new StringBuilder(s);
    }
}
