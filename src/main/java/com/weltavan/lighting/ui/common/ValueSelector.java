/*
 * An integer stepper whose displayed text is the only store of the current value. Minus and plus
 * step the value by one and stop at the minimum and maximum. Bounds and the starting value come
 * from styled attributes, with defaults of 1, 100 and 1.
 */
package com.weltavan.lighting.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltavan.lighting.R;

public class ValueSelector extends LinearLayout {

    View root;
    TextView valueText;
    ImageView minusButton;
    ImageView plusButton;

    private int minValue;
    private int maxValue;
    private int defaultValue;

    public ValueSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public int getMinValue() { return minValue; }
    public int getMaxValue() { return maxValue; }
    /**
     * The value is parsed from the displayed text on each call, since no separate field holds it.
     */
    public int getValue() { return Integer.valueOf(valueText.getText().toString()); }

    /**
     * Out-of-range values are clamped. For example, with bounds 1..100, setValue(150) shows 100
     * and setValue(-3) shows 1.
     */
    public void setValue(int value) {
        if (value < minValue) {
            value = minValue;
        } else if (value > maxValue) {
            value = maxValue;
        }
        valueText.setText(String.valueOf(value));
    }

    private void init(Context context, AttributeSet attrs) {
        root = inflate(context, R.layout.layout_value_selector, this);

        valueText = (TextView)root.findViewById(R.id.value);
        minusButton = (ImageView)root.findViewById(R.id.btn_minus);
        plusButton = (ImageView)root.findViewById(R.id.btn_plus);

        minusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                decrement();
            }
        });

        plusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                increment();
            }
        });

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.ValueSelector, 0, 0);

        // Indices into the ValueSelector styleable: 2 is the minimum, 1 the maximum, and 0 the
        // starting value.
        minValue = typedArray.getInteger(2, 1);
        maxValue = typedArray.getInteger(1, 100);
        defaultValue = typedArray.getInteger(0, 1);

        typedArray.recycle();

        // The starting value goes through setValue, so it is clamped; that is why the bounds are
        // read first.
        setValue(defaultValue);
    }

    private void decrement() {
        int currentValue = Integer.valueOf(valueText.getText().toString());
        // At the minimum, minus does nothing; likewise, plus does nothing at the maximum.
        if (currentValue > minValue) {
            valueText.setText(String.valueOf(currentValue - 1));
        }
    }

    private void increment() {
        int currentValue = Integer.valueOf(valueText.getText().toString());
        if (currentValue < maxValue) {
            valueText.setText(String.valueOf(currentValue + 1));
        }
    }
}
