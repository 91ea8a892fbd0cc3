/*
 * Sends periodic heartbeats and batches queued events to the server, and keeps the event queue on
 * disk. The init block reloads events.json into the queue, and every enqueue or successful flush
 * writes a fresh snapshot back through a single-threaded IO writer. onForeground starts a
 * heartbeat loop and a flush loop, and onBackground cancels both and launches one last flush. The
 * flushing flag keeps flushes from overlapping, whether they come from the timer, the batch
 * trigger or backgrounding.
 */
package app.stats

import android.content.Context
import android.util.Log
import app.core.AppPreferences
import app.media.model.ApiClient
import app.media.model.ApiException
import app.media.model.UpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 心跳与事件上报：
 * - 前台每 N 秒心跳（N 取自 heartbeat_interval），上报状态与当前视频 play_id + watched_seconds，响应里取 update / announcement；
 * - 事件（播放结束、错误等）先入队，每 30 秒或达 20 条批量 POST /api/v1/events；
 * - 队列持久化到 events.json，重开后继续上报，积压上限 1000 条丢最旧。
 */
class StatsReporter(
    context: Context,
    private val apiClient: ApiClient,
    private val preferences: AppPreferences,
    private val scope: CoroutineScope
) {
    interface StatsListener {
        fun onUpdate(update: UpdateInfo?)
        fun onAnnouncement(announcement: String?)
    }

    var listener: StatsListener? = null

    /** 当前播放会话；为空时心跳上报待机状态。 */
    class PlaySession(val playId: String, val aid: Int) {
        var watchedSeconds = 0
        var paused = false
    }

    var session: PlaySession? = null
    private var heartbeatJob: Job? = null
    private var flushJob: Job? = null

    /**
     * Holds the JSON array of pending events that persistQueue writes and init reads back.
     */
    private val eventsFile = File(context.filesDir, "events.json")
    // One write at a time, in the order the snapshots were taken.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val eventsWriter = Dispatchers.IO.limitedParallelism(1)
    /**
     * Pending events, oldest first; a flush takes from the front.
     */
    private val queue = mutableListOf<JSONObject>()
    /**
     * Set while a POST is in flight so that a second flushEvents call returns at once instead of
     * sending the same batch again.
     */
    private var flushing = false

    init {
        if (eventsFile.exists()) {
            // A corrupt or unreadable file is dropped with a warning, and entries that are not
            // objects are skipped, so the reporter still starts with whatever was parsed.
            runCatching {
                val array =
                    JSONArray(eventsFile.inputStream().reader(Charsets.UTF_8).use { it.readText() })
                for (i in 0 until array.length()) {
                    array.optJSONObject(i)?.let { queue.add(it) }
                }
            }.onFailure { Log.w("StatsReporter", "事件队列损坏，已丢弃", it) }
        }
    }

    // ---- 对外接口 ----

    /** 前台心跳生命周期：进入前台时启动，回到后台时停止。 */
    fun onForeground() {
        // Both loops start only when no heartbeat loop is running, so repeated foreground calls do
        // not stack loops.
        if (heartbeatJob?.isActive == true) return
        heartbeatJob = scope.launch {
            while (isActive) {
                // The interval is re-read on every pass, so a changed preference applies from the
                // next wait. The default 60 gives 60,000 ms.
                val interval =
                    preferences.preferences.getInt("heartbeat_interval", 60)
                // Waits before sending, so the first heartbeat goes out one interval after
                // entering the foreground.
                delay(interval * 1000L)
                sendHeartbeat()
            }
        }
        flushJob = scope.launch {
            while (isActive) {
                // Flushes before waiting, so events left over from the last run are sent as soon
                // as the app is in the foreground.
                flushEvents()
                delay(FLUSH_INTERVAL)
            }
        }
    }

    fun onBackground() {
        heartbeatJob?.cancel()
        flushJob?.cancel()
        scope.launch { flushEvents() }
    }

    suspend fun sendHeartbeat() {
        val current = session
        val body = JSONObject()
            .put("state", when {
                current == null -> "idle"
                current.paused -> "paused"
                else -> "playing"
            })
            .put("app_version_code", 3)
        if (current != null) {
            body.put("aid", current.aid)
                .put("play_id", current.playId)
                .put("watched_seconds", current.watchedSeconds)
        }
        try {
            val data = apiClient.post("/api/v1/heartbeat", body)
            // Only a successful heartbeat reaches the listener, and it gets both callbacks every
            // time, even if the response holds no update.
            listener?.onUpdate(UpdateInfo.Companion.parse(data.optJSONObject("update")))
            listener?.onAnnouncement(data.optString("announcement"))
        } catch (e: ApiException) {
            // 心跳失败不影响主功能
            Log.w("StatsReporter", "心跳失败：${e.message}")
        }
    }

    fun endPlaySession() {
        val current = session ?: return
        // The session is cleared first, so the next heartbeat reports idle.
        session = null
        enqueue(
            JSONObject()
                .put("type", "play_end")
                .put("play_id", current.playId)
                .put("watched_seconds", current.watchedSeconds)
        )
    }

    /** 记录并入队错误事件，detail 截断为 900 字符。 */
    fun reportError(kind: String?, detail: String) {
        Log.w("StatsReporter", "$kind: $detail")
        enqueue(
            JSONObject()
                .put("type", "error")
                .put("kind", kind)
                .put("detail", detail.take(900))
        )
    }

    // ---- 事件队列 ----

    fun enqueue(event: JSONObject) {
        event.put("ts", System.currentTimeMillis() / 1000)
        queue.add(event)
        // Drops the oldest events beyond 1000; for example, a 1001st event removes index 0.
        while (queue.size > QUEUE_MAX) queue.removeAt(0)
        persistQueue()
        // Once the queue reaches 20 events, a flush starts early without waiting for the 30-second
        // timer.
        if (queue.size >= FLUSH_BATCH) scope.launch { flushEvents() }
    }

    private suspend fun flushEvents() {
        // With no token, nothing is sent and events stay queued.
        if (flushing || queue.isEmpty() || preferences.getToken().isEmpty()) return
        flushing = true
        // Sends at most 100 per POST, so a backlog of 250 needs three flushes.
        val batch = queue.take(100)
        try {
            val events = JSONArray()
            batch.forEach { events.put(it) }
            apiClient.post("/api/v1/events", JSONObject().put("events", events))
            // Removes only the events that were sent, so events enqueued during the POST stay in
            // the queue.
            queue.removeAll(batch)
            persistQueue()
        } catch (e: ApiException) {
            Log.w("StatsReporter", "事件上报失败，稍后重试：${e.message}")
        } finally {
            flushing = false
        }
    }

    private fun persistQueue() {
        val array = JSONArray()
        queue.forEach { array.put(it) }
        // The snapshot is serialised before the launch, so later queue changes cannot alter what
        // this write saves.
        val json = array.toString()
        scope.launch {
            withContext(eventsWriter) {
                runCatching {
                    eventsFile.writeText(json)
                }.onFailure { Log.w("StatsReporter", "保存事件队列失败", it) }
            }
        }
    }

    companion object {
        private const val QUEUE_MAX = 1000
        private const val FLUSH_BATCH = 20
        private const val FLUSH_INTERVAL = 30_000L
    }
}
