package com.we.tv.update;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.rows.ActionClickListener;

import app.ui.BaseActivity;

import app.util.AppUtilsKt;

import com.we.tv.R;

import d4.a_2;

import m4.x_2;

import u3.f_2;

/**
 * Full-screen update surface driven entirely by [UpdateManager] state.
 */
public final class UpdateActivity extends BaseActivity {

    public static final int DEFAULT_FLAGS;

    public final Renderer renderer = new Renderer(this);

    public TextView titleView;

    public TextView changelogView;

    public ProgressBar progressView;

    public TextView statusView;

    public TextView actionView;

    static {
        DEFAULT_FLAGS = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        View view = this.findViewById(R.id.update_title);
        x_2.j(view, "findViewById(R.id.update_title)");
        this.titleView = (TextView)view;
        view = this.findViewById(R.id.update_changelog);
        x_2.j(view, "findViewById(R.id.update_changelog)");
        this.changelogView = (TextView)view;
        View found = this.findViewById(R.id.update_progress);
        x_2.j(found, "findViewById(R.id.update_progress)");
        this.progressView = (ProgressBar)found;
        found = this.findViewById(R.id.update_status);
        x_2.j(found, "findViewById(R.id.update_status)");
        this.statusView = (TextView)found;
        found = this.findViewById(R.id.update_action);
        x_2.j(found, "findViewById(R.id.update_action)");
        this.actionView = (TextView)found;
        AppUtilsKt.getApp(this).getUpdateManager().addListener(this.renderer);
    }

    @Override
    public final void onDestroy() {
        AppUtilsKt.getApp(this).getUpdateManager().removeListener(this.renderer);
        super.onDestroy();
    }

    public final void showAction(String label, a_2<f_2> action) {
        TextView view = this.actionView;
        if (view == null) {
            x_2.r("action");
        }

        view.setText((CharSequence)label);
        view = this.actionView;
        if (view == null) {
            x_2.r("action");
        }

        view.setVisibility(0);
        view = this.actionView;
        if (view == null) {
            x_2.r("action");
        }

        view.setOnClickListener(new ActionClickListener(action, 2));
        view = this.actionView;
        if (view == null) {
            x_2.r("action");
        }

        view.requestFocus();
    }
}
