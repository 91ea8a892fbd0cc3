/*
 * One listener class serves two adapters, and mode decides how holder, owner and parent are cast.
 * In mode 0, owner is the apps adapter and parent is the AppsPage; otherwise owner is the
 * SettingsPage and parent is its adapter. A mismatched pairing throws ClassCastException on click.
 */
package app.page;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.we.tv.R;

// Click listener for list rows: mode 0 opens an app from AppsPage, any other mode
// runs a SettingsPage item's action and refreshes that row.
public final class ItemClickListener implements View.OnClickListener {
    public final int mode;
    public final RecyclerView.ViewHolder holder;
    public final Object owner;
    public final Object parent;

    public ItemClickListener(RecyclerView.ViewHolder holder, Object owner, Object parent, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.owner = owner;
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: {
                RecyclerView.ViewHolder holder = (AppsPage.AppAdapter.AppViewHolder) this.holder;
                AppsPage.AppAdapter adapter = (AppsPage.AppAdapter) owner;
                AppsPage page = (AppsPage) parent;
                // The position is read at click time, not captured at bind time, so it follows
                // moved items; a holder with no position ignores the click.
                int pos = holder.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                // The item's onClick yields a Boolean, and false shows the apps_open_failed toast.
                boolean opened = (Boolean) adapter.getItems().get(pos).getOnClick().invoke();
                if (!opened) page.host.showToast(R.string.apps_open_failed);
                return;
            }
            default: {
                RecyclerView.ViewHolder holder = (SettingsPage.SettingsAdapter.SettingViewHolder) this.holder;
                SettingsPage page = (SettingsPage) owner;
                RecyclerView.Adapter adapter = (SettingsPage.SettingsAdapter) parent;
                int pos = holder.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    // The row's action runs first, and then the same position is passed to
                    // adapter.notifyItemChanged.
                    page.items.get(pos).action.invoke();
                    adapter.notifyItemChanged(pos);
                }
                return;
            }
        }
    }
}
