/*
 * Hosts the update screen. onCreate binds five views from activity_update into fields, then
 * registers a Renderer with the app's update manager, and the Renderer fills those views from
 * manager states until onDestroy unregisters it.
 */
package com.we.tv.update;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.rows.ActionClickListener;

import app.ui.BaseActivity;

import app.util.AppUtilsKt;

import com.we.tv.R;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

/**
 * Full-screen update surface driven entirely by [UpdateManager] state.
 */
public final class UpdateActivity extends BaseActivity {

    public static final int DEFAULT_FLAGS;

    /**
     * A single instance is kept so the same listener object can be passed to both addListener and
     * removeListener.
     */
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
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.update_title)");
        this.titleView = (TextView)view;
        view = this.findViewById(R.id.update_changelog);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.update_changelog)");
        this.changelogView = (TextView)view;
        View found = this.findViewById(R.id.update_progress);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(R.id.update_progress)");
        this.progressView = (ProgressBar)found;
        found = this.findViewById(R.id.update_status);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(R.id.update_status)");
        this.statusView = (TextView)found;
        found = this.findViewById(R.id.update_action);
        Intrinsics.checkNotNullExpressionValue(found, "findViewById(R.id.update_action)");
        this.actionView = (TextView)found;
        // The listener is registered only after every view field is assigned, because the Renderer
        // reads these fields and throws if any is still null.
        AppUtilsKt.getApp(this).getUpdates().addListener(this.renderer);
    }

    @Override
    public final void onDestroy() {
        // Unregistering before super.onDestroy stops the manager from invoking the Renderer for
        // this destroyed activity.
        AppUtilsKt.getApp(this).getUpdates().removeListener(this.renderer);
        super.onDestroy();
    }

    /**
     * Shows the action button with the given label, replaces its click listener with one that runs
     * the action, and moves focus to the button for D-pad users.
     */
    public final void showAction(String label, Function0<Unit> action) {
        TextView view = this.actionView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("action");
        }

        view.setText((CharSequence)label);
        view = this.actionView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("action");
        }

        view.setVisibility(View.VISIBLE);
        view = this.actionView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("action");
        }

        // Each call replaces the previous listener, so a Ready state after a Failed one switches
        // the button from retry to install.
        view.setOnClickListener(new ActionClickListener(action));
        view = this.actionView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("action");
        }

        view.requestFocus();
    }
}
