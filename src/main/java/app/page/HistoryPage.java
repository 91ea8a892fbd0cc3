/*
 * Shows history and favorites as a vertical list of rows inside a FrameLayout, and rebuilds that
 * list from the app's stores on every onShow. onShow takes up to 60 history entries as progress
 * cards and copies the favorites while holding the favorite store's lock. It then builds a history
 * row and a favorites row, each replaced by a message row when empty, and adds a clear-history
 * action row only when history has items. ClearHistoryAction empties the history store, shows a
 * toast and calls onShow again. restoreFocus targets the first row that is not a message.
 */
package app.page;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.data.FavoriteStore;
import app.data.HistoryEntry;
import app.data.HistoryStore;
import app.media.model.CardItem;
import app.media.model.EpisodeCard;
import app.media.model.SeriesCard;
import app.rows.RowAdapter;
import app.rows.Row;
import app.util.AppUtilsKt;

import com.we.tv.R;
import com.we.tv.WeTvApp;
import com.we.tv.ui.main.MainActivity;
import com.we.tv.ui.player.PlayerActivity;
import com.we.tv.ui.series.SeriesActivity;
import com.we.tv.ui.widget.TvRecyclerView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Lambda;

import kotlin.jvm.internal.Intrinsics;

import app.ui.Page;

