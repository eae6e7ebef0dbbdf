/*
 * Shows ControlTargets as rows with a new badge, name, creation time, a loaded image and, for
 * groups, an entry count. A row tap is reported through ItemListener.onInsert. The list is set by
 * reference with setItems and read again at click time.
 */
package com.weltavan.lighting.ui.common.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.ItemListener;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.task.ImageLoadTask;
import com.weltavan.lighting.util.AppUtils;

import java.util.List;

public class SelectableAdapter
        extends RecyclerView.Adapter<SelectableAdapter.SelectableViewHolder> {

    /**
     * Held by reference; ControllableTypeAdapter's holder passes its own list and mutates it
     * before notifying.
     */
    protected List<ControlTarget> items;

    private Context context;
    protected ItemListener listener;

    public SelectableAdapter(Context context, ItemListener listener) {

        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public SelectableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.adapter_selectable_controllable_item,
                                           parent,
                                           false);
        return new SelectableViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectableViewHolder holder, int position) {

        ControlTarget target = items.get(position);

        // Set both ways so a recycled row drops its old badge.
        holder.newImage.setVisibility(target.isNew() ? View.VISIBLE: View.GONE);

        holder.nameText.setText(target.getName());

        holder.timeText.setText(AppUtils.formatDateTime(target.getCreatedAt()));

        // A new ImageLoadTask is started on every bind, for every type.
        ImageLoadTask task = new ImageLoadTask(context, holder.itemImage, target);
        task.execute();

        // Only groups show a count; other rows have the count text cleared.
        if (target instanceof Group) {
            Group group = (Group) target;
            holder.countText.setText("" + LightingQueries.countGroupEntries(group));
        } else {
            holder.countText.setText("");
        }
    }

    @Override
    public int getItemCount() {

        return items == null ? 0: items.size();
    }

    public void setItems(List<ControlTarget> items) {

        this.items = items;
    }

    class SelectableViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private ImageView newImage;

        private TextView nameText;

        private TextView timeText;

        private ImageView itemImage;

        private TextView countText;

        public SelectableViewHolder(@NonNull View itemView) {

            super(itemView);

            newImage = itemView.findViewById(R.id.img_new);
            nameText = itemView.findViewById(R.id.txt_name);
            timeText = itemView.findViewById(R.id.tv_time);
            itemImage = itemView.findViewById(R.id.img_item);
            countText = itemView.findViewById(R.id.device_count);

            // Only the row view gets this listener, so onClick sees the row's own id.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            // Read from the current list at tap time so the target matches the row's present
            // position.
            ControlTarget target = items.get(position);

            switch (view.getId()) {

                // The listener is called only when the tapped row view has the id R.id.root; with
                // any other id the tap does nothing.
                case R.id.root:
                    if (listener != null) {

                        listener.onInsert(position, target);
                    }
                    break;
            }

        }
    }
}
