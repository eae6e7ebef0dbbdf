/*
 * Shows chosen targets as rows, each a TargetInfo pairing a ControlTarget with its MenuItem info.
 * A row has a new badge, name, creation time, a one-based order number and a loaded image. There
 * is no click handling; ControllableTypeAdapter fills and re-sorts the list it gives this adapter
 * and then notifies it.
 */
package com.weltavan.lighting.ui.common.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.MenuItem;
import com.weltavan.lighting.model.TargetInfo;
import com.weltavan.lighting.task.ImageLoadTask;
import com.weltavan.lighting.util.AppUtils;

import java.util.List;

public class SelectedAdapter
        extends RecyclerView.Adapter<SelectedAdapter.SelectedViewHolder> {

    /**
     * Held by reference; the owner's add and replace calls mutate this list and then notify.
     */
    protected List<TargetInfo> items;

    private Context context;

    public SelectedAdapter(Context context) {

        this.context = context;
    }

    @NonNull
    @Override
    public SelectedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.adapter_selected_controllable_item,
                                           parent,
                                           false);
        return new SelectedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectedViewHolder holder, int position) {

        ControlTarget target = items.get(position)
                                    .getTarget();

        MenuItem info = items.get(position)
                             .getInfo();

        // Visibility is set both ways so recycled rows lose a stale badge.
        holder.newImage.setVisibility(target.isNew() ? View.VISIBLE: View.GONE);

        holder.nameText.setText(target.getName());

        holder.timeText.setText(AppUtils.formatDateTime(target.getCreatedAt()));

        // The stored order is zero-based and shown one-based, so order 2 shows "3".
        holder.indexButton.setText("" + (info.getOrder() + 1));

        // The image loads through a new ImageLoadTask started on each bind.
        ImageLoadTask task = new ImageLoadTask(context, holder.itemImage, target);
        task.execute();
    }

    @Override
    public int getItemCount() {

        return items == null ? 0: items.size();
    }

    public void setItems(List<TargetInfo> items) {

        this.items = items;
    }

    /**
     * Only looks up the row's views; rows get no listeners.
     */
    class SelectedViewHolder
            extends RecyclerView.ViewHolder {


        private ImageView newImage;

        private TextView nameText;

        private TextView timeText;

        private ImageView itemImage;

        private Button indexButton;

        public SelectedViewHolder(@NonNull View itemView) {


            super(itemView);

            newImage = itemView.findViewById(R.id.img_new);
            nameText = itemView.findViewById(R.id.txt_name);
            timeText = itemView.findViewById(R.id.tv_time);
            itemImage = itemView.findViewById(R.id.img_item);
            indexButton = itemView.findViewById(R.id.btn_index);

        }

    }

}
