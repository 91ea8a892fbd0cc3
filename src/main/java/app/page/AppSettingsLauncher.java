package app.page;

import app.util.IntentUtilsKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

/**
 * Delegates to startNetworkSettings with the host activity and returns its result unchanged.
 */
public final class AppSettingsLauncher extends Lambda<Boolean> implements Function0<Boolean> {
    public final AppsPage host;

    public AppSettingsLauncher(AppsPage host) {
        super(0);
        this.host = host;
    }

    @Override
    public Boolean invoke() {
        return IntentUtilsKt.startNetworkSettings(host.host);
    }
}
