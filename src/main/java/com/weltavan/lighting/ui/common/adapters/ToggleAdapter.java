/*
 * Shows ToggleItem entries as a row of segmented buttons with one selected item, and reports user
 * picks to a ToggleListener. selectedPosition is shared by selectItem, binding and the click
 * handler: binding learns it again from whichever item is marked selected, and selectItem moves
 * the mark and redraws every row. A click selects the tapped row and calls the listener with the
 * row's position and value only when the selection actually moved.
 */
package com.weltavan.lighting.ui.common.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltavan.lighting.R;
import com.weltavan.lighting.model.ToggleItem;
import com.weltavan.lighting.libs.ripple.RippleButton;

import java.util.List;

public class ToggleAdapter extends RecyclerView.Adapter<ToggleAdapter.ToggleViewHolder> {
    private Context context;
    private List<ToggleItem> items;
    /**
     * Stays at 0 until a row is bound or selected, so selectItem and getSelectedValue need the
     * list to hold at least one item.
     */
    private int selectedPosition;
    private ToggleListener listener;

    public interface ToggleListener {
        void onSelected(int position, int value);
    }

    public ToggleAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<ToggleItem> items) {
        this.items = items;
    }

    /**
     * Clears the mark on the old item, sets it on the new one and redraws all rows; picking the
     * position that is already selected does nothing and skips the redraw.
     */
    public void selectItem(int position) {
        if (position != selectedPosition) {
            items.get(selectedPosition).setSelected(false);
            items.get(position).setSelected(true);
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    public void setListener(ToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public ToggleViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_toggle_item, parent, false);
        return new ToggleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ToggleViewHolder holder, final int position) {
        ToggleItem item = items.get(position);
        holder.button.setText(item.getLabel());
        // The position picks the selector shape: the first row gets the left-end style, the last
        // row the right-end style and any row between gets the middle style; in a one-item list
        // position 0 matches first.
        if (position == 0)
            holder.button.setBackground(context.getResources().getDrawable(R.drawable.background_tab_pin1_selector));
        else if (position == items.size() - 1)
            holder.button.setBackground(context.getResources().getDrawable(R.drawable.background_tab_pin3_selector));
        else
            holder.button.setBackground(context.getResources().getDrawable(R.drawable.background_tab_pin2_selector));
        holder.button.setSelected(item.isSelected());
        // Binding keeps selectedPosition in step with the data, so a list handed over with item 2
        // preselected sets selectedPosition to 2 once that row is bound.
        if (item.isSelected())
            selectedPosition = position;
    }

    @Override
    public int getItemCount() {
        if (items == null)
            return 0;
        return items.size();
    }

    public int getSelectedValue() {
        return items.get(selectedPosition).getValue();
    }

    class ToggleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RippleButton button;

        public ToggleViewHolder(View itemView) {
            super(itemView);
            button = (RippleButton) itemView.findViewById(R.id.btn_item);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final int newPosition = getAdapterPosition();
            // A row that is being removed or is not yet laid out has no adapter position, so the
            // tap is ignored.
            if (newPosition == RecyclerView.NO_POSITION) {
                return;
            }
            // This must be computed before selectItem, which updates selectedPosition; compared
            // afterwards it would always be false and the listener would never fire.
            final boolean changed = newPosition != selectedPosition;
            selectItem(newPosition);
            if (changed && listener != null) {
                listener.onSelected(newPosition, getSelectedValue());
            }
        }
    }
}
