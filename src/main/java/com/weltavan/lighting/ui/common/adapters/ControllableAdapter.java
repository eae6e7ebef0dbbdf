/*
 * Shows a list of ControlTargets as rows with a new badge, name, creation time, an image, an entry
 * count for groups and three buttons, and forwards taps to an ItemListener. The owner sets the
 * list with setItems and may set a target id with setSelectedId. Each bind then fills a row from
 * that list. A row whose target id matches is scrolled to through the RecyclerView captured in
 * onAttachedToRecyclerView. Taps are told apart by view id and, for the image and the row itself,
 * by the target's product type.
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
import com.weltavan.lighting.callback.ItemListener;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.task.ImageLoadTask;
import com.weltavan.lighting.util.AppUtils;

import java.util.List;

public class ControllableAdapter
        extends RecyclerView.Adapter<ControllableAdapter.ControllableViewHolder> {

    private Context context;
    protected ItemListener listener;
    /**
     * Captured on attach so that binds can scroll the list to the selected row.
     */
    private RecyclerView recyclerView;
    /**
     * Held by reference, as given to setItems; an owner such as ControllableTypeAdapter's holder
     * mutates this same list and then notifies the adapter.
     */
    protected List<ControlTarget> items;
    /**
     * Target id to scroll to; every bind compares it with ControlTarget.getId() for as long as it
     * stays set.
     */
    private String selectedId;

    public ControllableAdapter(Context context, ItemListener listener) {

        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {

        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
    }

    @NonNull
    @Override
    public ControllableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.adapter_controllable_item,
                                     parent,
                                     false);
        return new ControllableViewHolder(view);
    }

    /**
     * Binds one row; a row is only ever fully reset for the parts set on every path, so the count
     * text is cleared for non-group targets.
     */
    @Override
    public void onBindViewHolder(@NonNull ControllableViewHolder holder, int position) {

        ControlTarget target = items.get(position);

        // Visibility is set both ways so a recycled row doesn't keep the badge of its previous
        // target.
        holder.newImage.setVisibility(target.isNew() ? View.VISIBLE: View.GONE);

        holder.nameText.setText(target.getName());

        holder.timeText.setText(AppUtils.formatDateTime(target.getCreatedAt()));

        // Motion sensors use local drawables picked by isNew: curtain_config when new,
        // curtain_stop otherwise. Every other type has its image loaded by a new ImageLoadTask
        // started on each bind.
        if (Product.isMotionSensor(target.getType())) {

            holder.itemImage.setImageDrawable(target.isNew() ?
                                                      context.getResources()
                                                             .getDrawable(R.drawable.curtain_config) :
                                                      context.getResources()
                                                             .getDrawable(R.drawable.curtain_stop));
        }
        else {
            ImageLoadTask task = new ImageLoadTask(context, holder.itemImage, target);
            task.execute();
        }

        // Only groups show a count; other targets clear it so a recycled row shows no stale count.
        if (target instanceof Group) {
            Group group = (Group) target;
            // The entry count comes from a LightingQueries call made on each bind of a group row.
            holder.countText.setText("" + LightingQueries.countGroupEntries(group));
        }
        else {
            holder.countText.setText("");
        }

        // The product category for the target's type supplies the on/off button labels; with no
        // category the default on and off strings are used, so recycled rows never keep old
        // labels.
        Product product = LightingQueries.getCategory(target.getType());

        // The product names are only used when product is non-null.
        if (product != null) {
            holder.onButton.setText(product.getOnName());
            holder.offButton.setText(product.getOffName());
        }
        else {
            holder.onButton.setText(R.string.on);
            holder.offButton.setText(R.string.off);

        }

        // Each bind of the matching row scrolls to it again while selectedId stays set. For
        // example, selectedId "a" and a target with id "a" at position 3 scrolls the list to 3.
        if (selectedId != null && target.getId()
                                        .equals(selectedId)) {
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public int getItemCount() {

        return items == null ? 0: items.size();
    }

    public void setItems(List<ControlTarget> items) {

        this.items = items;
    }

    public void setSelectedId(String selectedId) {

        this.selectedId = selectedId;
    }

    /**
     * Holds one row's views and routes all five click sources to a single onClick.
     */
    class ControllableViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private ImageView newImage;

        private TextView nameText;

        private TextView timeText;

        private ImageView itemImage;

        private TextView countText;

        private Button advanceButton;
        private Button onButton;
        private Button offButton;

        public ControllableViewHolder(@NonNull View itemView) {

            super(itemView);

            newImage = itemView.findViewById(R.id.img_new);
            nameText = itemView.findViewById(R.id.txt_name);
            timeText = itemView.findViewById(R.id.tv_time);
            itemImage = itemView.findViewById(R.id.img_item);
            countText = itemView.findViewById(R.id.device_count);
            advanceButton = itemView.findViewById(R.id.btn_advance);
            onButton = itemView.findViewById(R.id.btn_on);
            offButton = itemView.findViewById(R.id.btn_off);

            // The row, the image and all three buttons share this holder as their listener, so
            // onClick tells them apart by view id.
            onButton.setOnClickListener(this);
            offButton.setOnClickListener(this);
            advanceButton.setOnClickListener(this);
            itemImage.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            int position = getAdapterPosition();

            // A click while the row has no adapter position is ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The target is looked up in the adapter's current list at click time rather than
            // captured at bind time, so it matches the row's present position.
            ControlTarget target = items.get(position);

            // Each button maps to one listener method: advance to onChange, on to onAdd and off to
            // onOpen. A null listener turns every click into a no-op.
            switch (view.getId()) {

                case R.id.btn_advance:
                    if (listener != null) {

                        listener.onChange(position, target);
                    }
                    break;

                case R.id.btn_on:
                    if (listener != null) {

                        listener.onAdd(position, target);
                    }
                    break;

                case R.id.btn_off:
                    if (listener != null) {

                        listener.onOpen(position, target);
                    }
                    break;

                case R.id.img_item:
                    if (listener != null) {

                        // Type checks run in this order and the first match wins; a type matching
                        // none of them makes the image tap do nothing.
                        if (Product.isRgb(target.getType())) {

                            listener.onEnable(position, target);
                        }
                        else if (Product.isDimmer(target.getType()) ||
                                 Product.isLightTrack(target.getType())) {

                            listener.onLoad(position, target);
                        }
                        else if (Product.isTunable(target.getType())) {

                            listener.onSave(position, target);
                        }
                        else if (Product.isCeilingLight(target.getType())) {

                            listener.onNameChanged(position, target);
                        }
                        else if (Product.isMotionSensor(target.getType())) {

                            listener.onJoin(position, target);

                            // Only this view's drawable changes; the next bind picks the drawable
                            // from isNew again.
                            itemImage.setImageDrawable(context.getResources()
                                                               .getDrawable(R.drawable.curtain_stop));
                        }
                        else if (Product.isLock(target.getType()) || Product.isSocket(target.getType()) ||
                                 Product.isSwitch(target.getType())) {

                            listener.onAttach(position, target);
                        }

                    }
                    break;

                // Reached by the row itself and by any other view whose id isn't listed above;
                // only motion sensors react, through onInsert.
                default:
                    if (listener != null) {

                        if (Product.isMotionSensor(target.getType())) {

                            listener.onInsert(position, target);
                        }
                    }

            }

        }

    }

}
