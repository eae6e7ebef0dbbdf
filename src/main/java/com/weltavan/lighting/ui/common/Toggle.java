/*
 * A RecyclerView that lays out selectable labels from styled attributes in a single row, one grid
 * column per item. Labels come from a string array, and values come from an int array or default
 * to each item's index. The item at the configured index is marked selected. After that, selection
 * and its listener are handled by ToggleAdapter.
 */
package com.weltavan.lighting.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.weltavan.lighting.R;
import com.weltavan.lighting.model.ToggleItem;
import com.weltavan.lighting.ui.common.adapters.ToggleAdapter;

import java.util.ArrayList;
import java.util.List;

public class Toggle extends RecyclerView {

    private ToggleAdapter adapter;
    private List<ToggleItem> items;

    public Toggle(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.Toggle, 0, 0);

        // Attributes are read by index into the Toggle styleable: 0 is the labels array, 2 the
        // values array, and 1 the selected index.
        int itemLabelId = typedArray.getResourceId(0, 0);
        int itemValueId = typedArray.getResourceId(2, 0);
        int selected = typedArray.getInteger(1, 0);
        typedArray.recycle();
        // The labels attribute must be set, because a resource id of 0 cannot be looked up.
        String[] labels = context.getResources().getStringArray(itemLabelId);
        int[] values;
        if (itemValueId == 0) {
            // Without explicit values each item takes its index as value
            values = new int[labels.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = i;
            }
        } else {
            // The values array needs at least as many entries as labels. For example, with three
            // labels and values {10, 20, 30}, item 1 gets 20.
            values = context.getResources().getIntArray(itemValueId);
        }

        items = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            ToggleItem toggleItem = new ToggleItem();
            toggleItem.setLabel(labels[i]);
            toggleItem.setValue(values[i]);

            // A selected index outside the label range leaves no item selected.
            if (i == selected) {
                toggleItem.setSelected(true);
            } else {
                toggleItem.setSelected(false);
            }

            items.add(toggleItem);
        }

        // The span count equals the item count, so all items share one row in equal columns.
        GridLayoutManager layoutManager = new GridLayoutManager(context, items.size());
        setLayoutManager(layoutManager);
        adapter = new ToggleAdapter(context);
        adapter.setItems(items);
        setAdapter(adapter);
    }

    public int getSelectedValue() {
        return adapter.getSelectedValue();
    }

    public void setSelectedPosition(int position) {
        adapter.selectItem(position);
    }

    public void setToggleChangeListener(ToggleAdapter.ToggleListener listener) {
        adapter.setListener(listener);
    }
}
