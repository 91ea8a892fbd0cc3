/*
 * Asks startFirstAvailable to launch from the apps page's host activity and returns its Boolean
 * result unchanged.
 */
package app.page;

import android.provider.Settings;

import app.util.AppUtilsKt;
import app.util.IntentUtilsKt;

import com.we.tv.ui.main.MainActivity;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.internal.Intrinsics;

// Starts the system settings screen if one is available.
public final class SettingsLauncher extends Lambda<Boolean> implements Function0<Boolean> {
    public final AppsPage host;

    public SettingsLauncher(AppsPage host) {
        super(0);
        this.host = host;
    }

    @Override
    public Boolean invoke() {
        MainActivity context = host.host;
        Intrinsics.checkNotNullParameter(context, "context");
        // The candidate list holds only ACTION_SETTINGS, so the result depends on that one
        // settings screen alone.
        return IntentUtilsKt.startFirstAvailable(context, AppUtilsKt.singletonList(Settings.ACTION_SETTINGS));
    }
}
