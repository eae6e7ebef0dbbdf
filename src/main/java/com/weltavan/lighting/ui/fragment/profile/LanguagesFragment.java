/*
 * Offers English and Simplified Chinese in a list. The fragment is the adapter's selection
 * listener: a pick stores the language code in SettingsStore and then calls recreate on
 * getActivity(). Storing happens first, so the new value is already saved when recreate runs.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import butterknife.BindView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.fragment.profile.adapter.LanguageAdapter;
import com.weltavan.lighting.util.SettingsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguagesFragment extends BaseFragment implements LanguageAdapter.LanguageSelectListener {
    @BindView(R.id.title_txt)
    TextView titleView;
    @BindView(R.id.languages)
    RecyclerView languages;

    private List<Locale> locales;
    private LanguageAdapter languageAdapter;

    public static LanguagesFragment newInstance() {
        return new LanguagesFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_languages;
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void initViews() {
        titleView.setText(getString(R.string.language));
        locales = new ArrayList<>();
        // List order sets display order: English first, then Simplified Chinese.
        locales.add(Locale.ENGLISH);
        locales.add(Locale.SIMPLIFIED_CHINESE);
        languageAdapter = new LanguageAdapter(getContext(), this);
        languageAdapter.setLocales(locales);
        languages.setAdapter(languageAdapter);
    }

    @Override
    protected void initArguments() {
    }

    @Override
    public void onLanguageSelected(Locale locale) {
        // Only the language code is kept, so Simplified Chinese is stored as "zh" without its
        // country part.
        String lang = locale.getLanguage();
        SettingsStore.setLanguage(getContext(), lang);
        getActivity().recreate();
    }
}
