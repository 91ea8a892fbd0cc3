package testsupport

import android.os.Looper
import app.core.ViewUtilsKt
import com.we.tv.WeTvApp
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Shared test helpers: the stubs/ server as the app's backend, and waiting on the main looper. */
object TestSupport {
    val app: WeTvApp get() = RuntimeEnvironment.getApplication() as WeTvApp

    /** Starts the stub server and points api_base at it, as the server-address dialog does. */
    fun serve(): StubServer {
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
