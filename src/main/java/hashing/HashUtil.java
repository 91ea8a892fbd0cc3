package hashing;

/** Hash steps of Kotlin data-class hashCode. */
public final class HashUtil {
    public static int mix(String s, int h, int m) {
        return (h + s.hashCode()) * m;
    }
}
