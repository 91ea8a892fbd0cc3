package com.we.tv.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.widget.PositionRunnable;

import d4.l_2;

import m4.x_2;

import u3.f_2;

import v3.n_2;

import java.util.ArrayList;
import java.util.Set;

/**
 * RecyclerView tuned for TV focus navigation. Adds:
 *  - [rememberFocus]: gives focus back to the last focused item when focus re-enters the list
 *  - [blockedDirections]: directions in which focus may not leave the list
 *  - [focusAlignOffset]: keeps the focused item aligned at a fixed offset
 *  - [focusPosition]: focuses an adapter position, scrolling to it first if its holder isn't bound
 *  - [onItemFocused]: callback with the adapter position of a newly focused item
 */
public final class TvRecyclerView extends RecyclerView {

    public static final int STABLE;

    public int rememberedPosition;

    public boolean rememberFocus = true;

    public l_2<? super Integer, f_2> onItemFocused;

    public int focusAlignOffset = -1;

    public Set<Integer> blockedDirections;

    static {
        STABLE = 0;
    }

    public TvRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.blockedDirections = n_2.d;
        this.setDescendantFocusability(262144);
        this.setItemAnimator(null);
        this.setHasFixedSize(true);
    }

    public final int getFocusAlignOffset() {
        return this.focusAlignOffset;
    }

    public final void setFocusAlignOffset(int offset) {
        this.focusAlignOffset = offset;
    }

    public final boolean getRememberFocus() {
        return this.rememberFocus;
    }

    public final void setRememberFocus(boolean remember) {
        this.rememberFocus = remember;
    }

    public final l_2<Integer, f_2> getOnItemFocused() {
        return (l_2<Integer, f_2>) this.onItemFocused;
    }

    public final void setOnItemFocused(l_2<? super Integer, f_2> onItemFocused) {
        this.onItemFocused = onItemFocused;
    }

    public final Set<Integer> getBlockedDirections() {
        return this.blockedDirections;
    }

    public final void setBlockedDirections(Set<Integer> blockedDirections) {
        x_2.k(blockedDirections, "<set-?>");
        this.blockedDirections = blockedDirections;
    }

    public final int getLastFocusedPosition() {
        return this.rememberedPosition;
    }

    @Override
    public final void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (child != null) {
            int position = -1;
            ViewHolder holder = J(child);
            if (holder != null) {
                position = holder.e();
            }

            if (position != -1) {
                this.rememberedPosition = position;
                l_2<? super Integer, f_2> listener = this.onItemFocused;
                if (listener != null) {
                    listener.b(position);
                }
            }
        }

    }

    @Override
    public final boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
        x_2.k(child, "child");
        x_2.k(rect, "rect");
        int offset = this.focusAlignOffset;
        if (offset < 0) {
            return super.requestChildRectangleOnScreen(child, rect, immediate);
        } else {
            LinearLayoutManager manager;
            boolean horizontal;
            LayoutManager layoutManager = this.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                manager = (LinearLayoutManager)layoutManager;
            } else {
                manager = null;
            }

            if (manager != null && manager.q == 0) {
                horizontal = true;
            } else {
                horizontal = false;
            }

            if (horizontal) {
                offset = child.getLeft() - this.getPaddingLeft() - offset;
            } else {
                offset = child.getTop() - this.getPaddingTop() - offset;
            }

            if (offset == 0) {
                return false;
            } else {
                int dx = horizontal ? offset : 0;
                int dy = horizontal ? 0 : offset;
                if (immediate) {
                    this.scrollBy(dx, dy);
                } else {
                    this.h0(dx, dy, false);
                }

                return true;
            }
        }
    }

    @Override
    public final boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (this.rememberFocus) {
            ViewHolder holder = F(this.rememberedPosition);
            if (holder != null) {
                View itemView = holder.a;
                if (itemView != null && itemView.requestFocus(direction, previouslyFocusedRect)) {
                    return true;
                }
            }
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public final void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        x_2.k(views, "views");
        if (this.rememberFocus && !this.hasFocus()) {
            ViewHolder rememberedHolder = F(this.rememberedPosition);
            if (rememberedHolder != null && rememberedHolder.a.isShown()) {
                int sizeBefore = views.size();
                rememberedHolder.a.addFocusables(views, direction, focusableMode);
                if (views.size() > sizeBefore) {
                    return;
                }
            }
        }

        super.addFocusables(views, direction, focusableMode);
    }

    @Override
    public final View focusSearch(View focused, int direction) {
        x_2.k(focused, "focused");
        View result = super.focusSearch(focused, direction);
        if (!this.blockedDirections.contains(direction)) {
            return result;
        } else if (result != null) {
            ViewParent parent = result.getParent();

            boolean insideList;
            while(true) {
                if (parent == null) {
                    insideList = false;
                    break;
                }

                if (parent == this) {
                    insideList = true;
                    break;
                }

                parent = parent.getParent();
            }

            if (insideList) {
                return result;
            } else {
                return focused;
            }
        } else {
            return focused;
        }
    }

    public final void focusPosition(int position) {
        if (position >= 0) {
            Adapter adapter = this.getAdapter();
            if (position < (adapter != null ? adapter.a() : 0)) {
                this.rememberedPosition = position;
                ViewHolder holder = F(position);
                if (holder != null) {
                    holder.a.requestFocus();
                } else {
                    this.e0(position);
                    this.post((Runnable)(new PositionRunnable(this, position, 2)));
                }
            }
        }

    }

    public final void setRememberedPosition(int position) {
        this.rememberedPosition = position;
    }
}
