/*
 * Settings screen shown inside MainActivity as a Page: a vertical list of eight rows, each a
 * SettingItem that holds a title, a label supplier and a click action. SettingsAdapter calls each
 * row's label supplier when it binds the row, so a value is only as fresh as the last bind. onShow
 * and the update listener rebind every row with notifyDataSetChanged. Toggle rows flip boolean
 * preferences or the home-launcher component, the source row cycles an option, and the update,
 * clear-cache and About rows hand off to this package's action classes. The update listener is
 * registered with the app's UpdateManager only while the root view is attached to a window.
 */
package app.page;

import android.content.ComponentName;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppPreferences;
import app.core.EnumOrdinals;
import app.ui.Page;
import app.util.AppUtilsKt;
import com.we.tv.R;
import com.we.tv.ui.main.MainActivity;
import com.we.tv.ui.widget.TvRecyclerView;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SettingsPage implements Page {
    /**
     * Host activity. It supplies the context for strings, toasts, the app object and the package
     * manager, and the action classes read it directly through their receiver.
     */
    public final MainActivity activity;
    public final View root;
    public final TvRecyclerView grid;
    public final AppPreferences prefs;
    /**
     * Kept in a field so that the instance passed to addListener on attach is the same one
     * removeListener gets on detach.
     */
    public final Function1 updateListener;
    /**
     * Fixed row list built once in the constructor. Its order is both the on-screen order and the
     * position index the adapter uses.
     */
    public final List<SettingItem> items;
    public final SettingsAdapter adapter;
    /**
     * Consecutive About clicks counted by AboutClickAction. It is reset to zero on the fifth
     * click, so counting then starts over.
     */
    public int clickCount;

    public SettingsPage(MainActivity host) {
        Intrinsics.checkNotNullParameter(host, "host");
        this.activity = host;
        // Inflated with no parent, so no layout params come from a parent view here.
        View view = LayoutInflater.from(host).inflate(R.layout.page_grid, null);
        Intrinsics.checkNotNullExpressionValue(view, "from(host).inflate(R.layout.page_grid, null)");
        this.root = view;
        View findViewById = root.findViewById(R.id.page_grid);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.page_grid)");
        this.grid = (TvRecyclerView) findViewById;
        this.prefs = AppUtilsKt.getApp(host).getPrefs();
        // Created before items is assigned. It reads items only when counting or binding rows,
        // which first happens after setAdapter below.
        this.adapter = new SettingsAdapter();

        // These local label and action classes capture the enclosing page and read prefs when
        // called, not when built, so each label reflects the latest stored value at bind time.
        final class AutoNextLabelProvider extends Lambda implements Function0 {
            AutoNextLabelProvider() {
                super(0);
            }

            @Override
            public final Object invoke() {
                return onOffLabel(SettingsPage.this, SettingsPage.this.prefs.isAutoNext());
            }
        }

        final class AutoNextToggleAction extends Lambda implements Function0 {
            AutoNextToggleAction() {
                super(0);
            }

            @Override
            public final Object invoke() {
                AppPreferences preferences = SettingsPage.this.prefs;
                boolean enabled = !preferences.isAutoNext();
                // apply() updates the in-memory SharedPreferences at once and writes to disk in
                // the background, so a read from the same preferences right after sees the new
                // value.
                preferences.preferences.edit().putBoolean("auto_next", enabled).apply();
                return Unit.INSTANCE;
            }
        }

        final class SourceCycleAction extends Lambda implements Function0 {
            SourceCycleAction() {
                super(0);
            }

            @Override
            public final Object invoke() {
                // Move to the next source option, wrapping around after the last one
                int[] sources = EnumOrdinals.values(3);
                AppPreferences preferences = SettingsPage.this.prefs;
                // Example: if sources holds three entries and the current ordinal is 2, then (2 +
                // 1) % 3 gives index 0, which wraps to the first option.
                int next = sources[(EnumOrdinals.ordinal(preferences.getSource()) + 1) % sources.length];
                // The chosen value is stored as its ordinal int under source_pref rather than as
                // the raw array value.
                preferences.preferences.edit().putInt("source_pref", EnumOrdinals.ordinal(next)).apply();
                return Unit.INSTANCE;
            }
        }

        final class BootLabelProvider extends Lambda implements Function0 {
            BootLabelProvider() {
                super(0);
            }

            @Override
            public final Object invoke() {
                return onOffLabel(SettingsPage.this, SettingsPage.this.prefs.isBootStart());
            }
        }

        final class BootToggleAction extends Lambda implements Function0 {
            BootToggleAction() {
                super(0);
            }

            @Override
            public final Object invoke() {
                AppPreferences preferences = SettingsPage.this.prefs;
                boolean enabled = !preferences.isBootStart();
                preferences.preferences.edit().putBoolean("boot_start", enabled).apply();
                return Unit.INSTANCE;
            }
        }

        final class ScreensaverLabelProvider extends Lambda implements Function0 {
            ScreensaverLabelProvider() {
                super(0);
            }

            @Override
            public final Object invoke() {
                return onOffLabel(SettingsPage.this, SettingsPage.this.prefs.isScreensaverEnabled());
            }
        }

        final class ScreensaverToggleAction extends Lambda implements Function0 {
            ScreensaverToggleAction() {
                super(0);
            }

            @Override
            public final Object invoke() {
                AppPreferences preferences = SettingsPage.this.prefs;
                boolean enabled = !preferences.isScreensaverEnabled();
                preferences.preferences.edit().putBoolean("screensaver", enabled).apply();
                return Unit.INSTANCE;
            }
        }

        final class LauncherLabelProvider extends Lambda implements Function0 {
            LauncherLabelProvider() {
                super(0);
            }

            @Override
            public final Object invoke() {
                // Asks the package manager directly about the component named by the package name
                // plus .HomeLauncher. A component that was never set explicitly reports the
                // default state 0, which shows here as off.
                Context context = SettingsPage.this.activity;
                Intrinsics.checkNotNullParameter(context, "context");
                // 1 == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                return onOffLabel(SettingsPage.this,
                        context.getPackageManager()
                        .getComponentEnabledSetting(new ComponentName(context, context.getPackageName() + ".HomeLauncher")) == 1);
            }
        }

        // Row order here is the display order. Clear cache uses the shared empty label, and the
        // launcher action and the rows from update onward use function-reference classes bound to
        // this page.
        this.items = AppUtilsKt.listOf(
            new SettingItem(
                host.getString(R.string.setting_auto_next),
                new AutoNextLabelProvider(),
                new AutoNextToggleAction()),
            new SettingItem(
                host.getString(R.string.setting_source),
                new SourceLabelProvider(this),
                new SourceCycleAction()),
            new SettingItem(
                host.getString(R.string.setting_boot),
                new BootLabelProvider(),
                new BootToggleAction()),
            new SettingItem(
                host.getString(R.string.setting_screensaver),
                new ScreensaverLabelProvider(),
                new ScreensaverToggleAction()),
            new SettingItem(
                host.getString(R.string.setting_launcher),
                new LauncherLabelProvider(),
                new LauncherToggleAction(this)),
            new SettingItem(
                host.getString(R.string.setting_update),
                new UpdateLabelProvider(this),
                new CheckUpdateAction(this)),
            new SettingItem(
                host.getString(R.string.setting_clear_cache),
                EmptyLabelProvider.INSTANCE,
                new ClearCacheAction(this)),
            new SettingItem(
                host.getString(R.string.setting_about),
                new AboutLabelProvider(this),
                new AboutClickAction(this))
        );

        // Ignores the state argument and rebinds every row, so the update row's label re-reads
        // progress or readiness.
        final class UpdateStateListener extends Lambda implements Function1 {
            UpdateStateListener() {
                super(1);
            }

            @Override
            public final Object invoke(Object state) {
                SettingsPage.this.adapter.notifyDataSetChanged();
                return Unit.INSTANCE;
            }
        }

        this.updateListener = new UpdateStateListener();
        ((TextView) root.findViewById(R.id.page_title)).setText(R.string.nav_settings);
        // A linear layout manager lays the rows out as a single vertical column.
        grid.setLayoutManager(new LinearLayoutManager(host));
        grid.setAdapter(adapter);
        // The right and down focus directions are passed to the grid's setBlockedDirections.
        grid.setBlockedDirections(AppUtilsKt.setOf(
            View.FOCUS_RIGHT,
            View.FOCUS_DOWN
        ));
        // Registration follows window attachment, so the UpdateManager holds this page's listener
        // only while its view is attached.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public final void onViewAttachedToWindow(View v) {
                Intrinsics.checkNotNullParameter(v, "v");
                AppUtilsKt.getApp(activity).getUpdates().addListener(updateListener);
            }
            @Override
            public final void onViewDetachedFromWindow(View v) {
                Intrinsics.checkNotNullParameter(v, "v");
                AppUtilsKt.getApp(activity).getUpdates().removeListener(updateListener);
            }
        });
    }

    /**
     * Maps a boolean to the host's localized on or off string. Every toggle row's label uses it.
     */
    public static final String onOffLabel(SettingsPage page, boolean value) {
        String string = page.activity.getString(value ? R.string.on : R.string.off);
        Intrinsics.checkNotNullExpressionValue(string, "host.getString(if (value\u2026ing.on else R.string.off)");
        return string;
    }

    @Override public View getView() { return root; }

    /**
     * Always reports back as handled after calling grid.focusPosition with the last focused position.
     */
    @Override public boolean restoreFocus() {
        grid.focusPosition(grid.getLastFocusedPosition());
        return true;
    }

    /**
     * Reports every key as not handled by this page.
     */
    @Override public boolean onKey(int keyCode, KeyEvent event) { return false; }

    /**
     * Rebinds every row when the page is shown, so labels that changed while it was hidden are
     * brought up to date.
     */
    @Override public void onShow() { adapter.notifyDataSetChanged(); }

    public final class SettingsAdapter extends RecyclerView.Adapter {
        @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_setting, parent, false);
            Intrinsics.checkNotNullExpressionValue(view, "from(parent.context).inf\u2026m_setting, parent, false)");
            return new SettingViewHolder(view);
        }

        /**
         * The label supplier runs on every bind, so the value shown matches the state at the last
         * bind or refresh.
         */
        @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((SettingViewHolder) holder).titleView.setText(items.get(position).title);
            ((SettingViewHolder) holder).valueView.setText(items.get(position).label.invoke());
        }

        @Override public final int getItemCount() { return items.size(); }

        public final class SettingViewHolder extends RecyclerView.ViewHolder {
            public final TextView titleView;
            public final TextView valueView;

            public SettingViewHolder(View view) {
                super(view);
                View findViewById = view.findViewById(R.id.setting_title);
                Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.setting_title)");
                this.titleView = (TextView) findViewById;
                View findViewById2 = view.findViewById(R.id.setting_value);
                Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById(R.id.setting_value)");
                this.valueView = (TextView) findViewById2;
                // Each holder gets its own click listener when it is created, given the holder,
                // the page and the adapter.
                view.setOnClickListener(new ItemClickListener(this, SettingsPage.this, SettingsAdapter.this, 1));
            }
        }
    }

    /**
     * Row description: the title is fixed when the row is built, the label is evaluated again on
     * each bind, and the action holds the row's click behavior.
     */
    public static final class SettingItem {
        public final String title;
        public final Function0<String> label;
        public final Function0<Unit> action;
        public SettingItem(String title, Function0<String> label, Function0<Unit> action) {
            this.title = title;
            this.label = label;
            this.action = action;
        }
    }
}
