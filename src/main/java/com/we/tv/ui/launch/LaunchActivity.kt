package com.we.tv.ui.launch

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import app.media.model.ApiException
import app.media.model.UpdateInfo
import app.core.ViewUtilsKt.buildDeviceInfo
import app.rows.ServerAddressDialog
import app.ui.BaseActivity
import app.util.app
import com.we.tv.R
import com.we.tv.ui.main.MainActivity
import com.we.tv.update.UpdateActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 启动页. 握手(/api/v1/handshake), 失败按次数退避重试,
 * 网络不可用或重试失败后提示错误; 设备禁用时仅提示禁用.
 */
class LaunchActivity : BaseActivity() {

    /**
     * The views are bound in onCreate only after the app.ready check, so they stay uninitialized
     * when that early path finishes the activity.
     */
    private lateinit var statusView: TextView
    private lateinit var hintView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var actionsView: View
    private lateinit var networkButton: View
    /**
     * Holds the running handshake loop, so that a later connect() call can cancel it before
     * starting another.
     */
    private var connectJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 本进程已握手过: 直接进入主界面, 不重新握手
        if (app.ready) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_launch)
        statusView = findViewById(R.id.launch_status)
        hintView = findViewById(R.id.launch_hint)
        progressBar = findViewById(R.id.launch_progress)
        actionsView = findViewById(R.id.launch_actions)
        networkButton = findViewById(R.id.launch_network)
        findViewById<TextView>(R.id.launch_version).text = "v1.1.0"
        // Retry reruns the whole flow: the connectivity check and a fresh loop of up to three
        // attempts.
        findViewById<View>(R.id.launch_retry).setOnClickListener { connect() }
        networkButton.setOnClickListener {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
        connect()
    }

    private fun connect() {
        // Cancelling first keeps two loops from both reaching startSession when retry or the menu
        // dialog fires while an attempt is still pending.
        connectJob?.cancel()
        progressBar.isVisible = true
        statusView.setText(R.string.launch_connecting)
        hintView.isVisible = false
        actionsView.isVisible = false
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Missing active network info counts as disconnected because the result is compared with
        // true; this path shows the error with the network button and launches no job.
        if (cm.activeNetworkInfo?.isConnected != true) {
            showError(getString(R.string.launch_no_network), getString(R.string.launch_no_network_hint), true)
            return
        }
        connectJob = scope.launch {
            // 0 → 1.5s → 3s 退避
            var lastError: ApiException? = null
            // Worked delays: attempt 0 starts at once, attempt 1 waits 1500 ms and attempt 2 waits
            // 3000 ms, so at most three handshakes are made.
            for (attempt in 0 until 3) {
                if (attempt > 0) delay(1500L * attempt)
                try {
                    startSession(this@LaunchActivity)
                    return@launch  // 已跳转, 本Activity结束
                } catch (e: ApiException) {
                    lastError = e
                    // A disabled device or any 4xx status stops the loop at once; other failures,
                    // such as a 5xx status, go on to the next attempt.
                    if (e.code == "device_disabled" || e.status in 400..499) break
                }
            }
            // Getting here means no attempt returned, and each failed attempt stored its
            // exception, so lastError holds the last failure.
            lastError?.let { error ->
                if (error.code == "device_disabled") {
                    // 设备已禁用: 不显示网络设置按钮
                    showError(getString(R.string.launch_disabled), error.message ?: "", false)
                } else {
                    showError(
                        getString(R.string.launch_failed),
                        error.message + "\n" + getString(R.string.launch_failed_hint),
                        true
                    )
                }
            }
        }
    }

    /**
     * Hides the spinner and shows the hint and the action row; the network button appears only
     * when showNetwork is true.
     */
    private fun showError(status: String, hint: String, showNetwork: Boolean) {
        progressBar.isVisible = false
        statusView.text = status
        hintView.text = hint
        hintView.isVisible = true
        actionsView.isVisible = true
        networkButton.isVisible = showNetwork
        // Focus goes to retry so a remote's select key activates it directly.
        findViewById<View>(R.id.launch_retry).requestFocus()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // 遥控器菜单键: 弹出菜单, 回调时重新连接
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The dialog callback reruns connect, which cancels any attempt still in progress.
            ServerAddressDialog.show(this) { connect() }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        /** 握手并初始化会话, 然后进入更新页或主界面 */
        suspend fun startSession(activity: LaunchActivity) {
            val app = activity.app
            val body = buildDeviceInfo(activity, app.prefs.deviceId)
            val data = app.api.post("/api/v1/handshake", body)
            // A missing token makes getString throw a JSONException, which the ApiException
            // handler in connect does not catch.
            app.prefs.token = data.getString("token")
            // 心跳间隔: 未下发时保留已存值
            val heartbeatInterval = data.optInt("heartbeat_interval",
                app.prefs.preferences.getInt("heartbeat_interval", 60))
            app.prefs.preferences.edit().putInt("heartbeat_interval", heartbeatInterval).apply()
            app.broadcast(data.optString("announcement"))
            // Setting ready before navigating makes any later onCreate of this activity jump
            // straight to MainActivity.
            app.ready = true
            if (app.activeActivityCount > 0) app.stats.onForeground()
            app.stats.enqueue(JSONObject().put("type", "app_start"))
            val update = UpdateInfo.Companion.parse(data.optJSONObject("update"))
            app.updates.updateIfNeeded(update)
            // A forced update opens UpdateActivity instead of the main screen; a missing or
            // optional update goes to MainActivity after updateIfNeeded.
            if (update != null && update.force) {
                activity.startActivity(Intent(activity, UpdateActivity::class.java))
            } else {
                activity.startActivity(Intent(activity, MainActivity::class.java))
            }
            // Finishing removes the launch screen from the back stack; the connect loop then
            // returns without showing an error.
            activity.finish()
        }
    }
}
