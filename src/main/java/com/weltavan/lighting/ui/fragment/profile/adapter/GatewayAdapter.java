/*
 * Shows a list of Bluetooth gateways as rows built from the gateway item layout, with only the
 * name and icon visible, and passes a tapped row's position and device to a listener. The adapter
 * keeps the list reference it was given rather than a copy, so the caller's later changes to that
 * list show up once the RecyclerView is told to refresh.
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
import com.weltavan.lighting.model.BluetoothDeviceInfo;
import com.weltavan.lighting.util.AppUtils;

import java.util.List;

public class GatewayAdapter extends RecyclerView.Adapter<GatewayAdapter.GatewayHolder> {

    private Context context;
    /**
     * Rows are read from this list by index, and getItemCount calls size() on it, so it must not
     * be null.
     */
    private List<BluetoothDeviceInfo> gateways;
    private GatewayClickListener listener;

    public GatewayAdapter(Context context, List<BluetoothDeviceInfo> gateways, GatewayClickListener listener) {
        this.context = context;
        this.gateways = gateways;
        this.listener = listener;
    }

    @Override
    public GatewayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_gateway_item, parent, false);
        return new GatewayHolder(view);
    }

    @Override
    public int getItemCount() {
        return gateways.size();
    }

    @Override
    public void onBindViewHolder(GatewayHolder holder, int position) {
        BluetoothDeviceInfo gateway = gateways.get(position);
        holder.nameText.setText(gateway.getName());
        // The item layout has id, version and delete views that this list does not use, so they
        // are hidden on every bind.
        holder.idText.setVisibility(View.GONE);
        holder.versionText.setVisibility(View.GONE);
        holder.deleteImage.setVisibility(View.GONE);
        // The divider under each row is INVISIBLE for the last row, so that row keeps its height
        // but draws no line. With 3 gateways, positions 0 and 1 show the divider and position 2
        // does not.
        holder.bottomView.setVisibility(position == gateways.size()-1?View.INVISIBLE:View.VISIBLE);

        // The gateway icon is tinted with the primary colour on every bind.
        AppUtils.tintDrawable(holder.gatewayImage.getDrawable(), context.getResources().getColor(R.color.colorPrimary));
    }

    class GatewayHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameText;
        private TextView idText;
        private TextView versionText;
        private ImageView gatewayImage;
        private ImageView deleteImage;
        private View bottomView;

        public GatewayHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name_txt);
            versionText = itemView.findViewById(R.id.version_txt);
            idText = itemView.findViewById(R.id.id_txt);
            gatewayImage = itemView.findViewById(R.id.gateway_img);
            deleteImage = itemView.findViewById(R.id.delete_img);
            bottomView = itemView.findViewById(R.id.bottom_view);
            // The whole row is the only click target; this list has no separate delete tap.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // During a layout change this can be NO_POSITION (-1), which has no row.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            BluetoothDeviceInfo gateway = gateways.get(position);
            // With a null listener, taps do nothing.
            if(listener != null)
                listener.onGatewayClick(position, gateway);
        }
    }

    public interface GatewayClickListener {
        void onGatewayClick(int pos, BluetoothDeviceInfo gateway);
    }
}
