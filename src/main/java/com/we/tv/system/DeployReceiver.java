/*
 * Processes a CONFIGURE broadcast in three steps: it may toggle the HomeLauncher component, it may
 * store the boot-start flag, and it then reads both back into the result data, so the reply shows
 * the state after this call's writes.
 */
package com.we.tv.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppUtilsKt;

import kotlin.jvm.internal.Intrinsics;

/**
 * Handles the com.we.tv.action.CONFIGURE broadcast.
 *
 * The `home` extra enables or disables the HomeLauncher component; `boot_start`
 * sets auto-start at power-on. Either may be given alone. The resulting state is
 * returned as the broadcast's result data.
 */
public final class DeployReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Intrinsics.areEqual(intent.getAction(), "com.we.tv.action.CONFIGURE")) return;

        if (intent.hasExtra("home")) {
            // true maps to ENABLED and false to DISABLED. An extra that is present but not a
            // boolean reads as false and disables the component.
            int state = intent.getBooleanExtra("home", false)
                ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            // DONT_KILL_APP keeps this app's process alive while the component state changes.
            context.getPackageManager().setComponentEnabledSetting(
                new android.content.ComponentName(
                    context, context.getPackageName() + ".HomeLauncher"
                ),
                state,
                android.content.pm.PackageManager.DONT_KILL_APP
            );
        }
        if (intent.hasExtra("boot_start")) {
            AppUtilsKt.getApp(context).getPrefs().preferences
                .edit()
                .putBoolean("boot_start", intent.getBooleanExtra("boot_start", false))
                .apply();
        }

        // The reply looks like "home=false boot_start=true". A component still in its default
        // state is reported as home=false.
        setResultData(
            "home="
                + (context.getPackageManager().getComponentEnabledSetting(
                    new android.content.ComponentName(
                        context,
                        context.getPackageName() + ".HomeLauncher"
                    )
                ) == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                + " boot_start=" + AppUtilsKt.getApp(context).getPrefs().isBootStart()
        );
    }
}
