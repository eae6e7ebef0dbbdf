/*
 * Lists a group's devices in a RecyclerView, each row showing the name, the formatted creation
 * time and an icon loaded by a background task. The adapter keeps the list passed to setDevices as
 * a reference and reads it both when binding and when a row's menu button is tapped. Tapping the
 * menu opens a MenuDialog anchored to that button. Its edit and delete buttons dismiss the dialog
 * and pass the row's position and Control to the OnDeviceActionListener. The editable and
 * menuHidden flags are fixed at construction and decide whether the edit button and the menu
 * button appear.
 */
package com.weltavan.lighting.ui.fragment.group.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.view.dialog.MenuDialog;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.task.ImageLoadTask;
import com.weltavan.lighting.util.AppUtils;
import com.weltavan.lighting.libs.floatingbutton.FloatingActionButton;

import java.util.List;

public class GroupDeviceAdapter extends RecyclerView.Adapter<GroupDeviceAdapter.DeviceViewHolder> {
    /**
     * Finds the row's views once for each inflated layout. Only the menu button is given this
     * holder as its click listener.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameText;
        private TextView timeText;
        private ImageView iconImage;
        private ImageView menuButton;

        public DeviceViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.txt_name);
            timeText = itemView.findViewById(R.id.tv_time);
            iconImage = itemView.findViewById(R.id.img_item);
            menuButton = itemView.findViewById(R.id.img_menu);

            menuButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION while the row is being removed or is not yet
            // laid out; returning early keeps devices from being indexed with -1.
            final int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            final Control device = devices.get(position);

            if (v.getId() == R.id.img_menu) {
                final MenuDialog dialog = new MenuDialog(context);
                dialog.setLayout(R.layout.dialog_menu_group);
                dialog.setColumns(2);
                dialog.setEnterAnimation(500, 0.0F, 1.0F);
                dialog.setExitAnimation(500, 1.0F, 0.0F);
                dialog.setAnchor(menuButton);
                dialog.setCancelable(true);
                dialog.setFocusable(false);
                dialog.setOnCancel(() -> dialog.dismiss());
                dialog.show();

                // The buttons are looked up after show(), in the dialog's inflated content. When
                // the adapter is not editable, the edit button is hidden rather than left without
                // a click handler.
                FloatingActionButton addButton = dialog.getContentView().findViewById(R.id.btn_edit);
                if (editable) {
                    addButton.setVisibility(View.VISIBLE);
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // The position and device passed here were captured when the menu
                            // opened and are not read again at tap time, so they refer to the list
                            // as it was then.
                            if (listener != null) {
                                listener.onEditClick(position, device);
                            }
                        }
                    });
                } else {
                    addButton.setVisibility(View.GONE);
                }

                FloatingActionButton deleteButton = dialog.getContentView().findViewById(R.id.btn_delete);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onDeleteClick(position, device);
                        }
                    }
                });
            }
        }
    }

    /**
     * Receives the row actions picked from the menu. Both calls are skipped when the adapter was
     * built with a null listener.
     */
    public interface OnDeviceActionListener {
        public void onDeleteClick(int position, Control deviceItem);
        public void onEditClick(int position, Control deviceItem);
    }

    private Context context;
    private List<Control> devices;
    private OnDeviceActionListener listener;
    private boolean editable;
    /**
     * When true, every bound row hides its menu button, so no menu, edit or delete action can
     * start.
     */
    private boolean menuHidden;

    public GroupDeviceAdapter(Context context, boolean editable, boolean menuHidden, OnDeviceActionListener listener) {
        this.context = context;
        this.editable = editable;
        this.menuHidden = menuHidden;
        this.listener = listener;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View favoriteView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_group_device_item, parent, false);
        DeviceViewHolder favoriteHolder = new DeviceViewHolder(favoriteView);
        return favoriteHolder;
    }

    /**
     * Stores the list as a reference and does not notify. The caller must trigger a refresh, and
     * later changes to the same list show up on the next rebind.
     */
    public void setDevices(List<Control> devices) { this.devices = devices; }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // Each Control is read through the ControlTarget type, which supplies the name, the
        // creation time and the device for the image task.
        ControlTarget device = devices.get(position);

        holder.nameText.setText(device.getName());
        holder.timeText.setText(AppUtils.formatDateTime(device.getCreatedAt()));

        // A new ImageLoadTask starts on every bind, including when a recycled holder is rebound
        // for another position.
        ImageLoadTask imageLoadTask = new ImageLoadTask(context, holder.iconImage, device);
        imageLoadTask.execute();

        // Set on every bind so that a recycled holder does not keep the visibility from an earlier
        // row.
        holder.menuButton.setVisibility(menuHidden ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // A null list, as before the first setDevices call, counts as empty, so no bind is
        // attempted.
        if(devices == null) {
            return 0;
        }
        return devices.size();
    }
}
