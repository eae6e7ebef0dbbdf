/*
 * Lists network entries by the text of each TextValue, tints each row's icon with the primary
 * colour, and passes a tapped entry to a listener set through setListener. Entries arrive through
 * setNetworks, and the list stays empty until then.
 */
package com.weltavan.lighting.ui.fragment.profile.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.model.TextValue;

import java.util.List;

public class WifiAdapter extends RecyclerView.Adapter<WifiAdapter.WifiHolder> {

    private Context context;
    /**
     * Null until setNetworks is called; getItemCount then returns 0.
     */
    private List<TextValue> networks;
    private WifiSelectListener listener;

    public WifiAdapter(Context context) {
        this.context = context;
    }

    /**
     * The listener is optional; if none is set, taps are ignored.
     */
    public void setListener(WifiSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public WifiHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_wifi_item, parent, false);
        return new WifiHolder(view);
    }

    @Override
    public int getItemCount() {
        if(networks == null) return 0;
        return networks.size();
    }

    @Override
    public void onBindViewHolder(WifiHolder holder, int position) {
        TextValue network = networks.get(position);
        holder.ssidText.setText(network.getText());
        // mutate() gives this ImageView its own drawable state before the filter is set, so the
        // tint does not spread to other drawables loaded from the same resource. SRC_IN keeps the
        // icon's shape and replaces its colour with the primary colour.
        holder.itemImage.getDrawable().mutate()
                .setColorFilter(context.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
    }

    class WifiHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView ssidText;
        private ImageView itemImage;

        public WifiHolder(View itemView) {
            super(itemView);
            ssidText = itemView.findViewById(R.id.txt_ssid);
            itemImage = itemView.findViewById(R.id.item_img);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Can be NO_POSITION (-1) during a layout change; such taps are ignored.
            int position = getAdapterPosition();
            if(position == RecyclerView.NO_POSITION) return;
            TextValue network = networks.get(position);
            if(listener != null)
                listener.onWifiSelected(network);
        }
    }

    /**
     * Only the reference is swapped; the caller notifies the adapter so the rows rebind.
     */
    public void setNetworks(List<TextValue> networks) {
        this.networks = networks;
    }

    public interface WifiSelectListener {

        void onWifiSelected(TextValue network);
    }
}
