/*
 * Shows each shared-access entry as a row with the owner's display name, access level and creation
 * date, read from Location2 records that point to an owner user and a Share. The list reference
 * comes from setVisitors and stays shared with the caller, which removes entries itself and then
 * calls removeItem so only the removal animation runs here. Clicks pass the current adapter
 * position and entry to OnVisitorClickListener.
 */
package com.weltavan.lighting.ui.fragment.home.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.model.Share;
import com.weltavan.lighting.util.AppUtils;
import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VisitorAdapter extends RecyclerView.Adapter<VisitorAdapter.VisitorHolder>{
    private OnVisitorClickListener listener;
    private Context context;
    private List<Location2> visitors;
    /**
     * Taken once from AppUtils in the constructor and reused for every row's date.
     */
    private SimpleDateFormat dateFormat;

    public VisitorAdapter(Context context, OnVisitorClickListener listener) {
        this.context = context;
        this.listener = listener;
        dateFormat = AppUtils.getDateFormat();
    }

    public interface OnVisitorClickListener {
        void onVisitorClick(int position, Location2 visitor);
    }

    @Override
    public VisitorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_visitor_item, parent, false);
        return new VisitorHolder(v);
    }

    @Override
    public void onBindViewHolder(VisitorHolder holder, int position) {
        Location2 visitor = visitors.get(position);
        // Each entry must carry an owner and a share, since both are dereferenced below without
        // checks.
        ParseObject owner = visitor.getOwner();
        Share share = visitor.getShare();
        Date date = visitor.getCreatedAt();

        // Falls back to the account's username when the owner has no name field set.
        String visitorUsername = owner.has("name") ? owner.getString("name") : owner.getString("username");
        holder.nameText.setText(visitorUsername);
        // The label is the localized access_level string, then ": ", then the name AppUtils
        // derives from the share's access level.
        holder.accessText.setText(context.getString(R.string.access_level) + ": " +
                AppUtils.getAccessLevelName(context, share.getAccessLevel()));
        // The from resource is a format string with one argument, filled with the entry's
        // formatted creation date.
        holder.fromText.setText(context.getString(R.string.from, dateFormat.format(date)));
    }

    @Override
    public int getItemCount() {
        // Zero until setVisitors has supplied a list.
        if (visitors != null)
            return visitors.size();
        else
            return 0;
    }

    /**
     * Keeps the caller's list by reference and issues no notify call.
     */
    public void setVisitors(List<Location2> visitors) {
        this.visitors = visitors;
    }

    /**
     * The list is shared with the caller, which has already removed the item; this only redraws.
     */
    public void removeItem(int position) {
        notifyItemRemoved(position);
    }

    class VisitorHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView nameText, fromText, accessText;
        private ImageView checkImage;

        public VisitorHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.txt_name);
            fromText = v.findViewById(R.id.txt_from);
            checkImage = v.findViewById(R.id.img_check);
            accessText = v.findViewById(R.id.txt_access);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Position is read at click time so it reflects removals since binding;
                // NO_POSITION means the row is leaving and the click is ignored.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                Location2 visitor = visitors.get(position);
                listener.onVisitorClick(position, visitor);
            }
        }
    }
}
