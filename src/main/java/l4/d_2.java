package l4;

/** Held by UpdateManager.deprecatedHelper; has no members. */
public final class d_2 {
}
