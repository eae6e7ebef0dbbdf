/*
 * Finds the six views TemplatesFragment uses, stores them in its fields and routes clicks on the
 * select button to selectTemplate. unbind reverses both, nulling the fields and removing the click
 * listener.
 */
package com.weltavan.lighting.ui.fragment.profile;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltavan.lighting.R;
import com.weltavan.lighting.libs.ripple.RippleButton;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.gtomato.android.ui.widget.CarouselView;

public class TemplatesFragment_ViewBinding extends BaseFragment_ViewBinding {
  private TemplatesFragment target;

  /**
   * Kept so that unbind() can detach the click listener it attached.
   */
  private View selectView;

  public TemplatesFragment_ViewBinding(final TemplatesFragment target, View source) {
    super(target, source);

    this.target = target;

    target.templates = Utils.findRequiredViewAsType(source, R.id.templates, "field 'templates'", CarouselView.class);
    target.titleText = Utils.findRequiredViewAsType(source, R.id.title_txt, "field 'titleText'", TextView.class);
    target.templateTitleText = Utils.findRequiredViewAsType(source, R.id.txt_template_title, "field 'templateTitleText'", TextView.class);
    target.templateDescriptionText = Utils.findRequiredViewAsType(source, R.id.txt_template_description, "field 'templateDescriptionText'", TextView.class);
    View view;
    // The select button is both a field and a click target, so it is found once and then cast for
    // the field.
    view = Utils.findRequiredView(source, R.id.btn_select, "field 'selectButton' and method 'selectTemplate'");
    target.selectButton = Utils.castView(view, R.id.btn_select, "field 'selectButton'", RippleButton.class);
    selectView = view;
    // DebouncingOnClickListener drops a click that arrives before the main thread has run the
    // re-enable callback posted by the previous one, so a fast double tap calls selectTemplate
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.selectTemplate();
      }
    });
    target.bottomSheetLayout = Utils.findRequiredViewAsType(source, R.id.layout_bottom, "field 'bottomSheetLayout'", BottomSheetLayout.class);
  }

  @Override
  public void unbind() {
    TemplatesFragment target = this.target;
    // A second unbind throws because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.templates = null;
    target.titleText = null;
    target.templateTitleText = null;
    target.templateDescriptionText = null;
    target.selectButton = null;
    target.bottomSheetLayout = null;

    // Removing the listener also drops its hold on the fragment, which the anonymous class
    // captured.
    selectView.setOnClickListener(null);
    selectView = null;

    super.unbind();
  }
}
