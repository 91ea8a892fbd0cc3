/*
 * Starts LaunchActivity in a new task when the device reports a completed boot or a quick
 * power-on, but only if the boot-start preference is on and the HomeLauncher component has not
 * been explicitly enabled.
 */
package com.we.tv.system;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.util.AppUtilsKt;

import com.we.tv.ui.launch.LaunchActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Opens LaunchActivity after the device boots, when boot start is enabled and the
 * HomeLauncher component is not enabled.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts without an action are dropped before any preference or package-manager
        // lookup.
        if (action == null) return;
        boolean bootCompleted = Intrinsics.areEqual(action, Intent.ACTION_BOOT_COMPLETED);
        boolean quickBoot = Intrinsics.areEqual(action, "android.intent.action.QUICKBOOT_POWERON");
        if (!bootCompleted && !quickBoot) return;
        if (!AppUtilsKt.getApp(context).getPrefs().isBootStart()) return;
        // Only the explicit ENABLED state counts, so a component that was never toggled reports
        // its default state and the activity is still launched.
        boolean homeEnabled = context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(context, context.getPackageName() + ".HomeLauncher")
            ) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        if (homeEnabled) return;

        // NEW_TASK is required because the start comes from a receiver's context, not from an
        // activity.
        Intent launch = new Intent(context, LaunchActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
    }
}
