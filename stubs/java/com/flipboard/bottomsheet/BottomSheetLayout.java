// Stand-in for Flipboard BottomSheet's BottomSheetLayout (not served by Maven Central): only what this app calls.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A FrameLayout whose children are the normal content; showWithSheetView puts a dimming shade
 * and then the sheet view, aligned to the bottom, over that content. Tapping the shade calls
 * dismissSheet(), which removes both and notifies the OnSheetDismissedListeners.
 */
public class BottomSheetLayout extends FrameLayout {

    private final List<OnSheetDismissedListener> dismissedListeners = new CopyOnWriteArrayList<>();
    private View sheetView;
    private View shade;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows {@code sheet} fully expanded at the bottom; a sheet already showing is dismissed first. */
    public void showWithSheetView(View sheet) {
        if (sheetView != null) {
            removeSheet();
        }
        shade = new View(getContext());
        shade.setBackgroundColor(0x66000000);
        shade.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
        addView(shade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ViewGroup.LayoutParams given = sheet.getLayoutParams();
        LayoutParams params = new LayoutParams(
                given != null ? given.width : LayoutParams.MATCH_PARENT,
                given != null ? given.height : LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        sheetView = sheet;
        sheet.setTranslationY(0);
        addView(sheet, params);
    }

    /** Removes the sheet and tells the listeners; does nothing when no sheet is showing. */
    public void dismissSheet() {
        if (sheetView != null) {
            removeSheet();
        }
    }

    /** Shows the whole sheet (it is always shown whole here; this keeps it in place). */
    public void expandSheet() {
        if (sheetView != null) {
            sheetView.setTranslationY(0);
        }
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    private void removeSheet() {
        removeView(sheetView);
        removeView(shade);
        sheetView = null;
        shade = null;
        for (OnSheetDismissedListener listener : dismissedListeners) {
            listener.onDismissed(this);
        }
    }
}
