/*
 * Shows template thumbnails, one image per MenuItem2 taken from its icon, with no click handling.
 * The constructor ignores its context, and templates arrive only through setTemplates.
 */
package com.weltavan.lighting.ui.fragment.profile.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.model.MenuItem2;

import java.util.List;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateHolder> {

    /**
     * Null until setTemplates is called; getItemCount returns 0 until then.
     */
    private List<MenuItem2> templates;

    public TemplateAdapter(Context context) {
    }

    @Override
    public TemplateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_template_item, parent, false);
        return new TemplateHolder(view);
    }

    @Override
    public int getItemCount() {
        if(templates == null) return 0;
        return templates.size();
    }

    @Override
    public void onBindViewHolder(TemplateHolder holder, int position) {
        MenuItem2 template = templates.get(position);
        // The icon is set on every bind, so a recycled holder never shows the previous template's
        // image.
        holder.thumbnail.setImageDrawable(template.getIcon());
    }

    class TemplateHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;

        public TemplateHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.img_template);
        }
    }

    /**
     * Only the list reference is replaced; the caller notifies the adapter so the rows rebind.
     */
    public void setTemplates(List<MenuItem2> templates) {
        this.templates = templates;
    }

}
