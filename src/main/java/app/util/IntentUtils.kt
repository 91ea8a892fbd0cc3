package app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings

/** Starts the first of these actions that an activity resolves; says whether one was started. */
fun startFirstAvailable(context: Context, actions: List<String>): Boolean {
    for (action in actions) {
        val intent = Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
            return true
        }
    }
    return false
}

/** Opens the network settings. */
fun startNetworkSettings(activity: Activity): Boolean =
    startFirstAvailable(activity, listOf(Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS))
