/*
 * Binds PolicyFragment's WebView field from the layout after the base binding runs; unbind clears
 * that field and the target before delegating to the base class. A second unbind throws
 * IllegalStateException because target is already null.
 */
package com.weltavan.lighting.ui.fragment.login;

import android.view.View;
import android.webkit.WebView;

import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class PolicyFragment_ViewBinding extends BaseFragment_ViewBinding {
    private PolicyFragment target;

    public PolicyFragment_ViewBinding(PolicyFragment target, View source) {
        super(target, source);

        this.target = target;

        // Throws at bind time if the layout lacks policy_content or that view is not a WebView.
        target.policyView = Utils.findRequiredViewAsType(source, R.id.policy_content, "field 'policyView'", WebView.class);
    }

    @Override
    public void unbind() {
        PolicyFragment target = this.target;
        if (target==null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.policyView = null;
            super.unbind();
        }
    }
}
