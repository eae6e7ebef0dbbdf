/*
 * Curtain control screen: a seek bar, on and off buttons and a stop button drive the device
 * through the commander. Moving the slider sends live commands. Releasing the slider or tapping on
 * or off passes the position to sendLevel, which builds the values array, stores it in commandJson
 * and the result extras, and calls saveCommand. loadData sets the slider from the saved
 * "pwmValues", and initViews labels the on and off buttons from the device's product category.
 */
package com.weltavan.lighting.ui.fragment.controller;

import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.ui.common.AlphaButton;
import com.weltavan.lighting.util.AppUtils;
import com.orhanobut.logger.Logger;

import org.json.JSONArray;

public class CurtainFragment extends ControllerFragment implements SeekBar.OnSeekBarChangeListener {
    @BindView(R.id.seekbar)
    SeekBar seekBar;
    @BindView(R.id.txt_seekbar)
    TextView seekbarText;
    @BindView(R.id.btn_on)
    AlphaButton onButton;
    @BindView(R.id.btn_off)
    AlphaButton offButton;
    @BindView(R.id.btn_stop)
    AlphaButton stopButton;
    /**
     * First saved channel value; stays 1.0 unless loadData finds saved "pwmValues".
     */
    float brightness;

    public static CurtainFragment newInstance(ControlTarget controllable, Group group) {
        CurtainFragment fragment = new CurtainFragment();
        Bundle args = new Bundle();
        args.putParcelable("controllable", controllable);
        // The group is optional; without it ControllerFragment reads null and hides the save
        // button.
        if (group != null)
            args.putParcelable("group", group);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_curtain;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateSeekbarText(progress);
        // Without a gateway every change is sent at once; with one, only the first change after
        // dirty was set is sent, so setProgress calls from loadData and the buttons still reach
        // the device.
        if (LightingQueries.needsSetup(getContext()) || !LightingQueries.hasGatewayChannel()) {
            AppUtils.sendCommandNoLabel(getContext(), true, commander, controllable, (float) progress / 255.0f);
        } else {
            if (dirty) {
                AppUtils.sendCommandNoLabel(getContext(), true, commander, controllable, (float) progress / 255.0f);
                dirty = false;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // With a gateway the final position is sent on release, because changes during the drag
        // were held back.
        if (!LightingQueries.needsSetup(getContext()) && LightingQueries.hasGatewayChannel())
            AppUtils.sendCommandNoLabel(getContext(), true, commander, controllable, (float) seekBar.getProgress() / 255.0f);
        sendLevel(seekBar.getProgress());
    }

    private void updateSeekbarText(int progress) {
        seekbarText.setText(progress + "%");
    }

    @OnClick
    void offClicked() {
        dirty = true;
        // If the position changes, setProgress calls onProgressChanged, which sends the command
        // because dirty was just set; sendLevel then records and saves it.
        seekBar.setProgress(0);
        sendLevel(0);
    }

    @OnClick
    void onClicked() {
        dirty = true;
        seekBar.setProgress(100);
        sendLevel(100);
    }

    @OnClick
    void stopClicked() {
        // Stop skips sendLevel, so it changes neither values nor the saved state.
        AppUtils.sendCommand(getContext(), commander, controllable, "Stop", true, 0.0f);
    }

    protected void sendLevel(int progress) {
        values =
                AppUtils.expandChannelValues(controllable.getType(), controllable.getChannel(), progress / 255.0f);
        // Scales progress from 0..100 to a byte, e.g. 50 gives (int) 127.5 = 127, repeated three
        // times as a grey hex colour.
        int colorValue = (int) ((float) progress * 255.0f / 100.0f);
        commandExtras.putString("color", AppUtils.toHexByte(colorValue) + AppUtils.toHexByte(colorValue) + AppUtils.toHexByte(colorValue));
        commandExtras.putFloatArray("values", values);
        try {
            // A JSON error is only logged; saveCommand still runs.
            commandJson.put("pwmValues", AppUtils.floatArrayToJson(values));
        } catch (Exception e) {
            Logger.e(e, "failed to put values");
        }
        saveCommand("Control");
    }

    @Override
    protected void loadData() {
        super.loadData();
        try {
            if (commandJson.has("pwmValues")) {
                JSONArray arr = commandJson.getJSONArray("pwmValues");
                values = AppUtils.jsonToFloatArray(arr);
                // Only the first channel sets brightness; an empty array throws here, which is
                // logged, and brightness keeps its default.
                brightness = values[0];
            }
        } catch (Exception e) {
            Logger.e(e, "Failed to get command values");
        }
        // Set so the setProgress below passes the gateway check in onProgressChanged once.
        dirty = true;
        seekBar.setProgress((int) (brightness * 255.0f));
    }

    @Override
    protected void initViews() {
        super.initViews();
        seekBar.setOnSeekBarChangeListener(this);
        brightness = 1.0f;
        // Falls back to the generic on and off strings when no product category matches the device
        // type.
        Product product = LightingQueries.getCategory(controllable.getType());
        if (product != null) {
            onButton.setText(product.getOnName());
            offButton.setText(product.getOffName());
        } else {
            onButton.setText(R.string.on);
            offButton.setText(R.string.off);
        }
    }
}
