/*
 * Lists signal options with their name, the raw signal value and a strength icon with six levels,
 * and passes a tapped option to a listener set through setListener. Each option's priority field
 * holds the signal value. It is shown as a number and also mapped to an icon by its magnitude.
 * Options arrive through setNetworks.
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
import com.weltavan.lighting.model.Option;

import java.util.List;

public class SignalAdapter extends RecyclerView.Adapter<SignalAdapter.SignalHolder> {

    private Context context;
    /**
     * Null until setNetworks is called; no rows are shown until then.
     */
    private List<Option> networks;
    private SignalSelectListener listener;

    public SignalAdapter(Context context) {
        this.context = context;
    }

    /**
     * The listener is optional; if none is set, taps do nothing.
     */
    public void setListener(SignalSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public SignalHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_remote_control_item, parent, false);
        return new SignalHolder(view);
    }

    @Override
    public int getItemCount() {
        if(networks == null) return 0;
        return networks.size();
    }

    @Override
    public void onBindViewHolder(SignalHolder holder, int position) {
        Option network = networks.get(position);
        // Each option's priority is read as its signal value, and the text shows it as it is, sign
        // included.
        int iRssi = network.getPriority();
        holder.nameText.setText(network.getName());
        holder.rssiText.setText(""+iRssi);

        // Only the magnitude chooses the icon, so -60 and 60 both become 60. That falls in the 54
        // to 65 band and picks strength 3.
        int rssi = Math.abs(iRssi);
        // The bands by magnitude are: up to 40 is level 5, 41 to 53 level 4, 54 to 65 level 3, 66
        // to 77 level 2, 78 to 89 level 1, and above 89 level 0. A smaller magnitude gives a
        // stronger icon.
        if(rssi <=40)
            holder.signalImage.setImageDrawable(context.getResources().getDrawable(R.drawable.signal_strength_5));
        else if(rssi <=53)
            holder.signalImage.setImageDrawable(context.getResources().getDrawable(R.drawable.signal_strength_4));
        else if(rssi <=65)
            holder.signalImage.setImageDrawable(context.getResources().getDrawable(R.drawable.signal_strength_3));
        else if(rssi <=77)
            holder.signalImage.setImageDrawable(context.getResources().getDrawable(R.drawable.signal_strength_2));
        else if(rssi <=89)
            holder.signalImage.setImageDrawable(context.getResources().getDrawable(R.drawable.signal_strength_1));
        else
            holder.signalImage.setImageDrawable(context.getResources().getDrawable(R.drawable.signal_strength_0));
    }

    class SignalHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameText;
        private TextView rssiText;
        private ImageView signalImage;

        public SignalHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.txt_name);
            rssiText = itemView.findViewById(R.id.txt_rssi);
            signalImage = itemView.findViewById(R.id.img_signal);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if(position == RecyclerView.NO_POSITION) return;
            Option network = networks.get(position);
            if(listener != null)
                listener.onSignalSelected(network);
        }
    }

    /**
     * Only the reference is replaced; the caller notifies the adapter so the rows rebind.
     */
    public void setNetworks(List<Option> networks) {
        this.networks = networks;
    }

    public interface SignalSelectListener {

        void onSignalSelected(Option network);
    }
}
