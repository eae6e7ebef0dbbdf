/*
 * Extends the base binding to also bind the datePicker field to the view with id date_picker;
 * unbind clears that field and then runs the base unbind for img_back.
 */
package com.weltavan.lighting.ui.common;

import android.view.View;
import android.widget.DatePicker;

import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class DateFragment_ViewBinding extends BaseFragment_ViewBinding {
    /**
     * Kept apart from the base class's private target so each level can detect a repeated unbind.
     */
    private DateFragment target2;

    public DateFragment_ViewBinding(DateFragment target2, View source) {
        super(target2, source);
        this.target2 = target2;
        target2.datePicker = Utils.findRequiredViewAsType(source, R.id.date_picker, "field 'datePicker'", DatePicker.class);
    }

    @Override
    public void unbind() {
        DateFragment target2 = this.target2;
        if (target2 == null) throw new IllegalStateException("Bindings already cleared.");
        this.target2 = null;

        target2.datePicker = null;

        super.unbind();
    }
}
