/*
 * Callback given to the server address dialog: after the address is saved it shows a confirmation
 * toast, clears the app's ready flag and restarts at LaunchActivity.
 */
package app.page;

import android.content.Context;
import android.content.Intent;

import app.util.AppUtilsKt;
import com.we.tv.R;
import com.we.tv.ui.launch.LaunchActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class RestartToLaunchAction extends Lambda implements Function0 {
    public final SettingsPage owner;

    @Override
    public final Object invoke() {
        this.owner.activity.showToast(R.string.server_address_saved);
        Context context = this.owner.activity;
        AppUtilsKt.getApp(context).ready = false;
        // NEW_TASK together with CLEAR_TASK drops the current back stack, so the main screen is
        // not left behind under the launch screen.
        context.startActivity(new Intent(context, LaunchActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        return Unit.INSTANCE;
    }

    public RestartToLaunchAction(SettingsPage page) {
        super(0);
        this.owner = page;
    }
}
