/*
 * Click handler for a TvDialog button. When dismiss is set, it closes the dialog returned by
 * getDialog and then runs the action, so the action always runs after any dismissal.
 */
package app.dialog;

import android.view.View;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

public final class DismissOnClickListener implements View.OnClickListener {
    public final boolean dismiss;
    public final TvDialog dialog;
    public final Function0 action;

    public DismissOnClickListener(boolean dismiss, TvDialog dialog, Function0 action) {
        this.dismiss = dismiss;
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        Intrinsics.checkNotNullParameter(dialog, "$this_apply");
        Intrinsics.checkNotNullParameter(action, "$action");
        if (dismiss) {
            dialog.getDialog().dismiss();
        }
        action.invoke();
    }
}
