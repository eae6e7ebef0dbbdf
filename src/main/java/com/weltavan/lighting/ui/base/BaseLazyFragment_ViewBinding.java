/*
 * Same wiring as BaseFragment_ViewBinding but for BaseLazyFragment: when the source contains
 * img_back, its clicks call the subclass's clickBack, and unbind detaches that listener.
 */
package com.weltavan.lighting.ui.base;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.weltavan.lighting.R;

public class BaseLazyFragment_ViewBinding implements Unbinder {
    private BaseLazyFragment target;

    private View backView;

    public BaseLazyFragment_ViewBinding(final BaseLazyFragment target, View source) {
        this.target = target;

        View view;
        view = source.findViewById(R.id.img_back);
        // findViewById returns null when the layout has no img_back, leaving backView null so
        // unbind skips it.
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
        // Throws on a repeated unbind, because target is cleared by the first one.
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
