/*
 * Runs when the update row is clicked and chooses a step from the UpdateManager's current state. A
 * Ready update is installed. A Failed one restarts its download with the same info. A Downloading
 * one is left alone. Any other state shows a checking toast and starts a fresh check through
 * checkUpdate.
 */
package app.page;

import app.update.UpdateManager;
import app.util.AppUtilsKt;
import com.we.tv.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.Unit;

public final class CheckUpdateAction extends FunctionReferenceImpl implements Function0 {
    @Override
    public final Object invoke() {
        SettingsPage page = (SettingsPage) this.receiver;
        UpdateManager updater = AppUtilsKt.getApp(page.activity).getUpdates();
        UpdateManager.UpdateState state = updater.getState();
        if (state instanceof UpdateManager.UpdateState.Ready) {
            updater.tryInstall(page.activity);
        } else if (!(state instanceof UpdateManager.UpdateState.Failed)) {
            // Skipping Downloading means repeated clicks don't start a second check while a
            // download is running.
            if (!(state instanceof UpdateManager.UpdateState.Downloading)) {
                page.activity.showToast(R.string.update_checking);
                CheckUpdateCoroutineKt.checkUpdate(page, updater);
            }
        } else {
            UpdateManager.UpdateState.Failed failed = state instanceof UpdateManager.UpdateState.Failed ? (UpdateManager.UpdateState.Failed) state : null;
            if (failed != null) {
                updater.startDownload(failed.getInfo());
            }
        }
        return Unit.INSTANCE;
    }

    public CheckUpdateAction(Object receiver) {
        super(0, receiver, SettingsPage.class, "checkUpdate", "checkUpdate()V", 0);
    }
}
