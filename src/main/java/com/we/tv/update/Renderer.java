/*
 * A bound function reference that maps each UpdateManager state onto an UpdateActivity's views.
 * Idle changes nothing. Downloading, Ready and Failed first set the version title and changelog,
 * then set the progress bar, status text and action button for that state. Its receiver is the
 * activity passed to the constructor, and that activity's view fields must already be set by
 * onCreate; otherwise each access throws an uninitialized-property exception. Ready and Failed
 * show a focused action button wired to install or to retry.
 */
package com.we.tv.update;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.media.model.UpdateInfo;

import app.update.InstallAction;

import app.update.RetryAction;

import app.update.UpdateManager;

import com.we.tv.R;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;

import kotlin.jvm.internal.Intrinsics;

import kotlin.NoWhenBranchMatchedException;

import kotlin.Unit;

import java.util.Objects;

/**
 * Renders update manager states into the views of an UpdateActivity.
 */
public final class Renderer extends FunctionReferenceImpl implements Function1 {

    public Renderer(Object activity) {
        // Creates a reference of arity 1 whose bound receiver is the activity. The name and JVM
        // signature identify the referenced render method for Kotlin reflection and equality.
        super(1, activity, UpdateActivity.class, "render", "render(Lcom/we/tv/update/UpdateManager$State;)V", 0);
    }

    @Override public final Object invoke(Object state) {
        Intrinsics.checkNotNullParameter(state, "p0");
        UpdateActivity host = (UpdateActivity)this.receiver;
        int defaultFlags = UpdateActivity.DEFAULT_FLAGS;
        Objects.requireNonNull(host);
        UpdateInfo info;
        if (state instanceof UpdateManager.UpdateState.Downloading) {
            info = ((UpdateManager.UpdateState.Downloading)state).getInfo();
        } else if (state instanceof UpdateManager.UpdateState.Ready) {
            info = ((UpdateManager.UpdateState.Ready)state).getInfo();
        } else if (state instanceof UpdateManager.UpdateState.Failed) {
            info = ((UpdateManager.UpdateState.Failed)state).getInfo();
        } else {
            // Idle returns early without touching any view. Any other unexpected state type throws
            // NoWhenBranchMatchedException, as an exhaustive Kotlin when does.
            if (!Intrinsics.areEqual(state, UpdateManager.UpdateState.Idle.INSTANCE)) {
                throw new NoWhenBranchMatchedException();
            }

            return Unit.INSTANCE;
        }

        TextView textView = host.titleView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("title");
        }

        textView.setText((CharSequence)host.getString(R.string.update_title, new Object[]{info.versionName}));
        textView = host.changelogView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("changelog");
        }

        textView.setText((CharSequence)info.changelog);
        View view = (View)host.changelogView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("changelog");
        }

        // An empty changelog hides the view with GONE, so it takes no layout space.
        view.setVisibility(info.changelog.length() == 0 ? View.GONE : View.VISIBLE);

        Function0<Unit> action;
        if (state instanceof UpdateManager.UpdateState.Downloading) {
            ProgressBar progress = host.progressView;
            if (progress == null) {
                Intrinsics.throwUninitializedPropertyAccessException("progress");
            }

            // getPercent feeds both the bar and the status text. For example, 42 gives progress 42
            // and the downloading string formatted with 42.
            progress.setProgress(((UpdateManager.UpdateState.Downloading)state).getPercent());
            TextView status = host.statusView;
            if (status == null) {
                Intrinsics.throwUninitializedPropertyAccessException("status");
            }

            status.setText((CharSequence)host.getString(R.string.update_downloading, new Object[]{((UpdateManager.UpdateState.Downloading)state).getPercent()}));
            view = (View)host.actionView;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("action");
            }

            // INVISIBLE rather than GONE hides the action button but keeps its space, so the
            // layout doesn't shift while downloading.
            view.setVisibility(View.INVISIBLE);
        } else if (state instanceof UpdateManager.UpdateState.Ready) {
            view = (View)host.progressView;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("progress");
            }

            ((ProgressBar)view).setProgress(100);
            TextView status = host.statusView;
            if (status == null) {
                Intrinsics.throwUninitializedPropertyAccessException("status");
            }

            // Ready clears the status text after filling the bar to 100, then offers install.
            status.setText((CharSequence)"");
            String installLabel = host.getString(R.string.update_install);
            Intrinsics.checkNotNullExpressionValue(installLabel, "getString(R.string.update_install)");
            action = (Function0<Unit>)(new InstallAction(host));
            // showAction also focuses the button, so the D-pad lands on Install.
            host.showAction(installLabel, action);
        } else if (state instanceof UpdateManager.UpdateState.Failed) {
            TextView status = host.statusView;
            if (status == null) {
                Intrinsics.throwUninitializedPropertyAccessException("status");
            }

            // The failure message goes straight to the status line, and the progress bar keeps its
            // last value.
            status.setText((CharSequence)((UpdateManager.UpdateState.Failed)state).getMessage());
            String retryLabel = host.getString(R.string.retry);
            Intrinsics.checkNotNullExpressionValue(retryLabel, "getString(R.string.retry)");
            action = (Function0<Unit>)(new RetryAction(host));
            host.showAction(retryLabel, action);
        } else {
            Intrinsics.areEqual(state, UpdateManager.UpdateState.Idle.INSTANCE);
        }

        return Unit.INSTANCE;
    }
}
