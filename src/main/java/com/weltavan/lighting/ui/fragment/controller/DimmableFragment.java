/*
 * Dimmer screen: a circular SeekArc with plus and minus buttons sets a brightness from 0 to 100.
 * Moving the arc sends live commands at progress/100. Releasing the arc or tapping plus or minus
 * goes through sendLevel, which builds the values array, stores it in commandJson and the result
 * extras, and calls saveCommand. loadData sets the arc from the first saved "pwmValues" entry, and
 * updateProgressViews hides plus at 100 and minus at 0.
 */
package com.weltavan.lighting.ui.fragment.controller;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.util.AppUtils;
import com.orhanobut.logger.Logger;
import com.triggertrap.seekarc.SeekArc;

import org.json.JSONArray;

public class DimmableFragment extends ControllerFragment implements SeekArc.OnSeekArcChangeListener {
    @BindView(R.id.seekarc)
    SeekArc seekArc;
    @BindView(R.id.plus)
    ImageView plusImage;
    @BindView(R.id.minus)
    ImageView minusImage;
    @BindView(R.id.txt_progress)
    TextView progressText;
    /**
     * Saved brightness on a 0..1 scale; 1.0 when nothing is saved.
     */
    float brightness;

    public static DimmableFragment newInstance(ControlTarget controllable, Group group) {
        DimmableFragment fragment = new DimmableFragment();
        Bundle args = new Bundle();
        args.putParcelable("controllable", controllable);
        if (group != null)
            args.putParcelable("group", group);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void loadData() {
        super.loadData();
        try {
            if (commandJson.has("pwmValues")) {
                JSONArray arr = commandJson.getJSONArray("pwmValues");
                values = AppUtils.jsonToFloatArray(arr);
                // E.g. saved values starting with 0.4 give brightness 0.4 and arc progress 40
                // below.
                brightness = values[0];
            }
        } catch (Exception e) {
            Logger.e(e, "Failed to get command values");
        }
        // Set so the setProgress below passes the gateway check in onProgressChanged and sends the
        // restored level.
        dirty = true;
        seekArc.setProgress((int) (brightness * 100.0f));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_dimmable;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // mutate gives each icon its own drawable state, so the tint does not change other users
        // of the same drawable.
        plusImage.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        minusImage.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        seekArc.setOnSeekArcChangeListener(this);
        brightness = 1.0f;
    }

    @Override
    public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
        updateProgressViews(progress);
        // Without a gateway every step is sent at once; with one, only the first step after dirty
        // was set is sent.
        if (LightingQueries.needsSetup(getContext()) || !LightingQueries.hasGatewayChannel()) {
            AppUtils.sendCommandNoLabel(getContext(), true, commander, controllable, (float) progress / 100.0f);
        } else {
            if (dirty) {
                AppUtils.sendCommandNoLabel(getContext(), true, commander, controllable, (float) progress / 100.0f);
                dirty = false;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekArc seekArc) {

    }

    @Override
    public void onStopTrackingTouch(SeekArc seekArc) {
        // With a gateway the final level is sent on release, because steps during the drag were
        // held back.
        if (!LightingQueries.needsSetup(getContext()) && LightingQueries.hasGatewayChannel())
            AppUtils.sendCommandNoLabel(getContext(), true, commander, controllable, seekArc.getProgress() / 100.0f);
        sendLevel(seekArc.getProgress());
    }

    private void updateProgressViews(int progress) {
        // Each button is hidden at the end it moves toward, though plus and minus still wrap if
        // reached.
        if (progress == 0) {
            minusImage.setVisibility(View.GONE);
        } else {
            minusImage.setVisibility(View.VISIBLE);
        }
        if (progress == 100) {
            plusImage.setVisibility(View.GONE);
        } else {
            plusImage.setVisibility(View.VISIBLE);
        }
        progressText.setText(progress + "");
    }

    @OnClick
    void plus() {
        int progress = seekArc.getProgress();
        dirty = true;
        // Wraps around: 100 goes to 0; any other value steps up by one, e.g. 42 becomes 43.
        if (progress == 100) {
            seekArc.setProgress(0);
        } else {
            seekArc.setProgress(progress + 1);
        }
        // Reads the arc after setProgress, so the wrapped or stepped value is what gets saved.
        sendLevel(seekArc.getProgress());
    }

    @OnClick
    void minus() {
        dirty = true;
        int progress = seekArc.getProgress();
        // Wraps around: 0 goes to 100; any other value steps down by one.
        if (progress == 0) {
            seekArc.setProgress(100);
        } else {
            seekArc.setProgress(progress - 1);
        }
        sendLevel(seekArc.getProgress());
    }

    protected void sendLevel(int progress) {
        // Converts progress to a 0..1 level for the device's type and channel, e.g. 40 gives 0.4.
        values =
                AppUtils.expandChannelValues(controllable.getType(), controllable.getChannel(), progress / 100.0f);
        // Scales 0..100 to a byte, e.g. 100 gives 255 and 40 gives 102, repeated three times as a
        // grey hex colour.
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
}
