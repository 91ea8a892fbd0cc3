/*
 * Click handler for one child of a FlowLayout row. It marks the child at its fixed index as
 * selected, clears selection on every other child, and then passes that same index to the onPick
 * callback.
 */
package app.player.ui;

import android.view.View;

import kotlin.jvm.functions.Function1;

public final class RowClickListener implements View.OnClickListener {
    public final int index;
    public final Function1 onPick;
    public final FlowLayout row;

    public RowClickListener(FlowLayout row, int index, Function1 onPick) {
        this.row = row;
        this.index = index;
        this.onPick = onPick;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int childCount = row.getChildCount();
        // only the clicked child stays selected
        for (int i = 0; i < childCount; i++) {
            row.getChildAt(i).setSelected(i == index);
        }
        onPick.invoke(index);
    }
}
