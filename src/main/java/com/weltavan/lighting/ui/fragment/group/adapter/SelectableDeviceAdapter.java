/*
 * Lists SetupGuide entries during a multi-step device setup, one row per guide. Each row shows the
 * device name, category and icon, a status area for the current step and a nested grid of all the
 * guide's steps. stepIndex selects which step's flags drive the status area. stepMode switches
 * step 2 between a tinted tap icon with a colour swatch and a spinner-then-saved display, and it
 * also sets the step grid's column count. Rows whose device type does not match the optional model
 * filter are skipped during binding. Row taps go to the OnSelectableItemListener along with the
 * guide at that position.
 */
package com.weltavan.lighting.ui.fragment.group.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.DeviceItem;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.model.SetupGuide;
import com.weltavan.lighting.task.ImageLoadTask;
import com.weltavan.lighting.util.AppUtils;
import com.weltavan.lighting.libs.customview.colorpicker.ColorPanelView;
import com.weltavan.lighting.ui.common.adapters.StepAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lucode.hackware.waveview.WaveView;

public class SelectableDeviceAdapter extends RecyclerView.Adapter<SelectableDeviceAdapter.SelectableViewHolder> {

    /**
     * Each holder owns its own step list and StepAdapter, so one row's nested grid never shares a
     * list with another row.
     */
    class SelectableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView iconImage;
        private TextView nameText;
        private TextView typeText;
        private ImageView statusImage;
        private WaveView waveView;
        private TextView waveCountText;
        private ColorPanelView colorPanel;
        private ProgressBar progressBar;
        private RecyclerView stepsList;

        private List<DeviceItem> steps;
        private StepAdapter stepAdapter;

        public SelectableViewHolder(View itemView) {
            super(itemView);

            iconImage = itemView.findViewById(R.id.img_type);
            nameText = itemView.findViewById(R.id.txt_name);
            typeText = itemView.findViewById(R.id.txt_type);
            statusImage = itemView.findViewById(R.id.img_status);
            waveCountText = itemView.findViewById(R.id.wave_count);
            waveView = itemView.findViewById(R.id.wave_status);
            colorPanel = itemView.findViewById(R.id.color_panel);
            progressBar = itemView.findViewById(R.id.pb_status);
            stepsList = itemView.findViewById(R.id.steps);
            waveView.setStyle(Paint.Style.FILL);
            waveView.setColor(context.getResources().getColor(R.color.colorPrimary));
            waveView.setInterpolator(new android.support.v4.view.animation.LinearOutSlowInInterpolator());

            // setSteps refills this same list instance instead of replacing it.
            steps = new ArrayList<>();
            stepAdapter = new StepAdapter(context);
            stepAdapter.setItems(steps);
            stepsList.setAdapter(stepAdapter);
            // stepMode is read once, when the holder is created: the grid has four columns in step
            // mode and three otherwise.
            if(stepMode) {
                stepsList.setLayoutManager(new GridLayoutManager(context, 4));
            } else {
                stepsList.setLayoutManager(new GridLayoutManager(context, 3));
            }
            stepsList.setHasFixedSize(true);

            itemView.setOnClickListener(this);
        }

