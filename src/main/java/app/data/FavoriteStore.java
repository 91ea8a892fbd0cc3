/*
 * Keeps the user's favourite series as a JSON array in a private SharedPreferences file, with an
 * in-memory list filled on first read. loadFavorites parses the stored text once and afterwards
 * returns that same mutable list. toggle edits this list in place and then save writes the whole
 * list back under the same key. Because the list is shared, anyone holding the result of
 * loadFavorites sees each toggle.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import app.media.model.SeriesCard;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

import results.ResultState;

import kotlin.ResultKt;

public final class FavoriteStore {
    public final SharedPreferences prefs;
     /**
      * Null until the first loadFavorites call. After that it is the source of truth, and the
      * preferences are not read again.
      */
     public List<SeriesCard> cache;

    public FavoriteStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.prefs = context.getSharedPreferences("wetv_favorites", Context.MODE_PRIVATE);
    }

    public final List<SeriesCard> loadFavorites() {
        List<SeriesCard> list = this.cache;
        if (list != null) {
            return list;
        }
        // A missing key means nothing has been saved yet and gives an empty list.
        String stored = this.prefs.getString("items", null);
        List loaded;
        if (stored == null) {
            loaded = new ArrayList<>();
        } else {
            // Holds either the parsed list or a failure; unreadable data falls back to an empty list.
            Object result;
            try {
                JSONArray arr = new JSONArray(stored);
                SeriesCard.Companion parser = SeriesCard.Companion;
                ArrayList parsed = new ArrayList<>(arr.length());
                int length = arr.length();
                for (int i = 0; i < length; i++) {
                    // optJSONObject returns null for elements that are not objects, so such
                    // elements are skipped rather than failing the whole load.
                    JSONObject object = arr.optJSONObject(i);
                    if (object != null) {
                        parsed.add(parser.parse(object));
                    }
                }
                result = CollectionsKt.toMutableList(parsed);
            } catch (Throwable e) {
                result = ResultKt.createFailure(e);
            }
            // Any parse error yields an empty list. The stored text stays as it is until the next
            // save overwrites it.
            loaded = (List) (ResultState.exceptionOrNull(result) != null ? new ArrayList<>() : result);
        }
        // The empty fallback is cached too, so broken data is parsed only once per instance.
        this.cache = loaded;
        return loaded;
    }

    /**
     * Removes the series when it is a favourite, otherwise adds it first; then writes the list back.
     */
    public final synchronized void toggle(SeriesCard card) {
        Intrinsics.checkNotNullParameter(card, "card");
        List<SeriesCard> list = loadFavorites();
        // removeAll drops every card whose tid equals the given card's tid. Only when nothing
        // matched is the card inserted at index 0, so the newest favourite comes first. Example:
        // with [A(tid 5)], toggling B(tid 7) gives [B, A], and toggling any card with tid 5 then
        // gives [B].
        if (!CollectionsKt.removeAll(list, new FavoriteAidMatcher(card))) {
            list.add(0, card);
        }
        save(list);
    }

    /**
     * Leaves the cache untouched; toggle passes the cached list itself, so cache and storage
     * agree. apply queues the write without blocking.
     */
    public final void save(List<SeriesCard> items) {
        JSONArray arr = new JSONArray();
        for (SeriesCard card : items) {
            arr.put(card.toJson());
        }
        this.prefs.edit().putString("items", arr.toString()).apply();
    }
}
