package com.we.tv.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/**
 * FrameLayout that re-focuses the last-focused descendant instead of
 * always jumping to the first.
 *
 * Tracks the last focused view via WeakReference so it doesn't extend the
 * lifetime of detached views.
 */
public final class FocusMemoryLayout extends FrameLayout {

    public WeakReference<View> lastFocusedView;

    public FocusMemoryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        Intrinsics.checkNotNullParameter(views, "views");
        View lastView = lastFocusedView != null ? (View)lastFocusedView.get() : null;
        if (!this.hasFocus() && lastView != null && lastView.isShown() && lastView.isFocusable()) {
            ViewParent parent = lastView.getParent();

            // Only offer the remembered view if it is still a descendant of this layout.
            while(true) {
                if (parent == null) {
                    break;
                }

                if (parent == this) {
                    break;
                }

                parent = parent.getParent();
            }

            if (parent != null) {
                views.add(lastView);
                return;
            }
        }

        super.addFocusables(views, direction, focusableMode);
    }

    @Override
    public final void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        this.lastFocusedView = focused != null ? new WeakReference(focused) : null;
    }
}
