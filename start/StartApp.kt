package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.test.platform.app.InstrumentationRegistry
import com.we.tv.WeTvApp
import com.we.tv.ui.player.PacedAudioTrack
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowViewRootImpl
import stubs.StubServer
import java.io.File
import java.time.Duration

/**
 * The start example (not a test): Robolectric hosts the app against the stubs/ server. It launches
 * the launcher activity, starts every activity the app asks for, sends the keys of -Dkeys to the
 * focused window (audio plays through the tests' paced AudioTrack shadow, as the device's would), and after each step writes target/screens/NN-name.png and prints the resumed
 * activity and the focused view.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land", shadows = [PacedAudioTrack::class], instrumentedPackages = ["androidx.media3"])
class StartApp {
    private val app get() = RuntimeEnvironment.getApplication() as WeTvApp
    private val stack = ArrayList<ActivityController<out Activity>>()
    private var step = 0

    @Test
    fun start() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val server = StubServer.start(0)
        app.prefs.preferences.edit().putString("api_base", server.baseUrl()).commit()
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        run("start")
        System.getProperty("keys").orEmpty().split(',').filter { it.isNotBlank() }.forEach { name ->
            val code = KeyEvent.keyCodeFromString("KEYCODE_" + name.trim())
            val root = focusedWindow().decorView.viewRootImpl
            if (!root.view.hasWindowFocus()) Shadow.extract<ShadowViewRootImpl>(root).callWindowFocusChanged(true)
            val now = SystemClock.uptimeMillis()
            root.dispatchInputEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
            root.dispatchInputEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
            run(name.trim())
        }
        server.close()
    }

    /** The window that takes keys: a showing dialog's, else the top activity's. */
    private fun focusedWindow() =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: stack.last().get().window

    private fun open(intent: Intent) {
        val cls = Class.forName((intent.component ?: return println("started outside the app: $intent")).className).asSubclass(Activity::class.java)
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            stack.lastOrNull()?.pause()?.stop()
            stack.forEach { it.destroy() }
            stack.clear()
        }
        stack.lastOrNull()?.pause()
        val previous = stack.lastOrNull()
        stack += Robolectric.buildActivity(cls, intent).setup()
        previous?.stop()
    }

    /** Lets the main looper and the app's background work run, then does the host's part. */
    private fun run(label: String) {
        repeat(10) {
            repeat(30) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(5)
            }
            val next = shadowOf(app).nextStartedActivity
            if (next != null) open(next)
            val top = stack.lastOrNull()
            stack.filter { it.get().isFinishing }.forEach {
                if (it === top) it.pause().stop()
                it.destroy()
                stack.remove(it)
            }
            if (top != null && top !== stack.lastOrNull()) stack.lastOrNull()?.restart()?.resume()
            if (next != null || top !== stack.lastOrNull()) stack.lastOrNull()?.windowFocusChanged(true)
        }
        val top = stack.lastOrNull()?.get() ?: return println("step ${step++} $label: no activity left")
        val decor = top.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        val focused = focusedWindow().decorView
        if (focused !== decor) {
            // A dialog's window, drawn centred over the activity.
            canvas.translate((decor.width - focused.width) / 2f, (decor.height - focused.height) / 2f)
            focused.draw(canvas)
        }
        val file = File("target/screens/%02d-%s.png".format(step, label)).apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("step ${step++} $label: ${top.javaClass.simpleName}, focus ${focused.findFocus()}, screen $file")
    }
}
