/*
 * Flips whether the app acts as the home launcher: it reads the current state, writes the inverse,
 * then shows a toast that matches the new on or off state.
 */
package app.page;

import app.util.AppUtilsKt;
import com.we.tv.R;
import com.we.tv.ui.main.MainActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.Unit;

public final class LauncherToggleAction extends FunctionReferenceImpl implements Function0 {
    @Override
    public final Object invoke() {
        MainActivity host = ((SettingsPage) this.receiver).activity;
        // The new state comes from the live setting rather than a cached flag, so each click
        // alternates.
        boolean enabled = !AppUtilsKt.isHomeLauncherEnabled(host);
        AppUtilsKt.setHomeLauncherEnabled(host, enabled);
        host.showToast(enabled ? R.string.setting_launcher_on_hint : R.string.setting_launcher_off_hint);
        return Unit.INSTANCE;
    }

    public LauncherToggleAction(Object receiver) {
        super(0, receiver, SettingsPage.class, "toggleLauncher", "toggleLauncher()V", 0);
    }
}
