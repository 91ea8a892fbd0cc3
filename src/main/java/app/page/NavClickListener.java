package app.page;

import android.view.View;

// Adapts a SearchPage as a click listener; mode 0 backspaces, any other mode clears the query.
public final class NavClickListener implements View.OnClickListener {
    public final SearchPage owner;
    public final int mode;

    /**
     * The mode is fixed at construction, so each button needs its own listener instance.
     */
    public NavClickListener(SearchPage owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (mode == 0) {
            owner.deleteLastChar();
        } else {
            owner.setQuery("");
        }
    }
}
