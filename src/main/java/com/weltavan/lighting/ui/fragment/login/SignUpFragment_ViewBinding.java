/*
 * Binds SignUpFragment's views from the inflated layout and wires the policy text and the sign-up
 * button to viewPolicy and signup. unbind reverses this: it clears the fragment's fields and click
 * listeners, then calls the base unbind.
 */
package com.weltavan.lighting.ui.fragment.login;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.libs.ripple.RippleButton;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;
import com.hbb20.CountryCodePicker;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;

public class SignUpFragment_ViewBinding extends BaseFragment_ViewBinding {
  private SignUpFragment target;

  /**
   * The clicked views are kept so unbind can remove their listeners after the fragment's fields
   * are cleared.
   */
  private View policyClickView;

  private View signupClickView;

  public SignUpFragment_ViewBinding(SignUpFragment target, View source) {
    super(target, source);

    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the layout or the view has a
    // different type, so layout changes fail here at bind time.
    target.nameText = Utils.findRequiredViewAsType(source, R.id.edit_name, "field 'nameText'", EditText.class);
    target.passwordText = Utils.findRequiredViewAsType(source, R.id.edit_pass, "field 'passwordText'", EditText.class);
    target.emailText = Utils.findRequiredViewAsType(source, R.id.edit_email, "field 'emailText'", EditText.class);
    target.countryPicker = Utils.findRequiredViewAsType(source, R.id.ccp, "field 'countryPicker'", CountryCodePicker.class);
    target.mobileNoText = Utils.findRequiredViewAsType(source, R.id.mobile_no, "field 'mobileNoText'", EditText.class);
    View view;
    // One lookup serves both the field and the click handler, so the same view object gets the
    // cast and the listener.
    view = Utils.findRequiredView(source, R.id.txt_policy, "field 'policyView' and method 'viewPolicy'");
    target.policyView = Utils.castView(view, R.id.txt_policy, "field 'policyView'", TextView.class);
    policyClickView = view;
    // DebouncingOnClickListener drops a repeated click that arrives before the first one has been
    // handled, so signup is not started twice by a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.viewPolicy();
      }
    });
    target.agreePolicy = Utils.findRequiredViewAsType(source, R.id.agree_policy, "field 'agreePolicy'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.btn_signup, "field 'signupButton' and method 'signup'");
    target.signupButton = Utils.castView(view, R.id.btn_signup, "field 'signupButton'", RippleButton.class);
    signupClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signup();
      }
    });
    target.mServerSwitch = Utils.findRequiredViewAsType(source, R.id.option_switch, "field 'mServerSwitch'", ToggleSwitch.class);
  }

  /**
   * A second call throws because target is already null; the base unbind runs last, after this
   * class's own bindings are gone.
   */
  @Override
  public void unbind() {
    SignUpFragment target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.nameText = null;
    target.passwordText = null;
    target.emailText = null;
    target.countryPicker = null;
    target.mobileNoText = null;
    target.policyView = null;
    target.agreePolicy = null;
    target.signupButton = null;
    target.mServerSwitch = null;

    policyClickView.setOnClickListener(null);
    policyClickView = null;
    signupClickView.setOnClickListener(null);
    signupClickView = null;

    super.unbind();
  }
}
