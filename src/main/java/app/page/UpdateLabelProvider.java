/*
 * Label for the update row, built from the UpdateManager's current state at each call. It shows
 * download progress while Downloading and the new version name when Ready. Every other state,
 * Failed included, gets a fixed version string.
 */
package app.page;

import app.update.UpdateManager;
import app.util.AppUtilsKt;
import com.we.tv.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateLabelProvider extends FunctionReferenceImpl implements Function0 {
    @Override
    public final Object invoke() {
        SettingsPage page = (SettingsPage) this.receiver;
        UpdateManager.UpdateState state = AppUtilsKt.getApp(page.activity).getUpdates().getState();
        if (state instanceof UpdateManager.UpdateState.Downloading) {
            String string = page.activity.getString(
                R.string.update_downloading, ((UpdateManager.UpdateState.Downloading) state).getPercent());
            Intrinsics.checkNotNullExpressionValue(string, "host.getString(R.string.\u2026e_downloading, s.percent)");
            return string;
        }
        if (!(state instanceof UpdateManager.UpdateState.Ready)) {
            return "v1.1.0";
        }
        String string2 = page.activity.getString(
            R.string.update_ready, ((UpdateManager.UpdateState.Ready) state).getInfo().versionName);
        Intrinsics.checkNotNullExpressionValue(string2, "host.getString(R.string.\u2026eady, s.info.versionName)");
        return string2;
    }

    public UpdateLabelProvider(Object receiver) {
        super(0, receiver, SettingsPage.class, "updateLabel", "updateLabel()Ljava/lang/String;", 0);
    }
}
