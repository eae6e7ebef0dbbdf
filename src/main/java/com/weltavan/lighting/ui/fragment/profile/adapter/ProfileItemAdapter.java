/*
 * Shows the profile menu entries as text rows and reports the tapped row's index to an
 * IndexListener. The row whose text equals the remote access string also shows an online or
 * offline indicator. It does so only when the current location, or the parent of a shared
 * location, has a gateway channel; all other rows hide the indicator.
 */
package com.weltavan.lighting.ui.fragment.profile.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.IndexListener;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Location2;

import java.util.ArrayList;
import java.util.List;

public class ProfileItemAdapter extends RecyclerView.Adapter<ProfileItemAdapter.ProfileItemHolder> {

    private Context context;
    /**
     * The constructor replaces this with its argument, which may be null; getItemCount treats null
     * as zero rows.
     */
    private List<String> items = new ArrayList<>();
    private IndexListener listener;

    /**
     * Picks the online or the offline drawable for the remote access row.
     */
    private boolean online;

    public ProfileItemAdapter(Context context, IndexListener listener, List<String> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
    }

    @Override
    public ProfileItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_profile_item, parent, false);
        return new ProfileItemHolder(view);
    }

    @Override
    public int getItemCount() {
        return items != null? items.size(): 0;
    }

    @Override
    public void onBindViewHolder(ProfileItemHolder holder, int position) {

        // TextUtils.isEmpty is true for both null and an empty string. Such an entry returns
        // before any text, click listener or indicator is set, so a recycled holder keeps what it
        // last showed.
        if(TextUtils.isEmpty(items.get(position)))
            return;

        holder.nameText.setText(items.get(position));

        // The lambda captures the position as it was at bind time. The listener is called with no
        // null check, so it must be set.
        holder.itemView.setOnClickListener(view -> listener.onIndexChanged(position));
        // Rows are matched by their visible text, so this branch runs only when the entry is
        // exactly the localized remote access string.
        if(items.get(position).equals(context.getString(R.string.remote_access))) {
            Location2 currentLocation = LightingQueries.getCurrentLocation();
            if (currentLocation==null) {
                // With no current location there is no gateway to report on, so the indicator is
                // hidden and binding stops here.
                holder.indicatorImage.setVisibility(View.GONE);
                return;
            }
            // If the location is a share, then get the parent location
            if (currentLocation.has("share"))
                    currentLocation = currentLocation.getParentLocation();

            // Show the online/offline indicator only for locations with a gateway channel
            if (currentLocation.has("gatewayChannel")) {

                holder.indicatorImage.setVisibility(View.VISIBLE);
                holder.indicatorImage.setImageDrawable(online ? context.getDrawable(R.drawable.online) : context.getDrawable(R.drawable.offline));
            } else {
                holder.indicatorImage.setVisibility(View.GONE);
            }

        } else {
            holder.indicatorImage.setVisibility(View.GONE);
        }
    }

    class ProfileItemHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        ImageView indicatorImage;

        private ProfileItemHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.txt_name);
            indicatorImage = itemView.findViewById(R.id.img_indicator);
        }
    }

}
