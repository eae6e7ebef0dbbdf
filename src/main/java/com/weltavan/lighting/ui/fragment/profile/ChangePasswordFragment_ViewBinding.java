package com.weltavan.lighting.ui.fragment.profile;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.a.a_2;
import butterknife.a.b_2;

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
        target.titleView = b_2.c(source, R.id.title_txt, "field 'titleView'", TextView.class);
        target.newPasswordText = b_2.c(source, R.id.txt_new_password, "field 'newPasswordText'", EditText.class);
        View view = b_2.b(source, R.id.txt_save, "method 'updatePassword'");
        saveButton = view;

        view.setOnClickListener(new a_2()
        {
            @Override
            public void a(View v)
            {
                target.updatePassword();
            }

        });
    }

    @Override
    public void unbind()
    {
        ChangePasswordFragment target = this.target;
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
