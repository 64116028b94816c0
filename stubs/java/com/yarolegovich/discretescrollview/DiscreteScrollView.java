// Stand-in for the discrete-scrollview library (com.yarolegovich.discretescrollview): a RecyclerView
// carousel that centres one item at a time, reports the centred item and transforms items by their
// distance from the centre.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.util.ArrayList;
import java.util.List;

public class DiscreteScrollView extends RecyclerView {

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(@Nullable T viewHolder, int adapterPosition);
    }

    private LinearLayoutManager layoutManager;
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private final List<OnItemChangedListener<ViewHolder>> itemChangedListeners = new ArrayList<>();
    private DiscreteScrollItemTransformer itemTransformer;
    private boolean slideOnFling;
    private int transitionTimeMillis = 150;
    private int reportedPosition = NO_POSITION;
    private int pendingCentrePosition = NO_POSITION;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteScrollView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        // This stub does not override setLayoutManager, so a caller can replace this
        // LinearLayoutManager; the library's view throws when given any layout manager but its
        // own.
        super.setLayoutManager(layoutManager);
        setClipToPadding(false);
        snapHelper.attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                applyItemTransformer();
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The snap helper may have started its settling scroll from this same IDLE event.
                if (newState == SCROLL_STATE_IDLE && getScrollState() == SCROLL_STATE_IDLE) {
                    notifyCurrentItem(true);
                }
            }
        });
    }

    public void setOrientation(DSVOrientation orientation) {
        layoutManager.setOrientation(orientation == DSVOrientation.VERTICAL
                ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL);
    }

    public void setSlideOnFling(boolean result) {
        this.slideOnFling = result;
    }

    public void setItemTransitionTimeMillis(int millis) {
        this.transitionTimeMillis = millis;
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        this.itemTransformer = transformer;
        applyItemTransformer();
    }

    @SuppressWarnings("unchecked")
    public void addOnItemChangedListener(@NonNull OnItemChangedListener<?> onItemChangedListener) {
        itemChangedListeners.add((OnItemChangedListener<ViewHolder>) onItemChangedListener);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        reportedPosition = NO_POSITION;
        super.setAdapter(adapter);
    }

    @Override
    public void scrollToPosition(int position) {
        pendingCentrePosition = position;
        super.scrollToPosition(position);
    }

    /** Scrolls so that the item at position ends up centred, taking the item transition time per item. */
    @Override
    public void smoothScrollToPosition(int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }

            @Override
            protected int calculateTimeForScrolling(int dx) {
                int size = itemSize();
                if (size <= 0) {
                    return super.calculateTimeForScrolling(dx);
                }
                return (int) Math.ceil(Math.abs(dx) * (double) transitionTimeMillis / size);
            }
        };
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
    }

    /** Without slide-on-fling a fling moves exactly one item in its direction. */
    @Override
    public boolean fling(int velocityX, int velocityY) {
        if (slideOnFling) {
            return super.fling(velocityX, velocityY);
        }
        int velocity = isHorizontal() ? velocityX : velocityY;
        View centre = snapHelper.findSnapView(layoutManager);
        if (centre == null || getAdapter() == null || Math.abs(velocity) < getMinFlingVelocity()) {
            return false;
        }
        int target = getChildAdapterPosition(centre) + (velocity > 0 ? 1 : -1);
        if (target < 0 || target >= getAdapter().getItemCount()) {
            return false;
        }
        smoothScrollToPosition(target);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        for (int pass = 0; pass < 3 && updateCentringPadding(); pass++) {
            super.onLayout(changed, l, t, r, b); // lay the items out again within the new padding
        }
        if (pendingCentrePosition != NO_POSITION) {
            View target = layoutManager.findViewByPosition(pendingCentrePosition);
            if (target != null) {
                int[] distance = snapHelper.calculateDistanceToFinalSnap(layoutManager, target);
                if (distance != null && (distance[0] != 0 || distance[1] != 0)) {
                    scrollBy(distance[0], distance[1]);
                }
            }
            if (target != null || getAdapter() == null || pendingCentrePosition >= getAdapter().getItemCount()) {
                pendingCentrePosition = NO_POSITION;
            }
        }
        applyItemTransformer();
        if (getScrollState() == SCROLL_STATE_IDLE) {
            notifyCurrentItem(false);
        }
    }

    /** Pads both ends by half the free space so that the first and last items can be centred too. */
    private boolean updateCentringPadding() {
        View child = getChildAt(0);
        if (child == null) {
            return false;
        }
        if (isHorizontal()) {
            int pad = Math.max(0, (getWidth() - child.getWidth()) / 2);
            if (getPaddingLeft() == pad && getPaddingRight() == pad) {
                return false;
            }
            setPadding(pad, getPaddingTop(), pad, getPaddingBottom());
        } else {
            int pad = Math.max(0, (getHeight() - child.getHeight()) / 2);
            if (getPaddingTop() == pad && getPaddingBottom() == pad) {
                return false;
            }
            setPadding(getPaddingLeft(), pad, getPaddingRight(), pad);
        }
        return true;
    }

    private boolean isHorizontal() {
        return layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL;
    }

    private int itemSize() {
        View child = getChildAt(0);
        return child == null ? 0 : (isHorizontal() ? child.getWidth() : child.getHeight());
    }

    private void applyItemTransformer() {
        if (itemTransformer == null) {
            return;
        }
        float centre = isHorizontal()
                ? getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f
                : getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childCentre = isHorizontal()
                    ? (child.getLeft() + child.getRight()) / 2f
                    : (child.getTop() + child.getBottom()) / 2f;
            int size = isHorizontal() ? child.getWidth() : child.getHeight();
            float position = size == 0 ? 0f : (childCentre - centre) / size;
            itemTransformer.transformItem(child, Math.max(-1f, Math.min(1f, position)));
        }
    }

    /** Tells the listeners which item is centred; unless forced, only when it differs from the last report. */
    private void notifyCurrentItem(boolean force) {
        View centre = snapHelper.findSnapView(layoutManager);
        if (centre == null) {
            return;
        }
        int position = getChildAdapterPosition(centre);
        if (position == NO_POSITION || (!force && position == reportedPosition)) {
            return;
        }
        reportedPosition = position;
        ViewHolder holder = getChildViewHolder(centre);
        for (OnItemChangedListener<ViewHolder> listener : new ArrayList<>(itemChangedListeners)) {
            listener.onCurrentItemChanged(holder, position);
        }
    }
}
