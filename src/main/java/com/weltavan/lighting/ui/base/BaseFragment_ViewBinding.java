/*
 * Wires the optional img_back view in a BaseFragment layout to clickBack through a ButterKnife
 * DebouncingOnClickListener, and removes that listener on unbind; layouts without img_back simply
 * get no handler.
 */
package com.weltavan.lighting.ui.base;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.weltavan.lighting.R;

public class BaseFragment_ViewBinding implements Unbinder {
    private BaseFragment target;

    private View backView;

    public BaseFragment_ViewBinding(final BaseFragment target, View source) {
        this.target = target;

        View view;
        view = source.findViewById(R.id.img_back);
        if (view != null) {
            backView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.clickBack();
                }
            });
        }
    }

    @Override
    public void unbind() {
        // A second unbind throws; subclass bindings call this after clearing their own fields, so
        // it runs last.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target = null;

        if (backView != null) {
            backView.setOnClickListener(null);
            backView = null;
        }
    }
}
