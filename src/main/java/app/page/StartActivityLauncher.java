package app.page;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

// Starts the given intent; yields whether an activity was started.
public final class StartActivityLauncher extends Lambda<Boolean> implements Function0<Boolean> {
    public final AppsPage host;
    public final Intent intent;

    public StartActivityLauncher(AppsPage host, Intent intent) {
        super(0);
        this.host = host;
        this.intent = intent;
    }

    /**
     * Callers get a plain Boolean for these two failures. Any other exception still propagates.
     * Each call starts the stored intent again.
     */
    @Override
    public Boolean invoke() {
        // A missing or forbidden activity is reported as failure instead of thrown.
        try {
            host.host.startActivity(intent);
            return Boolean.TRUE;
        } catch (ActivityNotFoundException ignored) {
            return Boolean.FALSE;
        } catch (SecurityException ignored) {
            return Boolean.FALSE;
        }
    }
}
