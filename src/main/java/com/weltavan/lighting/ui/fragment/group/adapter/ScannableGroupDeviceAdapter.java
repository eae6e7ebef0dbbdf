/*
 * Shows the devices being scanned for a group, one row per DeviceTask, with the name, category
 * name, icon and a status area driven by the task's state. A pending task shows an animated wave
 * and, once count is above zero, that count. A cancelled or active task stops the wave and shows a
 * fixed status image instead. The adapter keeps count itself; setCount and increaseCount change it
 * without notifying, so a new value appears only when rows are rebound. Tapping a row passes its
 * position and task to the OnScannableItemListener.
 */
package com.weltavan.lighting.ui.fragment.group.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.DeviceTask;
import com.weltavan.lighting.task.ImageLoadTask;

import java.util.List;

import net.lucode.hackware.waveview.WaveView;

public class ScannableGroupDeviceAdapter extends RecyclerView.Adapter<ScannableGroupDeviceAdapter.ScannableViewHolder> {
    /**
     * Each holder styles its wave view once, at creation, with a filled shape in the primary
     * colour, so binding only has to start, stop or hide it.
     */
    class ScannableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView iconImage;
        private TextView nameText;
        private TextView typeText;
        private ImageView statusImage;
        private WaveView waveView;
        private TextView waveCountText;

        public ScannableViewHolder(View itemView) {
            super(itemView);

            iconImage = itemView.findViewById(R.id.img_type);
            nameText = itemView.findViewById(R.id.txt_name);
            typeText = itemView.findViewById(R.id.txt_type);
            statusImage = itemView.findViewById(R.id.img_status);
            waveCountText = itemView.findViewById(R.id.wave_count);
            waveView = itemView.findViewById(R.id.wave_status);
            waveView.setStyle(Paint.Style.FILL);
            waveView.setColor(context.getResources().getColor(R.color.colorPrimary));
            waveView.setInterpolator(new android.support.v4.view.animation.LinearOutSlowInInterpolator());

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final int position = getAdapterPosition();

            // No callback is made without a listener, or while the row has no adapter position,
            // such as during removal.
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(position, devices.get(position));
            }
        }
    }

    public interface OnScannableItemListener {
        public void onItemClick(int position, DeviceTask device);
    }

    private Context context;
    private List<DeviceTask> devices;
    /**
     * One value shared by all rows, so every pending row shows the same number.
     */
    private int count;
    private OnScannableItemListener listener;

    public ScannableGroupDeviceAdapter(Context context, OnScannableItemListener listener) {
        this.context = context;
        this.listener = listener;
        this.count = 0;
    }

    @Override
    public ScannableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View scannableView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_scannable_group_device_item, parent, false);
        ScannableViewHolder scannableHolder = new ScannableViewHolder(scannableView);
        return scannableHolder;
    }

    public void setCount(int count) { this.count = count; }

    public void setDevices(List<DeviceTask> devices) { this.devices = devices; }

    @Override
    public void onBindViewHolder(ScannableViewHolder holder, int position) {
        DeviceTask task = devices.get(position);
        ControlTarget device = task.getDevice();

        holder.nameText.setText(device.getName());
        // The result of getCategory is used without a null check, so every device type listed here
        // must map to a category.
        holder.typeText.setText(LightingQueries.getCategory(device.getType()).getName());
        ImageLoadTask imageLoadTask = new ImageLoadTask(context, holder.iconImage, device);
        imageLoadTask.execute();

        if(task.isPending()) {
            holder.statusImage.setVisibility(View.GONE);
            holder.waveView.setVisibility(View.VISIBLE);
            holder.waveView.start();
            holder.waveCountText.setVisibility(View.VISIBLE);
            // At zero or below the text is not set and keeps whatever it last held.
            if (count > 0) {
                holder.waveCountText.setText("" + count);
            }
        } else {
            // Cancelled tasks get the device_found image and active ones get device_not_found.
            // Both cases then go on to stop and hide the wave below.
            if(task.isCancelled()) {
                holder.statusImage.setVisibility(View.VISIBLE);
                holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.device_found));
            } else if(task.isActive()) {
                holder.statusImage.setVisibility(View.VISIBLE);
                holder.statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.device_not_found));
            } else {
                // No final state yet: leave the row as it is
                return;
            }
            // stop() ends the animation started in the pending branch; hiding the view alone would
            // only make it invisible.
            holder.waveView.stop();
            holder.waveView.setVisibility(View.GONE);
            holder.waveCountText.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The list is null before the first setDevices call and is reported as empty.
        if(devices == null)
            return 0;
        return devices.size();
    }

    public int getCount() { return count; }

    /**
     * Does not notify the adapter. Callers must refresh rows to show the new count.
     */
    public void increaseCount() {
        count ++;
    }
}
