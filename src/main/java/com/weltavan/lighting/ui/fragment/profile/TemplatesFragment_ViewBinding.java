package com.weltavan.lighting.ui.fragment.profile;

import android.view.View;
import android.widget.TextView;

import butterknife.a.a_2;
import butterknife.a.b_2;

import com.weltavan.lighting.R;
import com.weltavan.lighting.libs.ripple.RippleButton;
import com.weltavan.lighting.ui.base.BaseFragment_ViewBinding;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.gtomato.android.ui.widget.CarouselView;

/**
 * Binds the views and routes clicks on the select button to selectTemplate.
 */
public class TemplatesFragment_ViewBinding extends BaseFragment_ViewBinding {
  private TemplatesFragment target;

  /**
   * Kept so that a() can detach the click listener it attached.
   */
  private View selectView;

  public TemplatesFragment_ViewBinding(final TemplatesFragment target, View source) {
    super(target, source);

    this.target = target;

    target.templates = b_2.c(source, R.id.templates, "field 'templates'", CarouselView.class);
    target.titleText = b_2.c(source, R.id.title_txt, "field 'titleText'", TextView.class);
    target.templateTitleText = b_2.c(source, R.id.txt_template_title, "field 'templateTitleText'", TextView.class);
    target.templateDescriptionText = b_2.c(source, R.id.txt_template_description, "field 'templateDescriptionText'", TextView.class);
    View view;
    view = b_2.b(source, R.id.btn_select, "field 'selectButton' and method 'selectTemplate'");
    target.selectButton = b_2.a(view, R.id.btn_select, "field 'selectButton'", RippleButton.class);
    selectView = view;
    view.setOnClickListener(new a_2() {
      @Override
      public void a(View clickedView) {
        target.selectTemplate();
      }
    });
    target.bottomSheetLayout = b_2.c(source, R.id.layout_bottom, "field 'bottomSheetLayout'", BottomSheetLayout.class);
  }

  @Override
  public void a() {
    TemplatesFragment target = this.target;
    // Unbinding a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.templates = null;
    target.titleText = null;
    target.templateTitleText = null;
    target.templateDescriptionText = null;
    target.selectButton = null;
    target.bottomSheetLayout = null;

    // Detaching the listener means a click after unbinding can't reach selectTemplate.
    selectView.setOnClickListener(null);
    selectView = null;

    super.a();
  }
}