        /**
         * Copies the given steps into the holder's own list before sorting, so the guide's list
         * keeps its order. The natural ordering of DeviceItem decides the order of the grid.
         */
        public void setSteps(List<DeviceItem> steps) {
            this.steps.clear();
            this.steps.addAll(steps);
            Collections.sort(this.steps);

            stepAdapter.notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            final int position = getAdapterPosition();

            // Ignored when there is no listener or when the row is no longer at a valid adapter
            // position.
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(position, guides.get(position));
            }
        }
    }

    public interface OnSelectableItemListener {
        public void onItemClick(int position, SetupGuide guide);
    }

    private Context context;
    private List<SetupGuide> guides;
    /**
     * A single number shared by every row in the step 1 wave. incrementCount and setCount do not
     * notify, so a new value shows only after the next bind.
     */
    private int count;
    /**
     * A model name compared with each device type through AppUtils.isEquivalentModel; null means
     * every row is bound.
     */
    private String filter;
    private boolean stepMode;
    /**
     * An index into each guide's step list, handled for 0 to 3. Any other value binds no status
     * views, but the step grid is still refreshed.
     */
    private int stepIndex;
    private OnSelectableItemListener listener;
    /**
     * Holds the last holder bound at each position.
     */
    private Map<Integer, SelectableViewHolder> viewHolders;

    public SelectableDeviceAdapter(Context context, boolean stepMode, OnSelectableItemListener listener) {
        this.context = context;
        this.stepMode = stepMode;
        this.listener = listener;
        this.stepIndex = 0;
        this.count = 0;
        this.viewHolders = new HashMap<>();
    }

    public String getFilter() {
        return filter;
    }

    public void incrementCount() {
        count ++;
    }

    /**
     * Requires guides to be set and every guide to have at least three steps, because step index 2
     * is read directly. Returns true for an empty list. The first guide whose step 2 is not
     * flagged ends the scan with false.
     */
    public boolean allStepsChecked() {
        boolean checked = true;

        for(SetupGuide guide : guides) {
            if(!guide.getSteps().get(2).isFlagged()) {
                checked = false;
                break;
            }
        }

        return checked;
    }

    /**
     * Does the same check on step 0: returns true only if no guide has that step flagged, and also
     * true for an empty list. Each guide needs at least one step.
     */
    public boolean noStepsChecked() {
        boolean nochecked = true;

        for(SetupGuide guide : guides) {
            if(guide.getSteps().get(0).isFlagged()) {
                nochecked = false;
                break;
            }
        }

        return nochecked;
    }

    @Override
    public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View selectableView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_selectable_device_item, parent, false);
        SelectableViewHolder scannableHolder = new SelectableViewHolder(selectableView);
        return scannableHolder;
    }

    public void setCount(int count) { this.count = count; }

    public void setItems(List<SetupGuide> guides) { this.guides = guides; }

    public void setStepIndex(int index) { this.stepIndex = index; }

    public void setFilter(String filter) { this.filter = filter; }

    @Override
    public void onBindViewHolder(SelectableViewHolder holder, int position) {
        SetupGuide guide = guides.get(position);
        ControlTarget device = guide.getDevice();

        // Only rows matching the model filter (or all, without a filter) are bound
        if((filter == null) || (AppUtils.isEquivalentModel(filter, device.getType()))) {
            holder.nameText.setText(device.getName());
            // A missing category is allowed here and simply leaves the type text as it was.
            Product category = LightingQueries.getCategory(device.getType());
            if (category != null) {
                holder.typeText.setText(category.getName());
            }

            ImageLoadTask imageLoadTask = new ImageLoadTask(context, holder.iconImage, device);
            imageLoadTask.execute();

            // The status column shows the state of the current step
            switch (stepIndex) {
                case 0:
                    // Step 0 is a plain checkbox: a flagged step shows the green check, an
                    // unflagged one the empty check, and every other status view is hidden.
                    if(!guide.getSteps().get(stepIndex).isFlagged()) {
                        holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.background_ic_check_none));
                    } else {
                        holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.background_ic_check_green));
                    }
                    holder.statusImage.setVisibility(View.VISIBLE);
                    holder.waveCountText.setVisibility(View.GONE);
                    holder.waveView.setVisibility(View.GONE);
                    holder.colorPanel.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    break;

                case 1:
                    // The green check is set first as a default. The found and not-found branches
                    // replace it, and the last branch keeps it visible.
                    holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.background_ic_check_green));
                    // Active is tested before flagged and hidden, so a step with several of these
                    // flags set shows the wave.
                    if(guide.getSteps().get(stepIndex).isActive()) {
                        holder.statusImage.setVisibility(View.GONE);
                        holder.waveView.setVisibility(View.VISIBLE);
                        holder.waveView.start();
                        holder.waveCountText.setVisibility(View.VISIBLE);
                        if (count > 0) {
                            holder.waveCountText.setText("" + count);
                        }
                        holder.colorPanel.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                    } else if(guide.getSteps().get(stepIndex).isFlagged()) {
                        holder.statusImage.setVisibility(View.VISIBLE);
                        holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.device_found));
                        holder.waveView.stop();
                        holder.waveView.setVisibility(View.GONE);
                        holder.waveCountText.setVisibility(View.GONE);
                        holder.colorPanel.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                    } else if(guide.getSteps().get(stepIndex).isHidden()) {
                        holder.statusImage.setVisibility(View.VISIBLE);
                        holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.device_not_found));
                        holder.waveView.stop();
                        holder.waveView.setVisibility(View.GONE);
                        holder.waveCountText.setVisibility(View.GONE);
                        holder.colorPanel.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                    } else {
                        holder.statusImage.setVisibility(View.VISIBLE);
                        holder.waveCountText.setVisibility(View.GONE);
                        holder.waveView.setVisibility(View.GONE);
                        holder.colorPanel.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                    }
                    holder.colorPanel.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    break;

                case 2:
                    // In step mode, step 2 is a colour pick: an active step shows the tap icon
                    // tinted with the primary colour, a flagged step shows the guide's colour, and
                    // anything else shows not found.
                    if(stepMode) {
                        if(guide.getSteps().get(stepIndex).isActive()) {
                            holder.statusImage.setVisibility(View.VISIBLE);
                            holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.tap));
                            // mutate() gives this drawable its own state, so the tint does not
                            // spread to other uses of the same resource.
                            holder.statusImage.getDrawable().mutate().setColorFilter(context.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                            holder.colorPanel.setVisibility(View.GONE);
                        } else if(guide.getSteps().get(stepIndex).isFlagged()) {
                            holder.statusImage.setVisibility(View.GONE);
                            holder.colorPanel.setVisibility(View.VISIBLE);
                            // The title is read as hex colour digits; for example, a title of
                            // FF8800 becomes #FF8800. A title that is not a valid colour makes
                            // parseColor throw IllegalArgumentException.
                            holder.colorPanel.setColor(Color.parseColor("#" + guide.getTitle()));
                        } else {
                            holder.statusImage.setVisibility(View.VISIBLE);
                            holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.device_not_found));
                            holder.colorPanel.setVisibility(View.GONE);
                        }
                        holder.waveView.setVisibility(View.GONE);
                        holder.waveCountText.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                    } else {
                        // Outside step mode, step 2 behaves like step 3: a spinner while the step
                        // is active, then a saved or not-found image.
                        if (guide.getSteps().get(stepIndex).isActive()) {
                            holder.statusImage.setVisibility(View.GONE);
                            holder.progressBar.setVisibility(View.VISIBLE);
                        } else {
                            if (guide.getSteps().get(stepIndex).isFlagged()) {
                                holder.statusImage.setVisibility(View.VISIBLE);
                                holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.value_saved));
                                holder.progressBar.setVisibility(View.GONE);
                            } else {
                                holder.statusImage.setVisibility(View.VISIBLE);
                                holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.device_not_found));
                                // In this branch the progress bar is hidden as well.
                                holder.progressBar.setVisibility(View.GONE);
                                holder.colorPanel.setVisibility(View.GONE);
                            }
                        }
                        holder.waveView.setVisibility(View.GONE);
                        holder.waveCountText.setVisibility(View.GONE);
                        holder.colorPanel.setVisibility(View.GONE);
                    }
                    break;

                case 3:
                    // While the step is active, the spinner takes the place of the status image.
                    // Once it is inactive, the flagged state chooses between saved and not found,
                    // and the spinner is hidden.
                    if (guide.getSteps().get(stepIndex).isActive()) {
                        holder.statusImage.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                    } else {
                        if (guide.getSteps().get(stepIndex).isFlagged()) {
                            holder.statusImage.setVisibility(View.VISIBLE);
                            holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.value_saved));
                        } else {
                            holder.statusImage.setVisibility(View.VISIBLE);
                            holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.device_not_found));
                        }
                        holder.progressBar.setVisibility(View.GONE);
                    }
                    holder.waveView.setVisibility(View.GONE);
                    holder.waveCountText.setVisibility(View.GONE);
                    holder.colorPanel.setVisibility(View.GONE);
                    break;
            }

            // The nested grid is refreshed for every matching row, whatever the step index.
            holder.setSteps(guide.getSteps());
        }
        // Recorded even for rows skipped by the filter. The key is the position, so any earlier
        // holder stored for that position is replaced.
        viewHolders.put(position, holder);
    }

    @Override
    public int getItemCount() {
        // The list is null before setItems is called and is reported as empty, so nothing is
        // bound.
        if(guides == null)
            return 0;
        return guides.size();
    }

    public int getCount() { return count; }
}
