/*
 * Draws a row of equal-width tabs and tracks one selected index. setModels replaces the tab list.
 * onTouchEvent maps a tap's x to a tab and notifies the listener around the change, while
 * onPageScrolled lets a pager move the selection silently. Both paths end in invalidate. onDraw
 * recomputes icon size, spacing and positions from the current size on every pass.
 */
package com.weltavan.lighting.libs.bottombar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom tab bar: one tab per model, each an icon over its title. The selected tab is drawn in
 * its model's colour, the others in gray. A tap selects a tab and reports it to the listener;
 * onPageScrolled moves the selection without reporting.
 */
public class NavigationTabBar extends View {

    /**
     * Opaque gray used for every tab except the selected one.
     */
    private static final int INACTIVE_COLOR = 0xFF9E9E9E;

    /**
     * One tab: its icon, its colour when selected and its title.
     */
    public static class Model {
        private final Drawable icon;
        private final int color;
        private final String title;

        Model(Builder builder) {
            // Mutated so tinting this tab leaves other users of the drawable alone.
            icon = builder.icon != null ? builder.icon.mutate() : null;
            color = builder.color;
            title = builder.title;
        }

        public static class Builder {
            private final Drawable icon;
            private final int color;
            private String title;

            public Builder(Drawable icon, int color) {
                this.icon = icon;
                this.color = color;
            }

            public Builder title(String title) {
                this.title = title;
                return this;
            }

            public Model build() {
                return new Model(this);
            }
        }
    }

    /**
     * onStartTabSelected runs while index still holds the old selection. onEndTabSelected runs
     * after the new index is set and a redraw is requested.
     */
    public interface OnTabBarSelectedIndexListener {
        void onStartTabSelected(Model model, int index);

        void onEndTabSelected(Model model, int index);
    }

    private final List<Model> models = new ArrayList<>();
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private OnTabBarSelectedIndexListener listener;
    /**
     * -1 means no tab is selected, so every tab draws gray until a tap or onPageScrolled picks
     * one.
     */
    private int index = -1;

    public NavigationTabBar(Context context) {
        this(context, null);
    }

    public NavigationTabBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationTabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        titlePaint.setTextAlign(Paint.Align.CENTER);
        // 12sp turned into pixels with scaledDensity, so titles follow the user's font size
        // setting.
        titlePaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        // White is only a fallback when the layout gave no background.
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
    }

    public void setModels(List<Model> models) {
        this.models.clear();
        this.models.addAll(models);
        // The selection survives if it is still in range. Example: index 3 with a new list of 3
        // tabs resets to -1.
        if (index >= this.models.size()) {
            index = -1;
        }
        invalidate();
    }

    public void setOnTabBarSelectedIndexListener(OnTabBarSelectedIndexListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the selection to the page shown, as a ViewPager would while it scrolls: past the
     * middle of the scroll the next page is selected. The listener is not called.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Example: position 1 with offset 0.6 selects tab 2; with offset 0.4 it stays on tab 1.
        int target = positionOffset > 0.5F ? position + 1 : position;
        // Out-of-range pages and the current tab are ignored, so no needless redraw happens.
        if (target >= 0 && target < models.size() && target != index) {
            index = target;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here leaves the touch unconsumed, so the rest of the gesture goes
        // elsewhere.
        if (models.isEmpty() || !isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Consuming the down event is what makes the later up event arrive here.
                return true;
            case MotionEvent.ACTION_UP:
                // Example: width 300 with 3 tabs gives 100px per tab, so x = 250 maps to tab 2. x
                // = 300 maps to 3, which the range check below rejects.
                int tab = (int) (event.getX() / (getWidth() / (float) models.size()));
                // Tapping the already selected tab reports nothing.
                if (tab >= 0 && tab < models.size() && tab != index) {
                    Model model = models.get(tab);
                    if (listener != null) {
                        listener.onStartTabSelected(model, tab);
                    }
                    index = tab;
                    invalidate();
                    if (listener != null) {
                        listener.onEndTabSelected(model, tab);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (models.isEmpty()) {
            return;
        }
        float tabWidth = getWidth() / (float) models.size();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The icon is 24dp, but never taller than half the content height.
        int iconSize = (int) Math.min(24 * density, height / 2f);
        float gap = 2 * density;
        Paint.FontMetrics metrics = titlePaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        // Icon and title are centred together in the bar.
        float top = getPaddingTop() + (height - iconSize - gap - textHeight) / 2f;

        for (int i = 0; i < models.size(); i++) {
            Model model = models.get(i);
            // The filter is set on every draw because the mutated icon keeps the last filter it
            // was given.
            int color = i == index ? model.color : INACTIVE_COLOR;
            float centerX = tabWidth * i + tabWidth / 2f;
            if (model.icon != null) {
                int left = (int) (centerX - iconSize / 2f);
                model.icon.setBounds(left, (int) top, left + iconSize, (int) top + iconSize);
                model.icon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                model.icon.draw(canvas);
            }
            if (model.title != null) {
                titlePaint.setColor(color);
                // Ascent is negative, so subtracting it puts the baseline where the text's top
                // sits just below the icon and the gap.
                canvas.drawText(model.title, centerX, top + iconSize + gap - metrics.ascent, titlePaint);
            }
        }
    }
}
