package com.we.tv.update;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.media.model.UpdateInfo;

import app.update.InstallAction;

import app.update.RetryAction;

import app.update.UpdateManager;

import com.we.tv.R;

import d4.a_2;

import d4.l_2;

import e4.h_2;

import m4.x_2;

import u3.b_2;

import u3.f_2;

import java.util.Objects;

/**
 * Renders update manager states into the views of an UpdateActivity.
 */
public final class Renderer extends h_2 implements l_2 {

    public Renderer(Object activity) {
        super(1, activity, UpdateActivity.class, "render", "render(Lcom/we/tv/update/UpdateManager$State;)V");
    }

    @Override public final Object b(Object state) {
        x_2.k(state, "p0");
        UpdateActivity host = (UpdateActivity)this.e;
        int defaultFlags = UpdateActivity.DEFAULT_FLAGS;
        Objects.requireNonNull(host);
        UpdateInfo info;
        if (state instanceof UpdateManager.UpdateState.Downloading) {
            info = ((UpdateManager.UpdateState.Downloading)state).info;
        } else if (state instanceof UpdateManager.UpdateState.Ready) {
            info = ((UpdateManager.UpdateState.Ready)state).info;
        } else if (state instanceof UpdateManager.UpdateState.Failed) {
            info = ((UpdateManager.UpdateState.Failed)state).info;
        } else {
            if (!x_2.c(state, UpdateManager.UpdateState.Idle.INSTANCE)) {
                throw new b_2();
            }

            return f_2.a;
        }

        TextView textView = host.titleView;
        if (textView == null) {
            x_2.r("title");
        }

        textView.setText((CharSequence)host.getString(R.string.update_title, new Object[]{info.versionName}));
        textView = host.changelogView;
        if (textView == null) {
            x_2.r("changelog");
        }

        textView.setText((CharSequence)info.changelog);
        View view = (View)host.changelogView;
        if (view == null) {
            x_2.r("changelog");
        }

        view.setVisibility(info.changelog.length() == 0 ? 8 : 0);

        a_2<f_2> action;
        if (state instanceof UpdateManager.UpdateState.Downloading) {
            ProgressBar progress = host.progressView;
            if (progress == null) {
                x_2.r("progress");
            }

            progress.setProgress(((UpdateManager.UpdateState.Downloading)state).percent);
            TextView status = host.statusView;
            if (status == null) {
                x_2.r("status");
            }

            status.setText((CharSequence)host.getString(R.string.update_downloading, new Object[]{((UpdateManager.UpdateState.Downloading)state).percent}));
            view = (View)host.actionView;
            if (view == null) {
                x_2.r("action");
            }

            view.setVisibility(4);
        } else if (state instanceof UpdateManager.UpdateState.Ready) {
            view = (View)host.progressView;
            if (view == null) {
                x_2.r("progress");
            }

            ((ProgressBar)view).setProgress(100);
            TextView status = host.statusView;
            if (status == null) {
                x_2.r("status");
            }

            status.setText((CharSequence)"");
            String installLabel = host.getString(R.string.update_install);
            x_2.j(installLabel, "getString(R.string.update_install)");
            action = (a_2<f_2>)(new InstallAction(host));
            host.showAction(installLabel, action);
        } else if (state instanceof UpdateManager.UpdateState.Failed) {
            TextView status = host.statusView;
            if (status == null) {
                x_2.r("status");
            }

            status.setText((CharSequence)((UpdateManager.UpdateState.Failed)state).message);
            String retryLabel = host.getString(R.string.retry);
            x_2.j(retryLabel, "getString(R.string.retry)");
            action = (a_2<f_2>)(new RetryAction(host));
            host.showAction(retryLabel, action);
        } else {
            x_2.c(state, UpdateManager.UpdateState.Idle.INSTANCE);
        }

        return f_2.a;
    }
}
