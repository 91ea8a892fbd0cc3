package app.page;

import app.util.IntentUtilsKt;

import app.functions.NoArgFunction;

import app.internal.LambdaBase;

/**
 * Delegates to startAppSettings with the host activity and returns its result unchanged.
 */
public final class AppSettingsLauncher extends LambdaBase implements NoArgFunction {
    public final AppsPage host;

    public AppSettingsLauncher(AppsPage host) {
        super(0);
        this.host = host;
    }

    @Override
    public Object call() {
        return IntentUtilsKt.startAppSettings(host.host);
    }
}
