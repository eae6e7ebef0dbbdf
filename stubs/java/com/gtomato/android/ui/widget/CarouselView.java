// Stand-in for gtomato CarouselView (not served by Maven Central): only what this app calls.
package com.gtomato.android.ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal RecyclerView. The selected item is the first completely visible one once a scroll
 * settles, or the position given to scrollToPosition; a change is reported to the
 * OnItemSelectedListener (deselected old, then selected new). A ViewTransformer, if set, is
 * applied to every child after each layout and scroll.
 */
public class CarouselView extends RecyclerView {

    /** Told when the selected item changes. Without an infinite mode both positions are equal. */
    public interface OnItemSelectedListener {
        void onItemSelected(CarouselView carouselView, int position, int adapterPosition, RecyclerView.Adapter adapter);

        void onItemDeselected(CarouselView carouselView, int position, int adapterPosition, RecyclerView.Adapter adapter);
    }

    /** Changes a child's look by its offset from the centre, in item widths (0 = centred). */
    public interface ViewTransformer {
        void transform(View view, float position);
    }

    private OnItemSelectedListener onItemSelectedListener;
    private ViewTransformer transformer;
    private int selectedPosition = NO_POSITION;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public void setTransformer(ViewTransformer transformer) {
        this.transformer = transformer;
        applyTransformer();
    }

    /** Puts {@code position} at the start (so it is the first completely visible) and selects it. */
    @Override
    public void scrollToPosition(int position) {
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            super.scrollToPosition(position);
        }
        select(position);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();
            int position = lm.findFirstCompletelyVisibleItemPosition();
            select(position != NO_POSITION ? position : lm.findFirstVisibleItemPosition());
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        applyTransformer();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyTransformer();
    }

    private void select(int position) {
        if (position == NO_POSITION || position == selectedPosition) {
            return;
        }
        int old = selectedPosition;
        selectedPosition = position;
        if (onItemSelectedListener != null) {
            if (old != NO_POSITION) {
                onItemSelectedListener.onItemDeselected(this, old, old, getAdapter());
            }
            onItemSelectedListener.onItemSelected(this, position, position, getAdapter());
        }
    }

    private void applyTransformer() {
        if (transformer == null) {
            return;
        }
        float center = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = Math.max(1, child.getWidth());
            transformer.transform(child, (child.getLeft() + width / 2f - center) / width);
        }
    }
}
