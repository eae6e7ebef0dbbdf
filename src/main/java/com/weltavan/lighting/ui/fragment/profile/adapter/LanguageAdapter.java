/*
 * Shows locales by display name, puts a green check on those whose language matches the device's
 * default locale, and hands a tapped locale to a listener. The list is supplied later through
 * setLocales, and no rows are shown until then.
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

import java.util.List;
import java.util.Locale;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageHolder> {

    private Context context;
    /**
     * Null until setLocales is called; getItemCount then returns 0, so no row is bound.
     */
    private List<Locale> locales;
    private LanguageSelectListener listener;

    public LanguageAdapter(Context context, LanguageSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public LanguageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_language_item, parent, false);
        return new LanguageHolder(view);
    }

    @Override
    public int getItemCount() {
        if(locales == null) return 0;
        return locales.size();
    }

    @Override
    public void onBindViewHolder(LanguageHolder holder, int position) {
        Locale country = locales.get(position);
        holder.nameText.setText(country.getDisplayName());

        // Only the language code is compared, not the country. With a default of en_US, both an
        // en_US and an en_GB entry get the check.
        String language = Locale.getDefault().getLanguage();
        boolean islanguage = language.equals(country.getLanguage());
        // Every bind sets one of the two drawables, so a recycled row never keeps the mark from
        // its previous locale.
        holder.checkImage.setImageDrawable(islanguage?context.getResources().getDrawable(R.drawable.background_ic_check_green):context.getResources().getDrawable(R.drawable.background_ic_check_none));
    }

    class LanguageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameText;
        private ImageView checkImage;

        public LanguageHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.txt_name);
            checkImage = itemView.findViewById(R.id.selection_img);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            Locale country = locales.get(position);
            if(listener != null)
                listener.onLanguageSelected(country);
        }
    }

    /**
     * Only the reference is swapped; the RecyclerView does not redraw until the caller notifies
     * the adapter of the change.
     */
    public void setLocales(List<Locale> locales) {
        this.locales = locales;
    }

    public interface LanguageSelectListener {

        void onLanguageSelected(Locale language);
    }
}
