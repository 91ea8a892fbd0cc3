/*
 * Extends RecyclerView for D-pad navigation by tracking the adapter position of the focused item
 * and using it in three focus paths. onRequestFocusInDescendants and addFocusables steer focus
 * that enters the list back to that item, and focusPosition moves focus from code. focusSearch
 * keeps focus inside the list for blocked directions. requestChildRectangleOnScreen can scroll so
 * that the focused item sits at a fixed offset from the padded start edge.
 */
package com.we.tv.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.widget.PositionRunnable;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import kotlin.collections.EmptySet;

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

    /**
     * Holds the adapter position recorded by requestChildFocus or focusPosition. It starts at 0,
     * so the first item is the target before anything has been focused.
     */
    public int rememberedPosition;

    public boolean rememberFocus = true;

    public Function1<? super Integer, Unit> onItemFocused;

    /**
     * A negative value keeps RecyclerView's default scrolling. Zero or more is the pixel distance
     * from the padded start edge at which the focused item is held.
     */
    public int focusAlignOffset = -1;

    /**
     * Holds View.FOCUS_* direction constants that focusSearch checks. It is empty by default, so
     * focus can leave the list in any direction.
     */
    public Set<Integer> blockedDirections;

    static {
        STABLE = 0;
    }

    public TvRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.blockedDirections = (Set) EmptySet.INSTANCE;
        // The list takes focus itself only when no child accepts it, so focus lands on items.
        this.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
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

    public final Function1<Integer, Unit> getOnItemFocused() {
        return (Function1<Integer, Unit>) this.onItemFocused;
    }

    public final void setOnItemFocused(Function1<? super Integer, Unit> onItemFocused) {
        this.onItemFocused = onItemFocused;
    }

    public final Set<Integer> getBlockedDirections() {
        return this.blockedDirections;
    }

    public final void setBlockedDirections(Set<Integer> blockedDirections) {
        Intrinsics.checkNotNullParameter(blockedDirections, "<set-?>");
        this.blockedDirections = blockedDirections;
    }

    public final int getLastFocusedPosition() {
        return this.rememberedPosition;
    }

    @Override
    public final void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (child != null) {
            // getAbsoluteAdapterPosition yields NO_POSITION while the holder's position is
            // unknown, for example during pending adapter updates. In that case neither the
            // remembered position nor the callback is updated.
            int position = NO_POSITION;
            ViewHolder holder = getChildViewHolder(child);
            if (holder != null) {
                position = holder.getAbsoluteAdapterPosition();
            }

            if (position != NO_POSITION) {
                this.rememberedPosition = position;
                Function1<? super Integer, Unit> listener = this.onItemFocused;
                if (listener != null) {
                    listener.invoke(position);
                }
            }
        }

    }

    @Override
    public final boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
        Intrinsics.checkNotNullParameter(child, "child");
        Intrinsics.checkNotNullParameter(rect, "rect");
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

            // Only a LinearLayoutManager, or a subclass of it, with HORIZONTAL orientation aligns
            // on left edges. Every other manager aligns on top edges.
            if (manager != null && manager.getOrientation() == HORIZONTAL) {
                horizontal = true;
            } else {
                horizontal = false;
            }

            if (horizontal) {
                // Example: a child left of 120, left padding of 16 and an offset of 40 give 64.
                // Scrolling by 64 px then puts the child's left edge at 56, which is 40 px past
                // the padding.
                offset = child.getLeft() - this.getPaddingLeft() - offset;
            } else {
                offset = child.getTop() - this.getPaddingTop() - offset;
            }

            // The item is already aligned, and returning false reports that no scrolling happened.
            if (offset == 0) {
                return false;
            } else {
                int dx = horizontal ? offset : 0;
                int dy = horizontal ? 0 : offset;
                if (immediate) {
                    this.scrollBy(dx, dy);
                } else {
                    this.smoothScrollBy(dx, dy);
                }

                return true;
            }
        }
    }

    @Override
    public final boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (this.rememberFocus) {
            // This is null when the remembered position is not currently bound, for example when
            // it has scrolled off-screen. The default search then picks a child.
            ViewHolder holder = findViewHolderForAdapterPosition(this.rememberedPosition);
            if (holder != null) {
                View itemView = holder.itemView;
                if (itemView != null && itemView.requestFocus(direction, previouslyFocusedRect)) {
                    return true;
                }
            }
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public final void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        Intrinsics.checkNotNullParameter(views, "views");
        // While the list lacks focus, a focus search from outside is offered only the remembered
        // item's focusables, so entering the list lands on that item. If the item adds nothing,
        // all children are offered.
        if (this.rememberFocus && !this.hasFocus()) {
            ViewHolder rememberedHolder = findViewHolderForAdapterPosition(this.rememberedPosition);
            if (rememberedHolder != null && rememberedHolder.itemView.isShown()) {
                int sizeBefore = views.size();
                rememberedHolder.itemView.addFocusables(views, direction, focusableMode);
                if (views.size() > sizeBefore) {
                    return;
                }
            }
        }

        super.addFocusables(views, direction, focusableMode);
    }

    @Override
    public final View focusSearch(View focused, int direction) {
        Intrinsics.checkNotNullParameter(focused, "focused");
        View result = super.focusSearch(focused, direction);
        // For a blocked direction, a result inside this list is accepted. A result outside the
        // list, or no result at all, keeps focus on the current view.
        if (!this.blockedDirections.contains(direction)) {
            return result;
        } else if (result != null) {
            ViewParent parent = result.getParent();

            boolean insideList;
            // Walks up the parent chain, and reaching this list means the result is a descendant.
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
        // Positions outside 0..itemCount-1 are ignored, as is every position when there is no
        // adapter.
        if (position >= 0) {
            Adapter adapter = this.getAdapter();
            if (position < (adapter != null ? adapter.getItemCount() : 0)) {
                // The position is stored first so that focus restoration targets this item even
                // while its view isn't bound.
                this.rememberedPosition = position;
                ViewHolder holder = findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    holder.itemView.requestFocus();
                } else {
                    // When no holder is bound yet, the list scrolls to bring the item into the
                    // layout and posts the follow-up to run later on the UI thread instead of now.
                    this.scrollToPosition(position);
                    this.post(new PositionRunnable(this, position));
                }
            }
        }

    }

    /**
     * Changes the target without moving focus. It takes effect the next time focus enters the
     * list.
     */
    public final void setRememberedPosition(int position) {
        this.rememberedPosition = position;
    }
}
