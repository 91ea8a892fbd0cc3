/*
 * Fetches home, channel, series, playback and search data through ApiClient and maps the JSON into
 * model objects. Missing arrays become empty lists, and array entries that are not objects are
 * skipped. Home data, the channel list and per-series details are kept in CacheEntry wrappers that
 * stay fresh for five minutes. Play and search always go to the network. clearCache drops all
 * three caches, so the next call of each kind fetches again.
 */
package app.data

import android.os.SystemClock
import android.util.LruCache
import app.media.model.ApiClient
import app.media.model.Channel
import app.media.model.Episode
import app.media.model.EpisodeCard
import app.media.model.EpisodeCard.Companion as EpisodeCardParser
import app.media.model.HomeData
import app.media.model.HomeRow
import app.media.model.PlayInfo
import app.media.model.PlaySource
import app.media.model.SearchResult
import app.media.model.SeriesCard
import app.media.model.SeriesDetail

class ContentRepository(private val api: ApiClient) {

    /**
     * Single-entry caches that each successful fetch replaces whole.
     */
    private var homeCache: CacheEntry<HomeData>? = null
    private var channelsCache: CacheEntry<List<Channel>>? = null
    /**
     * Holds up to 20 series details keyed by tid, since the default LruCache sizeOf counts each
     * entry as 1. The least recently used entry is evicted first.
     */
    private val seriesCache = LruCache<Int, CacheEntry<SeriesDetail>>(20)

    // 缓存条目 - 记录数据和保存时间
    class CacheEntry<T>(val value: T) {
        val savedAt = SystemClock.elapsedRealtime()
        // Uses 300_000 ms, which is five minutes on the monotonic elapsedRealtime clock, so
        // changes to the wall clock don't affect it. For example, an entry saved at 1,000,000 ms
        // stays fresh until 1,299,999 ms.
        val isFresh get() = SystemClock.elapsedRealtime() - savedAt < 300_000L
    }

    fun clearCache() { homeCache = null; channelsCache = null; seriesCache.evictAll() }

    suspend fun home(force: Boolean = false): HomeData {
        val c = homeCache
        // force skips the cached value, but the fresh result still overwrites the cache below.
        if (c != null && !force && c.isFresh) return c.value
        val r = ApiClient.fetchHome(api)
        val banners = r.optJSONArray("banners")?.let { arr ->
            (0 until arr.length()).mapNotNull {
                val o = arr.optJSONObject(it) ?: return@mapNotNull null
                // media_type falls back to "video" when the field is absent, as in every card
                // built here.
                SeriesCard(o.optInt("tid"), o.optString("name"), o.optString("channel_name"), o.optString("cover"), o.optInt("episode_count"), o.optString("media_type", "video"))
            }
        } ?: emptyList()
        val rows = r.optJSONArray("rows")?.let { arr ->
            (0 until arr.length()).mapNotNull {
                val o = arr.optJSONObject(it) ?: return@mapNotNull null
                val items = o.optJSONArray("items")?.let { ia ->
                    (0 until ia.length()).mapNotNull { j ->
                        val item = ia.optJSONObject(j) ?: return@mapNotNull null
                        // Rows mix the two card types. Only kind "episode" yields an EpisodeCard,
                        // while any other or missing kind becomes a SeriesCard.
                        if (item.optString("kind") == "episode") EpisodeCardParser.parse(item)
                        else SeriesCard(item.optInt("tid"), item.optString("name"), item.optString("channel_name"), item.optString("cover"), item.optInt("episode_count"), item.optString("media_type", "video"))
                    }
                } ?: emptyList()
                HomeRow(o.optString("key"), o.optString("title"), o.optInt("channel_tid"), items)
            }
        } ?: emptyList()
        // The cache is written only after parsing finishes, so an exception from fetchHome leaves
        // the previous entry in place.
        return HomeData(r.optString("announcement"), banners, rows).also { homeCache = CacheEntry(it) }
    }

    suspend fun channels(force: Boolean = false): List<Channel> {
        val c = channelsCache
        if (c != null && !force && c.isFresh) return c.value
        val r = api.get("/api/v1/channels", emptyMap())
        val list = r.optJSONArray("channels")?.let { arr -> (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            Channel(o.optInt("tid"), o.optString("name"), o.optJSONArray("series")?.let { sa ->
                (0 until sa.length()).mapNotNull { j ->
                    val s = sa.optJSONObject(j) ?: return@mapNotNull null
                    SeriesCard(s.optInt("tid"), s.optString("name"), s.optString("channel_name"), s.optString("cover"), s.optInt("episode_count"), s.optString("media_type","video"))
                }
            } ?: emptyList())
        } } ?: emptyList()
        // Stored only on success, like the home cache.
        channelsCache = CacheEntry(list)
        return list
    }

    suspend fun series(tid: Int): SeriesDetail {
        val c = seriesCache.get(tid)
        // There is no force flag here, so a stale or evicted entry triggers a refetch, and
        // clearCache is the only way to drop a fresh one early.
        if (c != null && c.isFresh) return c.value
        val r = api.get("/api/v1/series", mapOf("tid" to tid))
        // getJSONObject throws JSONException when "series" is missing, unlike the opt calls, and
        // then nothing is cached.
        val s = r.getJSONObject("series")
        val card = SeriesCard(s.optInt("tid"), s.optString("name"), s.optString("channel_name"), s.optString("cover"), s.optInt("episode_count"), s.optString("media_type","video"))
        val eps = r.optJSONArray("episodes")?.let { arr -> (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            Episode(o.optInt("aid"), o.optInt("idx"), o.optString("title"), o.optString("media_type","video"), o.optString("thumb"))
        } } ?: emptyList()
        return SeriesDetail(card, eps).also { seriesCache.put(tid, CacheEntry(it)) }
    }

    suspend fun play(aid: Int, tid: Int): PlayInfo {
        // Not cached, so every call makes a request.
        val r = api.get("/api/v1/play", mapOf("aid" to aid, "tid" to tid))
        return PlayInfo(r.optInt("aid"), r.optInt("tid"), r.optInt("idx"), r.optString("title"), r.optString("series_name"), r.optString("media_type","video"), r.optString("thumb"),
            r.optJSONArray("sources")?.let { arr -> (0 until arr.length()).mapNotNull {
                val o = arr.optJSONObject(it) ?: return@mapNotNull null
                PlaySource(o.optString("name"), o.optString("url"))
            } } ?: emptyList())
    }

    suspend fun search(q: String): SearchResult {
        val r = api.get("/api/v1/search", mapOf("q" to q))
        val series = r.optJSONArray("series")?.let { arr -> (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            SeriesCard(o.optInt("tid"), o.optString("name"), o.optString("channel_name"), o.optString("cover"), o.optInt("episode_count"), o.optString("media_type","video"))
        } } ?: emptyList()
        val episodes = r.optJSONArray("episodes")?.let { arr -> (0 until arr.length()).mapNotNull {
            // The elvis return skips null entries before parse is ever called.
            EpisodeCardParser.parse(arr.optJSONObject(it) ?: return@mapNotNull null)
        } } ?: emptyList()
        return SearchResult(series, episodes)
    }
}
