/*
 * Renders a list of DeviceItem entries as step rows in a RecyclerView, each with a colour dot and
 * a status line. The caller hands over the list through setItems and must refresh the view itself;
 * until a list is set the adapter reports zero rows. onBindViewHolder picks the background and
 * which item field to show by checking active, then flagged, then hidden.
 */
package com.weltavan.lighting.ui.common.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.model.DeviceItem;
import com.weltavan.lighting.libs.customview.colorpicker.ColorPanelView;

import java.util.List;

public class StepAdapter extends RecyclerView.Adapter<StepAdapter.StepViewHolder> {
    private Context context;
    private List<DeviceItem> items;

    public StepAdapter(Context context) {
        this.context = context;
    }

    @Override
    public StepViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_step_item, parent, false);
        return new StepViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final StepViewHolder holder, final int position) {
        DeviceItem item = items.get(position);
        // The dot colour depends only on the flagged flag and is chosen apart from the background
        // below, so an active flagged item gets a green dot with the processing background.
        if (item.isFlagged())
            holder.colorPanel.setColor(context.getResources().getColor(R.color.green));
        else
            holder.colorPanel.setColor(context.getResources().getColor(R.color.color_line));
        // Active wins over every other flag: an item that is active, flagged and hidden still
        // shows the processing background and its address.
        if (item.isActive()) {
            holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.background_step_processing));
            holder.statusText.setText(item.getAddress());
        } else if (item.isFlagged()) {
            holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.background_step_ready));
            holder.statusText.setText(item.getDeviceId());
        } else {
            // Hidden is only checked when the item is neither active nor flagged; it selects the
            // failed background and the description text.
            if (item.isHidden()) {
                holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.background_step_failed));
                holder.statusText.setText(item.getDescription());
            } else {
                holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.background_step_inactive));
                holder.statusText.setText(item.getName());
            }
        }
    }

    @Override
    public int getItemCount() {
        // With no list set yet, the adapter shows an empty list instead of failing.
        if (items == null)
            return 0;
        return items.size();
    }

    /**
     * Stores the reference as given and does not notify, so changes appear only after the caller
     * calls a notify method.
     */
    public void setItems(List<DeviceItem> items) {
        this.items = items;
    }

    class StepViewHolder extends RecyclerView.ViewHolder {
        private ColorPanelView colorPanel;
        private TextView statusText;

        public StepViewHolder(View itemView) {
            super(itemView);
            colorPanel = (ColorPanelView) itemView.findViewById(R.id.color_status);
            statusText = (TextView) itemView.findViewById(R.id.txt_status);
        }
    }
}
