/*
 * Shows three remote-control templates in a carousel, tracks the selected one and shows its title
 * and description. Choosing a template opens RemoteControlFragment with the template's position as
 * its template type. The template at position 1 first opens a bottom sheet asking whether to use a
 * toggle; its two toggle buttons need Bluetooth to be on, while the other templates go straight to
 * the remote-control screen. The cancelled flag is written by selectTemplate and onClick and read
 * by the sheet's dismiss listener, and it decides whether the tab bar hidden for the sheet is
 * shown again.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.libs.ripple.RippleButton;
import com.weltavan.lighting.model.MenuItem2;
import com.weltavan.lighting.ui.activity.MainActivity;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.fragment.profile.adapter.TemplateAdapter;
import com.weltavan.lighting.util.AppUtils;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.gtomato.android.ui.transformer.FlatMerryGoRoundTransformer;
import com.gtomato.android.ui.widget.CarouselView;

import java.util.ArrayList;
import java.util.List;

public class TemplatesFragment extends BaseFragment implements View.OnClickListener {

    @BindView(R.id.templates) CarouselView templates;
    @BindView(R.id.title_txt) TextView titleText;
    @BindView(R.id.txt_template_title) TextView templateTitleText;
    @BindView(R.id.txt_template_description) TextView templateDescriptionText;
    @BindView(R.id.layout_bottom) BottomSheetLayout bottomSheetLayout;
    @BindView(R.id.btn_select) RippleButton selectButton;

    private TemplateAdapter adapter;
    private List<MenuItem2> templateList;
    private MenuItem2 selectedTemplate;
    /**
     * True while the sheet is open or after its cancel button is pressed, false once a toggle
     * option has started the next screen.
     */
    private boolean cancelled;

    public static TemplatesFragment newInstance() {
        return new TemplatesFragment();
    }

    /**
     * Requires selectedTemplate to be set; it is called on each carousel selection.
     */
    @Override
    protected void loadData() {
        templateTitleText.setText(selectedTemplate.getTitle());
        templateDescriptionText.setText(selectedTemplate.getSubtitle());
        selectButton.setText(selectedTemplate.getTitle());
    }

    /**
     * Handles the three sheet buttons wired up in selectTemplate; the two toggle buttons differ
     * only in the flag passed to RemoteControlFragment.
     */
    @Override
    public void onClick(View view) {
        RemoteControlFragment fragment;
        switch (view.getId()) {
            case R.id.btn_cancel:
                cancelled = true;
                bottomSheetLayout.dismissSheet();
                break;
            case R.id.with_toggle:
                // With Bluetooth off the sheet stays open and only a toast is shown.
                if (AppUtils.isBluetoothEnabled()) {
                    // Cleared before dismissing so the dismiss listener leaves the tab bar hidden.
                    cancelled = false;
                    bottomSheetLayout.dismissSheet();
                    fragment = RemoteControlFragment.newInstance(selectedTemplate.getPosition(), true);
                    startForResult(fragment, 26);
                } else {
                    AppUtils.showToastResource(getContext(), R.string.err_bluetooth_disabled);
                }
                break;
            case R.id.without_toggle:
                if (AppUtils.isBluetoothEnabled()) {
                    cancelled = false;
                    bottomSheetLayout .dismissSheet();
                    fragment = RemoteControlFragment.newInstance(selectedTemplate.getPosition(), false);
                    startForResult(fragment, 26);
                } else {
                    AppUtils.showToastResource(getContext(), R.string.err_bluetooth_disabled);
                }
                break;
        }
    }

    @Override
    protected void initViews() {
        titleText.setText(R.string.remote_controls);

        templateList = new ArrayList<>();
        // The first argument becomes the position, which RemoteControlFragment uses as template
        // type: 0 and 2 lead to ControllablesFragment, 1 to OnOffSettingFragment.
        templateList.add(new MenuItem2(0, getString(R.string.template_1_title),
                getString(R.string.template_1_description), getResources().getDrawable(R.drawable.ble1)));
        templateList.add(new MenuItem2(1, getString(R.string.template_2_title),
                getString(R.string.template_2_description), getResources().getDrawable(R.drawable.ble2)));
        templateList.add(new MenuItem2(2, getString(R.string.template_3_title),
                getString(R.string.template_3_description), getResources().getDrawable(R.drawable.ble3)));

        adapter = new TemplateAdapter(getContext());
        adapter.setTemplates(templateList);
        templates.setTransformer(new FlatMerryGoRoundTransformer());
        templates.setAdapter(adapter);
        templates.setOnItemSelectedListener(new CarouselView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(CarouselView carouselView, int position, int adapterPosition, RecyclerView.Adapter viewHolder) {
                // Assumes the carousel position indexes templateList directly.
                selectedTemplate = templateList.get(position);
                loadData();
            }

            @Override
            public void onItemDeselected(CarouselView carouselView, int position, int adapterPosition, RecyclerView.Adapter viewHolder) {

            }
        });

        // Set so selectTemplate and the sheet buttons have a template before any selection event
        // arrives.
        selectedTemplate = templateList.get(0); // set default

        bottomSheetLayout.addOnSheetDismissedListener(new OnSheetDismissedListener() {
            @Override
            public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                // showTabBar is reported only when the sheet closes without a toggle
                // option being picked.
                if (cancelled)
                    MainActivity.activeInstance.showTabBar();
            }
        });
    }

    @Override
    protected void initArguments() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_templates;
    }

    /**
     * Bound to the select button by TemplatesFragment_ViewBinding.
     */
    @OnClick
    void selectTemplate() {
        // Only position 1 gets the toggle choice.
        if (selectedTemplate.getPosition() == 1) {
            View bottomSheet = LayoutInflater.from(getContext()).inflate(R.layout.layout_onoff_switch,
                    bottomSheetLayout, false);
            Button withToggleBtn, withoutToggleBtn, cancelBtn;
            withToggleBtn = (Button) bottomSheet.findViewById(R.id.with_toggle);
            withoutToggleBtn = (Button) bottomSheet.findViewById(R.id.without_toggle);
            cancelBtn = (Button) bottomSheet.findViewById(R.id.btn_cancel);

            withToggleBtn.setOnClickListener(this);
            withoutToggleBtn.setOnClickListener(this);
            cancelBtn.setOnClickListener(this);

            MainActivity.activeInstance.hideTabBar();
            // Assumes cancel until a toggle button clears it, so closing the sheet any other way
            // shows the tab bar again.
            cancelled = true;
            bottomSheetLayout.showWithSheetView(bottomSheet);
        } else {
            // Templates 0 and 2 skip the Bluetooth check and always pass false for the toggle.
            startForResult(RemoteControlFragment.newInstance(selectedTemplate.getPosition(), false),
                    26);
        }
    }
}
