/*
 * Adapts a Kotlin no-argument function to a dialog dismiss callback and runs it once per dismiss.
 * A null action makes onDismiss throw before anything is invoked.
 */
package app.dialog;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final Function0 action;

    public DismissListener(Function0 action) {
        this.action = action;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(action, "$action");
        action.invoke();
    }
}
