package app.page;

import app.util.AppUtilsKt;
import app.util.IntentUtilsKt;

import com.we.tv.ui.main.MainActivity;

import app.functions.NoArgFunction;

import app.internal.LambdaBase;

import app.intrinsics.Intrinsics;

// Starts the system settings screen if one is available.
public final class SettingsLauncher extends LambdaBase implements NoArgFunction {
    public final AppsPage host;

    public SettingsLauncher(AppsPage host) {
        super(0);
        this.host = host;
    }

    @Override
    public Object call() {
        // host.host is the activity that starts the screen.
        MainActivity context = host.host;
        Intrinsics.checkNotNullParameter(context, "context");
        // The list holds one action, so only the general settings screen is tried.
        return IntentUtilsKt.startFirstAvailable(context, AppUtilsKt.singletonList("android.settings.SETTINGS"));
    }
}
