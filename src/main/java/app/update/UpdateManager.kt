/*
 * Downloads an update APK for a given UpdateInfo, verifies it by SHA-256 and starts the system
 * installer for it. startDownload runs ensureApk on the IO dispatcher, which reuses a cached APK
 * or calls downloadTo to fetch a resumable .part file and rename it into place. Every change goes
 * through setState, which records the single current UpdateState and pushes it to registered
 * listeners. tryInstall acts only once the state is Ready, and either opens the unknown-sources
 * settings page or an install intent for the cached file.
 */
package app.update

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import app.media.model.UpdateInfo
import com.we.tv.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateManager(
    val context: Context,
    val scope: CoroutineScope
) {

    sealed class UpdateState {
        object Idle : UpdateState()
        data class Downloading(val info: UpdateInfo, val percent: Int) : UpdateState()
        data class Ready(val info: UpdateInfo, val file: File) : UpdateState()
        data class Failed(val info: UpdateInfo, val message: String) : UpdateState()
    }

    /**
     * Listeners are notified on every state change, and once right away when they are added.
     */
    private val listeners = mutableSetOf<(UpdateState) -> Unit>()
    var state: UpdateState = UpdateState.Idle
        private set
    private var downloadJob: Job? = null

    var dismissedVersionCode: Int = 0

    var errorListener: ((String) -> Unit)? = null

    /**
     * Falls back to internal storage when external files storage is unavailable; resolved on first
     * use, which is from the IO dispatcher.
     */
    private val cacheDir: File by lazy {
        (context.getExternalFilesDir("update") ?: File(context.filesDir, "update"))
            .apply { mkdirs() }
    }

    fun addListener(listener: (UpdateState) -> Unit) {
        listeners += listener
        // A new listener gets the current state at once, so it need not wait for the next change.
        listener(state)
    }

    fun removeListener(listener: (UpdateState) -> Unit) {
        listeners -= listener
    }

    /** 有新版且需要更新时自动下载 */
    fun updateIfNeeded(info: UpdateInfo?) {
        // Ignores missing info, an empty URL and any version code at or below the literal bound.
        if (info == null || info.versionCode <= 3 || info.url.isEmpty()) return
        // Skips a restart when the same version code is already downloading or ready; an Idle or
        // Failed state always starts a new download.
        val alreadyTracked = when (val s = state) {
            is UpdateState.Downloading -> s.info.versionCode == info.versionCode
            is UpdateState.Ready -> s.info.versionCode == info.versionCode
            else -> false
        }
        if (!alreadyTracked) startDownload(info)
    }

    fun startDownload(info: UpdateInfo) {
        // Only one download runs at a time; the cancelled job notices through ensureActive in the
        // read loop.
        downloadJob?.cancel()
        setState(UpdateState.Downloading(info, 0))
        downloadJob = scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { ensureApk(info) }
            }
            result.fold(
                onSuccess = { file -> setState(UpdateState.Ready(info, file)) },
                onFailure = { e ->
                    Log.w(TAG, "下载升级包失败", e)
                    val msg = "下载 ${info.versionName} 失败：${e.message}"
                    errorListener?.invoke(msg)
                    setState(UpdateState.Failed(info, e.message ?: "下载失败"))
                }
            )
        }
    }

    private fun setState(newState: UpdateState) {
        state = newState
        // Iterates over a copy, so a listener may remove itself while being notified.
        listeners.toList().forEach { it(newState) }
    }

    private fun CoroutineScope.ensureApk(info: UpdateInfo): File {
        // Naming by version code keeps different versions from overwriting each other's APK or
        // .part file.
        val cacheFile = File(cacheDir, "wetv-${info.versionCode}.apk")
        // A cached file is reused only when its digest equals the expected one; otherwise it is
        // downloaded again.
        if (cacheFile.exists() && sha256Hex(cacheFile) == info.sha256) {
            return cacheFile
        }
        return downloadTo(info, info.url, cacheFile)
    }

    private fun CoroutineScope.downloadTo(info: UpdateInfo, url: String, cacheFile: File): File {
        val tempFile = File(cacheDir, "wetv-${info.versionCode}.apk.part")
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 30_000
        var resumeFrom = 0L
        // A non-empty .part means an earlier attempt stopped partway; a Range header asks only for
        // the remaining bytes.
        if (tempFile.exists() && tempFile.length() > 0) {
            resumeFrom = tempFile.length()
            conn.setRequestProperty("Range", "bytes=$resumeFrom-")
        }
        try {
            val code = conn.responseCode
            if (code == 416 && resumeFrom > 0) {
                // The .part already reaches the end (the app stopped before checking it): fetch it whole.
                tempFile.delete()
                // The deleted .part makes the retry send no Range header, so this recursion
                // happens at most once; finally still disconnects this connection.
                return downloadTo(info, url, cacheFile)
            }
            // A 206 reply appends to the .part; a 200 reply means the server sent the whole file,
            // so the .part is overwritten from zero.
            val append = code == HttpURLConnection.HTTP_PARTIAL
            if (code != HttpURLConnection.HTTP_OK && !append) {
                throw IOException("HTTP $code")
            }
            val total = when {
                // The size from UpdateInfo is preferred; contentLength is -1 when unknown, which
                // leaves the percentage at 0.
                info.size > 0 -> info.size
                else -> conn.contentLength.toLong()
            }
            var downloaded = if (append) tempFile.length() else 0L
            var lastPct = -1

            conn.inputStream.use { input ->
                FileOutputStream(tempFile, append).use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        // A newer download cancelled this one: stop reading, the .part stays for a resume.
                        ensureActive()
                        output.write(buffer, 0, n)
                        downloaded += n
                        // For example, total 1000 and downloaded 250 give 25; the clamp keeps the
                        // value at 100 if more bytes arrive than expected.
                        val pct = if (total > 0) ((downloaded * 100) / total).toInt().coerceIn(0, 100) else 0
                        // Posts only when the whole percentage changes, at most 101 updates per
                        // download instead of one per 64 KB buffer.
                        if (pct != lastPct) {
                            lastPct = pct
                            // Posted, so it may run after the download has ended: only while still downloading this info.
                            scope.launch { if ((state as? UpdateState.Downloading)?.info == info) setState(UpdateState.Downloading(info, pct)) }
                        }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }

        val actual = sha256Hex(tempFile)
        // On a mismatch the .part is deleted, so the next attempt starts from zero instead of
        // resuming a bad file.
        if (info.sha256.isNotEmpty() && actual != info.sha256) {
            tempFile.delete()
            throw IOException("安装包校验失败")
        }
        if (cacheFile.exists()) cacheFile.delete()
        // Writing to .part and renaming only after verification means the final name is never left
        // holding a partial file.
        if (!tempFile.renameTo(cacheFile)) throw IOException("保存安装包失败")
        return cacheFile
    }

    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Produces lowercase hex, two characters per byte, which is compared exactly with
        // info.sha256.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** 安装已下载的 APK；如需授权则跳转设置 */
    fun tryInstall(activity: Activity): Boolean {
        // Does nothing and returns false unless a downloaded APK is ready.
        val ready = state as? UpdateState.Ready ?: return false
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            Toast.makeText(activity, R.string.update_need_permission, Toast.LENGTH_LONG).show()
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
        } else {
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority must match a FileProvider declared for this package, or
                // getUriForFile throws.
                FileProvider.getUriForFile(activity, "${activity.packageName}.files", ready.file)
            } else {
                ready.file.setReadable(true, false)
                Uri.fromFile(ready.file)
            }
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // True means an activity was started, which on the permission path is the settings screen,
        // not the installer.
        return startInstall(activity, intent)
    }

    private fun startInstall(activity: Activity, intent: Intent): Boolean {
        return try {
            activity.startActivity(intent)
            true
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.update_install_failed, Toast.LENGTH_LONG).show()
            errorListener?.invoke("无法打开安装界面：${ex.message}")
            false
        }
    }

    companion object {
        private const val TAG = "UpdateManager"
    }
}
