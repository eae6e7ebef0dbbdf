// Stand-in for Android-Toggle-Switch's ToggleSwitch (not served by Maven Central): only what this app calls.
package com.llollox.androidtoggleswitch.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of toggle buttons, one per entry, of which at most one is checked. A click on an
 * unchecked button checks it and reports its position; setCheckedPosition reports nothing.
 */
public class ToggleSwitch extends LinearLayout {

    public interface OnChangeListener {
        void onToggleSwitchChanged(int position);
    }

    private final List<ToggleButton> buttons = new ArrayList<>();
    private int checkedPosition = -1;
    private OnChangeListener onChangeListener;

    public ToggleSwitch(Context context) {
        this(context, null);
    }

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Replaces the buttons with one per entry, none checked. */
    public void setEntries(List<String> entries) {
        removeAllViews();
        buttons.clear();
        checkedPosition = -1;
        for (int i = 0; i < entries.size(); i++) {
            final int position = i;
            ToggleButton button = new ToggleButton(getContext());
            button.setTextOn(entries.get(i));
            button.setTextOff(entries.get(i));
            button.setChecked(false);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(position);
                }
            });
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            buttons.add(button);
        }
    }

    public void setCheckedPosition(int position) {
        checkedPosition = position;
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setChecked(i == position);
        }
    }

    public void setOnChangeListener(OnChangeListener listener) {
        onChangeListener = listener;
    }

    private void onButtonClicked(int position) {
        boolean changed = position != checkedPosition;
        // The click has already toggled the button itself; restore the one-checked state.
        setCheckedPosition(position);
        if (changed && onChangeListener != null) {
            onChangeListener.onToggleSwitchChanged(position);
        }
    }
}
