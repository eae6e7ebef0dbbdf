/*
 * Builds the ordered setup steps for one Control from string resources and works out its
 * per-channel weights on first use. Steps 1, 2 and 4 are always added, and step 3 only when
 * needsGamma is true, so the list holds three or four entries. Guides sort by their Control's
 * name.
 */
package com.weltavan.lighting.model;

import android.content.Context;

import com.weltavan.lighting.R;
import com.weltavan.lighting.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class SetupGuide implements Comparable<SetupGuide> {

    private Control device;
    private String title;
    private List<DeviceItem> steps;
    private float[] weights;

    public SetupGuide(Control device, boolean needsGamma, Context context) {
        this.device = device;
        this.steps = new ArrayList<>();
        // Step 1 has no processing text and no failed text, both passed as null; step 3 also has
        // no failed text.
        steps.add(new DeviceItem(1, context.getResources().getString(R.string.step_1), null,
                context.getResources().getString(R.string.step_1_ready), null));
        steps.add(new DeviceItem(2, context.getResources().getString(R.string.step_2),
                context.getResources().getString(R.string.step_2_processing),
                context.getResources().getString(R.string.step_2_ready),
                context.getResources().getString(R.string.step_2_failed)));
        // Without gamma the numbers jump from 2 to 4, so a step's number is not its index in the
        // list.
        if (needsGamma) {
            steps.add(new DeviceItem(3, context.getResources().getString(R.string.step_3),
                    context.getResources().getString(R.string.step_3_processing),
                    context.getResources().getString(R.string.step_3_ready), null));
        }
        steps.add(new DeviceItem(4, context.getResources().getString(R.string.step_4),
                context.getResources().getString(R.string.step_4_processing),
                context.getResources().getString(R.string.step_4_ready),
                context.getResources().getString(R.string.step_4_failed)));
    }

    @Override
    public int compareTo(SetupGuide another) {
        return this.device.compareTo(another.getDevice());
    }

    public String getTitle() {
        // Stays null until setTitle is called, because the constructor never sets it.
        return title;
    }

    public Control getDevice() {
        return device;
    }

    public List<DeviceItem> getSteps() {
        return steps;
    }

    public float[] getWeights() {
        if (weights == null) {
            // Computed on the first call from the device's type and channel with 1 as the value,
            // then cached. setWeights replaces the cached array, and setting null makes the next
            // call compute it again.
            this.weights = AppUtils.expandChannelValues(device.getType(), device.getChannel(), 1F);
        }
        return weights;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWeights(float[] weights) {
        this.weights = weights;
    }
}