import kotlin.Pair;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class HistoryPage implements Page {
    public final FrameLayout container;
    public final TvRecyclerView recycler;
    /**
     * Holds the row list currently on screen; onShow compares its new list with this one to decide
     * whether to rebind.
     */
    public final RowAdapter adapter;
    public final MainActivity host;

    // History and favorites become horizontal rows, and "clear history"
    // gets a dedicated row of action cards.
    public HistoryPage(MainActivity host) {
        Intrinsics.checkNotNullParameter(host, "host");
        this.host = host;

        this.container = new FrameLayout(host);
        this.recycler = new TvRecyclerView(host, null);

        this.adapter = new RowAdapter(new ItemHandler());

        this.recycler.setLayoutManager(new LinearLayoutManager(host));
        this.recycler.setAdapter(this.adapter);
        this.recycler.setClipToPadding(false);
        // A 40dp bottom padding with clipToPadding off lets the last row scroll above the bottom
        // edge instead of stopping flush against it.
        this.recycler.setPadding(0, 0, 0, AppUtilsKt.dpToPx(this.host, 40));
        this.recycler.setBlockedDirections(AppUtilsKt.setOf(View.FOCUS_DOWN, View.FOCUS_RIGHT));

        // -1 is MATCH_PARENT, so the list fills the container in both width and height.
        this.container.addView(this.recycler,
                new FrameLayout.LayoutParams(
                        -1,
                        -1));
    }

    @Override
    public View getView() { return container; }

    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        return false;
    }

    @Override
    public void onShow() {
        WeTvApp app = AppUtilsKt.getApp(host);
        // Only the first 60 entries, in getAll's order, are used; 75 stored entries would still
        // yield 60 cards.
        Iterable history = CollectionsKt.take(app.getHistory().getAll(),
                60);

        /* Transform this collection into another one by applying a function to each element */
        Collection destination = new ArrayList(CollectionsKt.collectionSizeOrDefault(history, 10));
        // Each entry becomes a card through toProgressItem. The list is presized to the history
        // count, or to 10 when that count isn't known.
        for (Object item : history) {
            HistoryEntry entry = (HistoryEntry) item;
            destination.add(entry.toProgressItem());
        }
        List<CardItem> historyItems = (List) destination;

        FavoriteStore favoriteStore = app.getFavorites();
        List favorites;
        // Favorites are copied into a new list inside a block synchronized on the store, and the
        // row keeps that copy.
        synchronized (favoriteStore) {
            Iterable storedFavorites = favoriteStore.loadFavorites();
            favorites = CollectionsKt.toList(storedFavorites);
        }

        List<Row> rows = new ArrayList<>();
        // An empty history gets a Message row with the empty_history text instead of an empty card
        // row. The row key "history" is the same in both cases, as "favorites" is below.
        if (historyItems.isEmpty()) {
            rows.add(new Row.Message("history",
                    host.getString(R.string.row_history),
                    host.getString(R.string.empty_history)));
        } else {
            rows.add(new Row.Titled("history",
                    host.getString(R.string.row_history),
                    historyItems));
        }


        if (favorites.isEmpty()) {
            rows.add(new Row.Message("favorites",
                    host.getString(R.string.row_favorites),
                    host.getString(R.string.empty_favorites)));
        } else {
            rows.add(new Row.Titled("favorites",
                    host.getString(R.string.row_favorites),
                    favorites));
        }


        // The clear action appears only when there is history to clear, so the list has three rows
        // with history and two without it.
        if (!historyItems.isEmpty()) {
            String title = host.getString(R.string.clear_history);
            ClearHistoryAction onClick = new ClearHistoryAction(this);
            // One action card pairs the clear_history label with a callback bound to this page.
            rows.add(new Row.Actions("actions", AppUtilsKt.singletonList(new Pair<>(title, onClick))));
        }

        // Lists are compared with equals. If the new rows match the current ones, setRows and the
        // full notifyDataSetChanged are skipped, so no row is rebound.
        if (!Intrinsics.areEqual(rows, adapter.getRows())) {
            adapter.setRows(rows);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean restoreFocus() {
        // Scans the rows in order for the first one that isn't a Message. For rows [Message
        // history, Titled favorites], index becomes 1. If every row is a message, index stays -1
        // and false is returned without moving focus.
        int index = -1;
        Iterator<? extends Row> it = adapter.getRows().iterator();
        int i = 0;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Object next = it.next();
            if (!(next instanceof Row.Message)) {
                index = i;
                break;
            }
            i++;
        }
        if (index < 0) {
            return false;
        }
        recycler.focusPosition(index);
        return true;
    }

    /**
     * Inner class, so it can read the page's host. A SeriesCard opens SeriesActivity with the int
     * extra "tid", an EpisodeCard starts PlayerActivity with tid then aid, and any other card does
     * nothing.
     */
    private final class ItemHandler extends Lambda implements Function1 {
        ItemHandler() {
            super(1);
        }

        @Override
        public Object invoke(Object obj) {
            CardItem it = (CardItem) obj;
            Intrinsics.checkNotNullParameter(it, "it");
            Context context = host;
            Intrinsics.checkNotNullParameter(context, "context");
            if (it instanceof SeriesCard) {
                SeriesActivity.Companion companion = SeriesActivity.Companion;
                int i = ((SeriesCard) it).tid;
                context.startActivity(new Intent(context, SeriesActivity.class).putExtra("tid", i));
            } else if (it instanceof EpisodeCard) {
                PlayerActivity.Companion companion2 = PlayerActivity.Companion;
                EpisodeCard episodeCard = (EpisodeCard) it;
                int i2 = episodeCard.tid;
                int i3 = episodeCard.aid;
                companion2.start(context, i2, i3);
            }
            return Unit.INSTANCE;
        }
    }

    /**
     * invoke casts the bound receiver to HistoryPage, so the constructor must be given that page.
     * The clearing itself happens in invoke.
     */
    public static final class ClearHistoryAction extends FunctionReferenceImpl implements Function0 {
        public ClearHistoryAction(Object page) {
            super(0, page, HistoryPage.class, "clearHistory", "clearHistory()V", 0);
        }

        @Override
        public Object invoke() {
            HistoryPage page = (HistoryPage) this.receiver;
            HistoryStore store = AppUtilsKt.getApp(page.host).getHistory();
            // While synchronized on the history store, the list from loadEntries is emptied and
            // the "entries" key is removed from prefs, which covers both the loaded entries and
            // the saved ones.
            synchronized (store) {
                store.loadEntries().clear();
                store.prefs.edit().remove("entries").apply();
            }
            page.host.showToast(R.string.history_cleared);
            // Rebuilding right away lets the rows show the cleared store. When no history remains,
            // onShow drops the actions row and shows the empty message.
            page.onShow();
            return Unit.INSTANCE;
        }
    }

}
