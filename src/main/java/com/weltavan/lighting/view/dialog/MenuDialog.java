package com.weltavan.lighting.view.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A small menu shown beside an anchor view in a PopupWindow. The content fades in on show and out
 * on dismiss; a touch outside calls the cancel callback (or dismisses when none is set).
 */
public class MenuDialog {

    public interface OnCancelListener {
        void onCancel();
    }

    private final Context context;
    private View contentView;
    private View anchor;
    private PopupWindow popupWindow;
    private OnCancelListener onCancel;
    private int columns;
    private boolean cancelable;
    private boolean focusable;
    private int enterDuration;
    private float enterFrom = 1f, enterTo = 1f;
    private int exitDuration;
    private float exitFrom = 1f, exitTo = 1f;

    public MenuDialog(Context context) {
        this.context = context;
    }

    /**
     * Inflates the menu layout; its views can be looked up through getContentView.
     */
    public void setLayout(int layoutId) {
        contentView = LayoutInflater.from(context).inflate(layoutId, null);
        applyColumns();
    }

    /**
     * More than one column lays a LinearLayout menu out in a row, one column in a list; unset,
     * the layout's own orientation is kept.
     */
    public void setColumns(int columns) {
        this.columns = columns;
        applyColumns();
    }

    /**
     * Fades the content from one alpha to another over the given milliseconds when shown.
     */
    public void setEnterAnimation(int duration, float fromAlpha, float toAlpha) {
        enterDuration = duration;
        enterFrom = fromAlpha;
        enterTo = toAlpha;
    }

    /**
     * Fades the content from one alpha to another over the given milliseconds before it closes.
     */
    public void setExitAnimation(int duration, float fromAlpha, float toAlpha) {
        exitDuration = duration;
        exitFrom = fromAlpha;
        exitTo = toAlpha;
    }

    public void setAnchor(View anchor) {
        this.anchor = anchor;
    }

    /**
     * Whether a touch outside the menu cancels it.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public void setOnCancel(OnCancelListener onCancel) {
        this.onCancel = onCancel;
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Shows the menu to the left of the anchor, centred on it vertically.
     */
    public void show() {
        // A menu still showing, or still fading out, is not shown again.
        if (contentView == null || anchor == null || contentView.getParent() != null) {
            return;
        }
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
        // A background is needed for outside touches to reach the window.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(cancelable);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE
                        || (event.getAction() == MotionEvent.ACTION_DOWN && isOutside(event))) {
                    if (cancelable) {
                        cancel();
                    }
                    return true;
                }
                return false;
            }
        });

        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();
        popupWindow.showAsDropDown(anchor, -width, -(anchor.getHeight() + height) / 2);

        contentView.animate().cancel();
        contentView.setAlpha(enterFrom);
        contentView.animate().alpha(enterTo).setDuration(enterDuration).setListener(null);
    }

    /**
     * Fades the content out, then closes the window.
     */
    public void dismiss() {
        final PopupWindow window = popupWindow;
        if (window == null || !window.isShowing()) {
            return;
        }
        popupWindow = null;
        contentView.animate().cancel();
        contentView.setAlpha(exitFrom);
        contentView.animate().alpha(exitTo).setDuration(exitDuration).withEndAction(new Runnable() {
            @Override
            public void run() {
                window.dismiss();
            }
        });
    }

    private void cancel() {
        if (onCancel != null) {
            onCancel.onCancel();
        } else {
            dismiss();
        }
    }

    private boolean isOutside(MotionEvent event) {
        return event.getX() < 0 || event.getY() < 0
                || event.getX() >= contentView.getWidth() || event.getY() >= contentView.getHeight();
    }

    private void applyColumns() {
        if (columns > 0 && contentView instanceof LinearLayout) {
            ((LinearLayout) contentView).setOrientation(columns > 1 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }
    }
}
