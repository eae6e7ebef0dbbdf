/*
 * Binds a list of Location2 items into RecyclerView rows showing name, address and image, and
 * highlights the row whose object id matches LightingQueries.getCurrentLocation(). The caller
 * supplies the list through setLocations and is responsible for refreshing the view.
 * onBindViewHolder records the highlighted row's index in selectedPosition as a side effect of
 * binding, so getSelectedPosition reflects only rows bound so far. Row clicks go from
 * LocationHolder to the OnLocationClickListener with the adapter position and the item.
 */
package com.weltavan.lighting.ui.fragment.home.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.task.ImageLoadTask;
import com.parse.ParseObject;

import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationHolder> {
    private OnLocationClickListener listener;
    private Context context;
    private List<Location2> locations;
    /**
     * Updated only while binding the current-location row; starts at 0 and is not reset when that
     * row scrolls away or the list is replaced.
     */
    private int selectedPosition;

    public interface OnLocationClickListener {
        void onLocationClick(int position, Location2 item);
    }

    public LocationAdapter(Context context, OnLocationClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Stores the reference without issuing any notify call, so the caller must refresh the
     * RecyclerView after replacing the list.
     */
    public void setLocations(List<Location2> locations) {
        this.locations = locations;
    }

    @Override
    public LocationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_location_item, parent, false);
        return new LocationHolder(v);
    }

    @Override
    public void onBindViewHolder(LocationHolder holder, int position) {
        Location2 location = locations.get(position);
        holder.nameText.setText(location.getName());
        if (location.has("share")) {
            // Shared locations show the address of the location they were shared from
            Location2 originalLocation = location.getParentLocation();
            try {
                // Reads the parent only from the local datastore; on any failure the address is
                // blanked so a recycled row does not keep a previous row's address.
                originalLocation.fetchFromLocalDatastore();
                holder.addressText.setText(originalLocation.getAddress());
            } catch (Exception e) {
                holder.addressText.setText("");
                Logger.e(e, "Failed to fetch original location "+ location.getParentLocation().getObjectId());
            }
        }
        else
            holder.addressText.setText(location.getAddress());

        // Queried on every bind, so the highlight follows whatever the current location is when
        // each row is drawn.
        ParseObject currentLocation = LightingQueries.getCurrentLocation();

        // Compares by object id rather than by reference, so a different instance of the same
        // location still highlights; both branches set the background so a recycled row loses an
        // old highlight.
        if (location.getObjectId().equals(currentLocation.getObjectId())) {
            holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.background_selected_location));
            selectedPosition = position;
        } else
            holder.itemView.setBackground(null);

        // Each bind starts a new image load into this holder's ImageView.
        new ImageLoadTask(context, holder.imageView, location).execute();
    }

    @Override
    public int getItemCount() {
        // Returns 0 until setLocations has supplied a list.
        if (locations == null)
            return 0;
        return locations.size();
    }

    public int getSelectedPosition(){
        return selectedPosition;
    }


    class LocationHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameText, addressText;
        private ImageView imageView;

        public LocationHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.img_location);
            nameText = v.findViewById(R.id.txt_name);
            addressText = v.findViewById(R.id.txt_address);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION occurs while the item is being removed or a layout is pending; such
            // clicks are dropped.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION)
                listener.onLocationClick(position, locations.get(position));
        }
    }
}
