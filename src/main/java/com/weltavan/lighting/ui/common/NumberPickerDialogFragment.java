/*
 * Shows a NumberPicker bounded by a minimum and maximum from the arguments, starting at a given
 * value, with optional display labels. onValueChange keeps the latest pick in a field. On OK, that
 * value is returned under "number" to an ISupportFragment target. Cancel dismisses without a
 * result.
 */
package com.weltavan.lighting.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.weltavan.lighting.R;
import com.weltavan.lighting.libs.ripple.RippleView;

import me.yokeyword.fragmentation.ISupportFragment;

public class NumberPickerDialogFragment extends DialogFragment implements View.OnClickListener,
        NumberPicker.OnValueChangeListener {

    private NumberPicker numberPicker;

    private RippleView okButton, cancelButton;

    private int value, minValue, maxValue;
    private String[] displayValues;

    /**
     * displayValues may be null; when given, it needs one label per value from min to max, so
     * label i stands for min + i. For example, min 1 and max 3 take three labels.
     */
    public static NumberPickerDialogFragment newInstance(int value, int minValue, int maxValue, String[] displayValues) {
        NumberPickerDialogFragment numberPickerDialogFragment = new NumberPickerDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("number", value);
        bundle.putInt("min", minValue);
        bundle.putInt("max", maxValue);
        bundle.putStringArray("displayValues", displayValues);

        numberPickerDialogFragment.setArguments(bundle);
        return numberPickerDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        value = getArguments().getInt("number");
        minValue = getArguments().getInt("min");
        maxValue = getArguments().getInt("max");
        displayValues = getArguments().getStringArray("displayValues");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_number, container, false);
        numberPicker = v.findViewById(R.id.number_picker);
        // The value is set after both bounds so it is applied against the final range.
        numberPicker.setMinValue(minValue);
        numberPicker.setMaxValue(maxValue);
        numberPicker.setValue(value);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // value changes by scrolling rather than typing.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        if (displayValues != null) {
            numberPicker.setDisplayedValues(displayValues);
        }

        okButton = v.findViewById(R.id.btn_ok);
        cancelButton = v.findViewById(R.id.btn_cancel);

        numberPicker.setOnValueChangedListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
        // If the user never scrolls, value stays at the initial argument, and OK reports that.
        value = newValue;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            Fragment targetFragment = getTargetFragment();
            if (targetFragment != null) {
                if (targetFragment instanceof ISupportFragment) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("number", value);
                    ((ISupportFragment) targetFragment).onFragmentResult(getTargetRequestCode(),
                            Activity.RESULT_OK, bundle);
                }
            }
        }

        dismiss();
    }
}
