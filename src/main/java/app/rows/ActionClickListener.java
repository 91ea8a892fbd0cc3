package app.rows;

import android.view.View;

import kotlin.jvm.functions.Function0;

/** Click listener that runs a button's action. */
public final class ActionClickListener implements View.OnClickListener {
    public final Function0<?> action;

    public ActionClickListener(Function0<?> action) {
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        action.invoke();
    }
}
