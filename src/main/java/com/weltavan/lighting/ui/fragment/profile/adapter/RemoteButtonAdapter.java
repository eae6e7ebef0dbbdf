/*
 * Lists remote control buttons by name, shows a tap hint image on each button not marked selected,
 * and passes a tapped button and its position to a listener. Buttons are supplied through
 * setButtons after construction.
 */
package com.weltavan.lighting.ui.fragment.profile.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.model.MenuItem;

import java.util.List;

public class RemoteButtonAdapter extends RecyclerView.Adapter<RemoteButtonAdapter.RemoteButtonHolder> {

    /**
     * Null until setButtons is called; getItemCount reports 0 rows until then.
     */
    private List<MenuItem> buttons;
    private RemoteButtonListener listener;

    public RemoteButtonAdapter(Context context, RemoteButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public RemoteButtonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_remote_control_button_item, parent, false);
        return new RemoteButtonHolder(view);
    }

    @Override
    public int getItemCount() {
        if(buttons == null) return 0;
        return buttons.size();
    }

    @Override
    public void onBindViewHolder(RemoteButtonHolder holder, int position) {
        MenuItem button = buttons.get(position);
        holder.nameText.setText(button.getName());
        boolean selected = button.isSelected();
        // A selected button hides the tap image with GONE; an unselected one shows it.
        holder.tapImage.setVisibility(selected?View.GONE:View.VISIBLE);
    }

    class RemoteButtonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameText;
        private ImageView tapImage;

        public RemoteButtonHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.txt_name);
            tapImage = itemView.findViewById(R.id.img_tap);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // v is always the itemView, since that is the only view this holder registers, so the
            // id tested below is the row root's id.
            int id = v.getId();
            int position = getAdapterPosition();
            if(position == RecyclerView.NO_POSITION) return;
            MenuItem button = buttons.get(position);
            // The listener is reached only when the row's root view has the id layout_root;
            // otherwise the tap is dropped.
            if(id == R.id.layout_root)
                if(listener != null)
                    listener.onButtonClick(position, button);
        }
    }

    /**
     * Only the reference is replaced; the caller must notify the adapter for rows to redraw.
     */
    public void setButtons(List<MenuItem> buttons) {
        this.buttons = buttons;
    }

    public interface RemoteButtonListener {

        void onButtonClick(int pos, MenuItem button);
    }
}
