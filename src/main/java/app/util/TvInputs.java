package app.util;

import android.graphics.drawable.Drawable;

/** A TV input the apps page lists (see AppListing). */
public final class TvInputs {
    private TvInputs() {
    }

    public static final class InputInfo {
        public final String label;
        public final Drawable icon;
        public final String inputId;

        public InputInfo(String label, Drawable icon, String inputId) {
            this.label = label;
            this.icon = icon;
            this.inputId = inputId;
        }
    }
}
