/*
 * Compact view that inflates the pin layout into itself and lets callers set the name text shown
 * in it.
 */
package com.weltavan.lighting.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltavan.lighting.R;

public class RemoteControlPinView extends LinearLayout {

    private View root;
    private TextView nameText;

    public RemoteControlPinView(Context context) {
        super(context);
        init(context, null);
    }

    public void setName(String name) {
        nameText.setText(name);
    }

    private void init(Context context, AttributeSet attributeSet) {
        // Passing this as the root attaches the layout's views as children, so the lookup finds
        // the name view among them.
        root = inflate(context, R.layout.layout_remote_control_pin, this);
        nameText = root.findViewById(R.id.name);
    }
}
