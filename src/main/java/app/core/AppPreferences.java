/*
 * Reads and writes app settings kept in one private SharedPreferences file, returning a fixed
 * default whenever a key is missing or empty. Getters read on each call and keep no cached state.
 * Setters write through apply(), so a getter called right after a setter on the same instance sees
 * the new value.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

public final class AppPreferences {
    /**
     * Public handle, so other code can read or edit the same file directly with these same key
     * names.
     */
    public final SharedPreferences preferences;

    public AppPreferences(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPreferences = context.getSharedPreferences("wetv", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026v\", Context.MODE_PRIVATE)");
        this.preferences = sharedPreferences;
    }

    public final String getApiBase() {
        String string = this.preferences.getString("api_base", "");
        if (string == null) {
            string = "";
        }
        // A stored value with trailing slashes has them all removed, e.g. "x//" becomes "x", so
        // callers can append paths that start with "/"; an unset or empty value returns the
        // built-in base instead.
        if (!(string.length() == 0)) {
            return StringsKt.trimEnd(string, '/');
        }
        return "https://api.example";
    }

    public final String getDeviceId() {
        String string = this.preferences.getString("device_id", "");
        return string == null ? "" : string;
    }

    public final String getToken() {
        String string = this.preferences.getString("token", "");
        return string == null ? "" : string;
    }

    // Stored index into the source values; falls back to 1 when out of range.
    public final int getSource() {
        int[] values = EnumOrdinals.values(3);
        int i = this.preferences.getInt("source_pref", 0);
        // An unset key reads 0, which returns values[0]; only a negative index or one past the end
        // returns 1.
        return i >= 0 && i <= values.length - 1 ? values[i] : 1;
    }

    public final boolean isAutoNext() {
        return this.preferences.getBoolean("auto_next", true);
    }

    public final boolean isBootStart() {
        return this.preferences.getBoolean("boot_start", false);
    }

    public final boolean isScreensaverEnabled() {
        return this.preferences.getBoolean("screensaver", true);
    }

    /**
     * Each integer gets its own key, e.g. i = 2 reads "sort_desc_2"; an index that was never
     * written reads as false.
     */
    public final boolean isSortDesc(int i) {
        return this.preferences.getBoolean("sort_desc_" + i, false);
    }

    public final void setSortDesc(int i, boolean desc) {
        this.preferences.edit().putBoolean("sort_desc_" + i, desc).apply();
    }

    public final void setToken(String str) {
        this.preferences.edit().putString("token", str).apply();
    }
}
