/*
 * Wires the ChangePasswordFragment title and password fields to their views by ID and sends clicks
 * on the save view to updatePassword. Construction fails if either required view is absent or has
 * the wrong type. unbind clears the fields and the listener, and throws IllegalStateException when
 * it is called twice.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;

public class ChangePasswordFragment_ViewBinding extends BaseFragment_ViewBinding
{
    private ChangePasswordFragment target;
    private View saveButton;

    public ChangePasswordFragment_ViewBinding(final ChangePasswordFragment target, View source)
    {
        super(target, source);
        this.target = target;
        target.titleView = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleView'", TextView.class);
        target.newPasswordText = Utils.findRequiredViewAsType(source, R.id.txt_new_password, "field 'newPasswordText'", EditText.class);
        View view = Utils.findRequiredView(source, R.id.txt_save, "method 'updatePassword'");
        saveButton = view;

        // The debouncing listener ignores quick repeated taps on save.
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                target.updatePassword();
            }

        });
    }

    @Override
    public void unbind()
    {
        ChangePasswordFragment target = this.target;
        // A null target means the bindings were already cleared.
        if (target != null)
        {
            this.target = null;
            target.titleView = null;
            target.newPasswordText = null;

            saveButton.setOnClickListener(null);
            saveButton = null;
            super.unbind();

            return;
        } else
        {
            throw new IllegalStateException("Bindings already cleared.");
        }
    }

}
