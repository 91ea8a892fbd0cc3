package testsupport

import android.os.Looper
import androidx.core.content.FileProvider
import app.core.ViewUtilsKt
import com.we.tv.WeTvApp
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Shared test helpers: the stubs/ server as the app's backend, and waiting on the main looper. */
object TestSupport {
    val app: WeTvApp get() = RuntimeEnvironment.getApplication() as WeTvApp

    /** Starts the stub server and points api_base at it, as the server-address dialog does. */
    fun serve(): StubServer {
        // The app's start-up update check (on the app's scope) goes to the default base: let it end
        // first, so that it does not reach the server the test points the app at.
        waitUntil { app.scope.coroutineContext[Job]!!.children.none() }
        // FileProvider keeps the roots of an earlier test's temp folders in a static cache.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        val server = StubServer.start(0)
        app.prefs.preferences.edit().putString("api_base", server.baseUrl()).commit()
        return server
    }

    /** Handshakes with the server through the app's own client and stores the token. */
    fun signIn() {
        val data = runBlocking { app.api.post("/api/v1/handshake", ViewUtilsKt.buildDeviceInfo(app, app.prefs.deviceId)) }
        app.prefs.token = data.getString("token")
    }

    /** Runs the main looper, letting background work go on, until the condition holds. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
