/*
 * Lists gateways with their name, id and version, and asks each gateway for its version whenever a
 * row is bound or tapped. Each request gets a new key from the static counter. The key is stored
 * on the holder and passed to both the timeout callback and MainActivity.checkGatewayStatus, and a
 * reply updates a row only if its holder still carries that key. The holder's fetching flag stops
 * a row tap from starting a second request while a reply is awaited. A tap on the delete icon goes
 * to the listener instead.
 */
package com.weltavan.lighting.ui.fragment.profile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.MapCallback;
import com.weltavan.lighting.model.Gateway;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.util.AppUtils;

import java.util.List;
import java.util.Map;

public class GatewayVersionAdapter extends RecyclerView.Adapter<GatewayVersionAdapter.GatewayVersionHolder> {

    private Context context;
    private List<Gateway> gateways;
    private GatewayVersionClickListener listener;
    /** The key of the last status request, so that each request has its own. */
    private static long lastKey;

    public GatewayVersionAdapter(Context context, List<Gateway> gateways, GatewayVersionClickListener listener) {
        this.context = context;
        this.gateways = gateways;
        this.listener = listener;
    }

    @Override
    public GatewayVersionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_gateway_item, parent, false);
        return new GatewayVersionHolder(view);
    }

    @Override
    public int getItemCount() {
        return gateways.size();
    }

    @Override
    public void onBindViewHolder(GatewayVersionHolder holder, int position) {
        Gateway gateway = gateways.get(position);
        holder.nameText.setText(gateway.getName());
        holder.idText.setText(gateway.getGatewayId());
        holder.bottomView.setVisibility(position == gateways.size()-1?View.INVISIBLE:View.VISIBLE);

        AppUtils.tintDrawable(holder.gatewayImage.getDrawable(), context.getResources().getColor(R.color.colorPrimary));
        AppUtils.tintDrawable(holder.deleteImage.getDrawable(), Color.RED);

        // Every bind starts a new request, so a row scrolled back into view resets to the unknown
        // version and asks the gateway again.
        fetchVersion(holder, gateway);
    }

    /**
     * Resets the row to unknown, gives the holder a fresh key and sends the status request. It is
     * called from onBindViewHolder, and from a row tap only when no request is pending.
     */
    private synchronized void fetchVersion(GatewayVersionHolder holder, Gateway gateway) {

        // Show the unknown version in red until the gateway reports its version
        holder.versionText.setText(context.getString(R.string.gateway_version, context.getString(R.string.unknown)));
        holder.versionText.setTextColor(Color.RED);

        // The flag is set here and cleared when the reply to this request arrives.
        holder.fetching = true;

            // The current time in milliseconds serves as the key that matches the reply to this
            // request; a fetch in the same millisecond as the last one takes the next number.
            final long command_key = lastKey = Math.max(System.currentTimeMillis(), lastKey + 1);
            // A later bind of this holder overwrites the key. If the holder is rebound with key
            // 1001 while the reply for key 1000 is still due, that reply fails the check in
            // onResult and is dropped.
            holder.fetchKey = command_key;
            MainActivity.RemoteCommandTimeout mapCallback = new MainActivity.RemoteCommandTimeout(context, command_key, 6, new MapCallback() {
                @Override
                public void onResult(Map<String, Object> value) {
                    // A reply for a key the holder no longer carries returns here, so it leaves
                    // the fetching flag as the newer request set it.
                    if (holder.fetchKey != command_key)
                        return;
                    holder.fetching = false;
                    // An empty version keeps the red unknown text. The fetching flag is already
                    // cleared at this point, so a row tap can retry.
                    String version = value.get("version").toString();
                    if (!version.isEmpty()) {
                        // The holder still shows the gateway this reply belongs to.
                        holder.versionText.setText(context.getString(R.string.gateway_version, version));
                        holder.versionText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    }
                }
            });
            // The request is sent only after the holder's key and the callback are set, so the key
            // check in onResult has a value to compare against.
            MainActivity.checkGatewayStatus(context, gateway.getGatewayId(), command_key, mapCallback);
    }

    class GatewayVersionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * True from the start of a request until its matching reply arrives; while it is true, row
         * taps do not start another fetch.
         */
        private boolean fetching;
        /**
         * The key of the newest request for this holder; it is 0 before any fetch.
         */
        private long fetchKey;
        private TextView nameText;
        private TextView idText;
        private TextView versionText;
        private ImageView gatewayImage;
        private ImageView deleteImage;
        private View bottomView;

        public GatewayVersionHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name_txt);
            versionText = itemView.findViewById(R.id.version_txt);
            idText = itemView.findViewById(R.id.id_txt);
            gatewayImage = itemView.findViewById(R.id.gateway_img);
            deleteImage = itemView.findViewById(R.id.delete_img);
            bottomView = itemView.findViewById(R.id.bottom_view);
            // The delete icon and the whole row share this handler, and onClick tells them apart
            // by view id.
            deleteImage.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            Gateway gateway = gateways.get(position);
            // A delete-icon tap is reported through onGatewayClick. A tap anywhere else on the row
            // retries the version fetch instead.
            if(id == R.id.delete_img) {

                if (listener != null)
                    listener.onGatewayClick(position, gateway);

            } else if(!fetching) {

                fetchVersion(this, gateway);
            }
        }
    }

    public interface GatewayVersionClickListener {
        void onGatewayClick(int pos, Gateway gateway);
    }
}
