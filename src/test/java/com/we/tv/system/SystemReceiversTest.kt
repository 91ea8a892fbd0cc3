/*
 * Sends boot and configure broadcasts to the app's own package under Robolectric and checks what
 * its receivers do. boot reports the activity a boot broadcast starts, and configure captures the
 * result string a configure broadcast answers with; the boot_start preference and the HomeLauncher
 * component's enabled state are the settings both receivers read or change.
 */
package com.we.tv.system

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.we.tv.ui.launch.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.TestSupport.app

/** BootReceiver and DeployReceiver (issue 6), reached through broadcasts as the system sends them. */
@RunWith(RobolectricTestRunner::class)
class SystemReceiversTest {
    private val home get() = ComponentName(app, app.packageName + ".HomeLauncher")

    /**
     * Writes the boot_start flag straight into preferences, with commit so it holds before the
     * broadcast is sent.
     */
    private fun bootStart(on: Boolean) = app.prefs.preferences.edit().putBoolean("boot_start", on).commit()

    private fun boot(action: String = Intent.ACTION_BOOT_COMPLETED): Intent? {
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        // Idling the main looper delivers the broadcast, so a receiver's launch is queued before
        // the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    // Job 4: boot opens the launch screen when boot start is on.
    @Test
    fun bootOpensLaunchScreenWhenBootStartIsOn() {
        bootStart(true)
        val started = boot()!!
        assertEquals(LaunchActivity::class.java.name, started.component!!.className)
        // Only the NEW_TASK bit is required here; other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    // Quick boot counts as boot; boot start off, or the HomeLauncher alias on, opens nothing.
    @Test
    fun bootRules() {
        // boot_start is unset at this point, so a boot opens nothing.
        assertNull(boot())
        bootStart(true)
        assertEquals(LaunchActivity::class.java.name, boot("android.intent.action.QUICKBOOT_POWERON")!!.component!!.className)
        // Enabling the HomeLauncher alias stops the boot launch even with boot start on.
        app.packageManager.setComponentEnabledSetting(home, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        assertNull(boot())
    }

    private fun configure(vararg extras: Pair<String, Boolean>): String? {
        val intent = Intent("com.we.tv.action.CONFIGURE").setPackage(app.packageName)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        var result: String? = null
        // This final receiver runs last in the ordered broadcast and reads the result data the
        // app's receiver set.
        app.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                result = resultData
            }
        }, null, Activity.RESULT_OK, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    // Job 5: CONFIGURE applies both extras and answers with the state.
    @Test
    fun configureAppliesExtrasAndReturnsState() {
        assertEquals("home=true boot_start=true", configure("home" to true, "boot_start" to true))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(home))
        assertEquals(true, app.prefs.isBootStart)
    }

    // Each extra may come alone and leaves the other setting as it was; no extra only reports.
    @Test
    fun configureExtrasAlone() {
        // With no extras the answer only reports, both false; each later line changes one setting
        // and the other keeps its last value, so home=true keeps boot_start=true from the line
        // before.
        assertEquals("home=false boot_start=false", configure())
        assertEquals("home=false boot_start=true", configure("boot_start" to true))
        assertEquals("home=true boot_start=true", configure("home" to true))
        assertEquals("home=false boot_start=true", configure("home" to false))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(home))
        assertEquals("home=false boot_start=false", configure("boot_start" to false))
        assertFalse(app.prefs.isBootStart)
    }
}
