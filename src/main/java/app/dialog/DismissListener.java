package app.dialog;

import android.content.DialogInterface;

import d4.NoArgFunction;

import m4.Intrinsics;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final NoArgFunction action;

    public DismissListener(NoArgFunction action) {
        this.action = action;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // A null action throws here. Otherwise the action runs on every dismiss of the dialog.
        Intrinsics.checkNotNullParameter(action, "$action");
        action.invoke();
    }
}
