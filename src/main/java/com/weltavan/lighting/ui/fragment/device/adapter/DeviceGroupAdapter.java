/*
 * Shows a list of Group items in a RecyclerView, one row each with the name, the formatted
 * creation time, an icon loaded in the background by ImageLoadTask, and a menu button. The list is
 * handed over by setDevices and read directly at bind and click time. The menu button opens a
 * MenuDialog anchored to it. Its delete button closes the dialog and passes the row position and
 * group to the removal listener supplied at construction. The hideMenu flag, also fixed at
 * construction, hides the menu button on every row.
 */
package com.weltavan.lighting.ui.fragment.device.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.view.dialog.MenuDialog;
import com.weltavan.lighting.libs.floatingbutton.FloatingActionButton;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.task.ImageLoadTask;
import com.weltavan.lighting.util.AppUtils;

import java.util.List;

public class DeviceGroupAdapter extends RecyclerView.Adapter<DeviceGroupAdapter.DeviceViewHolder> {
    private Context context;
    /**
     * When true, every bound row hides its menu button, so no removal can be started from this
     * list.
     */
    private boolean hideMenu;
    /**
     * Receives the adapter position as it was when the menu was opened, together with the group
     * read at that moment.
     */
    public interface OnDeviceRemoveListener {
        void onDeviceRemove(int pos, Group group);
    }

    private List<Group> devices;
    private OnDeviceRemoveListener listener;

    public DeviceGroupAdapter(Context context, boolean hideMenu, OnDeviceRemoveListener listener) {
        this.context = context;
        this.hideMenu = hideMenu;
        this.listener = listener;
    }

    /**
     * Keeps the caller's list reference and does not notify, so the caller must call a notify
     * method after setting or changing it.
     */
    public void setDevices(List<Group> devices) {
        this.devices = devices;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setDevices is called.
        if (devices == null) return 0;
        return devices.size();
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        ControlTarget group = devices.get(position);
        holder.nameText.setText(group.getName());
        holder.timeText.setText(AppUtils.formatDateTime(group.getCreatedAt()));

        // A new task starts on every bind, including binds of recycled rows.
        ImageLoadTask task = new ImageLoadTask(context, holder.iconView, group);
        task.execute();

        // Visibility is set in both branches so a recycled row never keeps a state left by an
        // earlier bind.
        if (hideMenu) {
            holder.menuButton.setVisibility(View.GONE);
        } else {
            holder.menuButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_device_group_item, parent, false);
        return new DeviceViewHolder(view);
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener {
        private TextView nameText, timeText;
        private ImageView iconView, menuButton;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.txt_name);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            iconView = (ImageView) itemView.findViewById(R.id.img_item);
            menuButton = (ImageView) itemView.findViewById(R.id.img_menu);
            // Only the menu button gets this listener, so onClick only has to handle img_menu.
            menuButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final int position = getAdapterPosition();
            // A row that was removed or is waiting for layout has no position, so the click is
            // ignored instead of indexing the list with -1.
            if (position == RecyclerView.NO_POSITION) return;
            // Captured before the dialog opens, so a later delete reports this group even if the
            // list changes in the meantime.
            final Group group = devices.get(position);
            switch (v.getId()) {
                case R.id.img_menu:
                    final MenuDialog menuDialog = new MenuDialog(context);

                    menuDialog.setLayout(R.layout.dialog_menu_group);
                    menuDialog.setColumns(2);
                    menuDialog.setEnterAnimation(500, 0, 1);
                    menuDialog.setExitAnimation(500, 1, 0);
                    menuDialog.setAnchor(menuButton);
                    menuDialog.setCancelable(true);
                    menuDialog.setFocusable(false);
                    menuDialog.setOnCancel(() -> {
                        menuDialog.dismiss();
                    });

                    menuDialog.show();
                    // The buttons are looked up in the dialog's content view after show(). The
                    // edit button is hidden, so delete is the only action offered.
                    FloatingActionButton editButton = (FloatingActionButton) menuDialog.getContentView().findViewById(R.id.btn_edit);
                    editButton.setVisibility(View.GONE);
                    FloatingActionButton removeButton = (FloatingActionButton) menuDialog.getContentView().findViewById(R.id.btn_delete);
                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is closed before the listener runs, so the listener can
                            // change the list without the dialog still being open.
                            menuDialog.dismiss();
                            if (listener != null) {
                                listener.onDeviceRemove(position, group);
                            }
                        }
                    });

                break;
            }
        }
    }
}
