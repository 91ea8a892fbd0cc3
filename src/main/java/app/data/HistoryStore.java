/*
 * Persists watch history as a JSON array under the key "entries" in a private SharedPreferences
 * file, caching the parsed list after the first read. loadEntries is the shared loader. getAll
 * returns a separate copy, and findByTid scans the cached list; both hold the instance lock. save
 * serialises a given list using the same short keys that HistoryEntry.Parser reads back.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

import results.ResultState;

import kotlin.ResultKt;

public final class HistoryStore {
    public final SharedPreferences prefs;
     public List<HistoryEntry> cache;

    /**
     * Returns the first entry in list order whose tid matches, or null if none does. When several
     * entries share a tid, the earliest in the list wins.
     */
    public final synchronized HistoryEntry findByTid(int tid) {
        Iterator<HistoryEntry> iterator = loadEntries().iterator();
        while (iterator.hasNext()) {
            HistoryEntry entry = iterator.next();
            if (entry.tid == tid) {
                return entry;
            }
        }
        return null;
    }

    public HistoryStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.prefs = context.getSharedPreferences("wetv_history", Context.MODE_PRIVATE);
    }

    /**
     * Kotlin's toList makes a new list, so callers cannot change the cache through the result.
     */
    public final synchronized List<HistoryEntry> getAll() {
        return CollectionsKt.toList(loadEntries());
    }

    /**
     * Parses the stored array on first use and caches the result, including the empty fallback.
     * getAll and findByTid call it while holding the instance lock.
     */
    public final List<HistoryEntry> loadEntries() {
        List<HistoryEntry> list = this.cache;
        if (list != null) {
            return list;
        }
        String stored = this.prefs.getString("entries", null);
        List loaded;
        if (stored == null) {
            loaded = new ArrayList<>();
        } else {
            // Holds either the parsed list or a failure; unreadable data falls back to an empty list.
            Object result;
            try {
                JSONArray arr = new JSONArray(stored);
                HistoryEntry.Parser parser = HistoryEntry.parser;
                ArrayList parsed = new ArrayList<>(arr.length());
                int length = arr.length();
                for (int i = 0; i < length; i++) {
                    // Elements that are not JSON objects come back null and are skipped.
                    JSONObject object = arr.optJSONObject(i);
                    if (object != null) {
                        parsed.add(parser.parse(object));
                    }
                }
                result = CollectionsKt.toMutableList(parsed);
            } catch (Throwable e) {
                result = ResultKt.createFailure(e);
            }
            // Any parse error gives an empty list, and the unreadable text stays stored until a
            // later save replaces it.
            loaded = (List) (ResultState.exceptionOrNull(result) != null ? new ArrayList<>() : result);
        }
        this.cache = loaded;
        return loaded;
    }

    /**
     * Writes the given list as is and does not update the cache. The keys here must stay in step
     * with HistoryEntry.Parser, or entries reload with zeros and empty strings.
     */
    public final void save(List<HistoryEntry> items) {
        try {
            JSONArray arr = new JSONArray();
            Iterator<HistoryEntry> it = items.iterator();
            while (it.hasNext()) {
                HistoryEntry entry = it.next();
                arr.put(new JSONObject().put("aid", entry.aid).put("tid", entry.tid).put("idx", entry.idx)
                        .put("title", entry.title).put("series", entry.seriesName).put("thumb", entry.thumb)
                        .put("media", entry.mediaType).put("pos", entry.positionMs).put("dur", entry.durationMs)
                        .put("at", entry.updatedAt));
            }
            // apply queues the write without blocking the caller.
            this.prefs.edit().putString("entries", arr.toString()).apply();
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler's flow
            // analysis.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows the original exception, including checked JSON errors, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, and T is inferred as an unchecked type at the call
        // site. As a result, a checked JSONException passes through without a throws clause.
        throw (T) thrown;
    }
}
