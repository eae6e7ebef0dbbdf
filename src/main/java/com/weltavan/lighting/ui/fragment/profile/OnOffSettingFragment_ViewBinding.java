/*
 * Binds OnOffSettingFragment's views from the inflated layout and wires the program text to the
 * fragment's program method. The constructor looks up each required view and throws if one is
 * missing or has the wrong type. unbind clears the fields and the click listener and may run only
 * once.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class OnOffSettingFragment_ViewBinding extends BaseFragment_ViewBinding {
    private OnOffSettingFragment target;

    private View programClickView;

    public OnOffSettingFragment_ViewBinding(final OnOffSettingFragment target, View source) {
        super(target, source);

        this.target = target;

        target.titleText = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleText'",
                TextView.class);
        target.buttons = Utils.findRequiredViewAsType(source, R.id.buttons, "field 'buttons'",
                RecyclerView.class);
        target.types = Utils.findRequiredViewAsType(source, R.id.types, "field 'types'",
                RecyclerView.class);
        // The program text is both a bound field and the click target, so it is fetched once and
        // then cast.
        View view = Utils.findRequiredView(source, R.id.txt_program, "field 'programText' and method 'program'");
        target.programText = Utils.castView(view, R.id.txt_program, "field 'programText'",
                TextView.class);
        programClickView = view;
        // The debouncing listener ignores further taps until the main thread re-enables it, so a
        // burst of taps opens one dialog.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.program();
            }
        });
    }

    @Override
    public void unbind() {
        OnOffSettingFragment target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.titleText = null;
            target.buttons = null;
            target.types = null;
            target.programText = null;
            programClickView.setOnClickListener(null);
            programClickView = null;
            super.unbind();
        }
    }
}
