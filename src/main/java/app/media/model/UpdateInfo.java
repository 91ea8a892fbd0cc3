/*
 * Holds update details read from JSON: a version code and name, a download url, a SHA-256
 * checksum, a size, a changelog and a force flag. Parser.parse is reached through the static
 * Companion field. It turns a JSON object into an instance, or returns null when the object is
 * null or has no version_code. equals, hashCode and toString cover all seven fields.
 */
package app.media.model;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import hashing.HashUtil;

public final class UpdateInfo {
    public final long size;
    public final int versionCode;

    public static final class Parser {
        public Parser() {
        }

        /**
         * Parses the given JSONObject into an UpdateInfo instance.
         *
         * @param o the JSONObject containing the update information
         * @return an UpdateInfo instance, or null if the object is null or has no version_code
         */
        public final UpdateInfo parse(JSONObject o) {
            // version_code is the only key whose presence is checked; every other key may be
            // missing and then takes a default.
            if (o == null || !o.has("version_code")) {
                return null;
            }
            // If version_code is present but not numeric, optInt returns 0 instead of failing.
            int versionCode = o.optInt("version_code");
            String versionName = o.optString("version_name");
            Intrinsics.checkNotNullExpressionValue(versionName, "o.optString(\"version_name\")");
            String url = o.optString("url");
            Intrinsics.checkNotNullExpressionValue(url, "o.optString(\"url\")");
            String sha256 = o.optString("sha256");
            Intrinsics.checkNotNullExpressionValue(sha256, "o.optString(\"sha256\")");
            // Lowercasing with Locale.ROOT keeps the result independent of the device locale, so
            // "AB12" becomes "ab12".
            String lowerCase = sha256.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "this as java.lang.String).toLowerCase(Locale.ROOT)");
            // A missing size becomes 0, and a missing force flag below becomes false.
            long size = o.optLong("size");
            String changelog = o.optString("changelog");
            Intrinsics.checkNotNullExpressionValue(changelog, "o.optString(\"changelog\")");
            return new UpdateInfo(versionCode, versionName, url, lowerCase, size, changelog, o.optBoolean("force"));
        }
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateInfo)) {
            return false;
        }
        UpdateInfo updateInfo = (UpdateInfo) obj;
        // size is compared as a long and force as a boolean, while the strings use null-tolerant
        // Intrinsics.areEqual.
        return this.versionCode == updateInfo.versionCode && Intrinsics.areEqual(this.versionName, updateInfo.versionName) && Intrinsics.areEqual(this.url, updateInfo.url) && Intrinsics.areEqual(this.sha256, updateInfo.sha256) && this.size == updateInfo.size && Intrinsics.areEqual(this.changelog, updateInfo.changelog) && this.force == updateInfo.force;
    }

    public int hashCode() {
        // Seeds with versionCode*31, mixes in versionName, url and sha256, and adds size's Long
        // hash. It then multiplies by 31, mixes in changelog and adds 1 when force is set.
        return (HashUtil.mix(this.changelog, (Long.hashCode(this.size) + HashUtil.mix(this.sha256, HashUtil.mix(this.url, HashUtil.mix(this.versionName, this.versionCode * 31, 31), 31), 31)) * 31, 31) + (this.force ? 1 : 0));
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("UpdateInfo(versionCode=");
        sb.append(this.versionCode);
        sb.append(", versionName=");
        sb.append(this.versionName);
        sb.append(", url=");
        sb.append(this.url);
        sb.append(", sha256=");
        sb.append(this.sha256);
        sb.append(", size=");
        sb.append(this.size);
        sb.append(", changelog=");
        sb.append(this.changelog);
        sb.append(", force=");
        sb.append(this.force);
        sb.append(')');
        return sb.toString();
    }

    /**
     * Constructs a new UpdateInfo with the given values.
     */
    public UpdateInfo(int versionCode, String versionName, String url, String sha256, long size, String changelog, boolean force) {
        // Nothing is checked here. Instances built by Parser.parse already have non-null strings
        // and a lowercase sha256.
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
        this.changelog = changelog;
        this.force = force;
    }

    public final String changelog;
    public final boolean force;

    public final String sha256;

    public final String url;

    public final String versionName;

    /**
     * The Parser instance is exposed under the name Companion, so callers write
     * UpdateInfo.Companion.parse(o).
     */
    public static final Parser Companion = new Parser();
}
