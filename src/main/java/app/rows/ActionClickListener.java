package app.rows;

import android.view.View;

import kotlin.jvm.functions.Function0;

/** Click listener that runs a button's action (mode 2). */
public final class ActionClickListener implements View.OnClickListener {
    public final Function0<?> action;
    public final int mode;

    public ActionClickListener(Function0<?> action, int mode) {
        this.action = action;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        action.invoke();
    }
}
