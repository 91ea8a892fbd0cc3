package app.page;

import android.os.Build;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

import java.util.Objects;

import kotlin.text.StringsKt;

/**
 * Value text is the device brand and model, a middle dot, then the first 8 characters of the
 * device ID.
 */
public final class AboutLabelProvider extends FunctionReferenceImpl implements Function0 {
    @Override
    public final Object invoke() {
        SettingsPage page = (SettingsPage) this.receiver;
        Objects.requireNonNull(page);
        return Build.BRAND + " " + Build.MODEL + " \u00b7 " + StringsKt.take(page.prefs.getDeviceId(), 8);
    }

    public AboutLabelProvider(Object receiver) {
        super(0, receiver, SettingsPage.class, "aboutLabel", "aboutLabel()Ljava/lang/String;", 0);
    }
}
