package app.page;

import android.os.Build;

import d4.Function0;
import e4.FunctionReferenceImpl;

import java.util.Objects;

/**
 * Value text is the device brand and model, a middle dot, then l4.i_2.G applied to the device ID
 * with 8.
 */
public final class AboutLabelProvider extends FunctionReferenceImpl implements Function0 {
    @Override
    public final Object invoke() {
        SettingsPage page = (SettingsPage) this.receiver;
        Objects.requireNonNull(page);
        return Build.BRAND + " " + Build.MODEL + " \u00b7 " + l4.i_2.G(page.prefs.getDeviceId(), 8);
    }

    public AboutLabelProvider(Object receiver) {
        super(0, receiver, SettingsPage.class, "aboutLabel", "aboutLabel()Ljava/lang/String;");
    }
}
