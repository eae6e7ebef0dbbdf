/*
 * Declares an abstract screen whose title text and name list are bound from the layout, while a
 * tap on the save view calls save(), which each subclass supplies.
 */
package com.weltavan.lighting.ui.fragment.device;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment;

public abstract class ControlConfirmationFragment extends BaseFragment {

  @BindView(R.id.title_txt)
  TextView titleView;

  @BindView(R.id.names)
  RecyclerView nameList;

  @OnClick(R.id.txt_save)
  abstract void save();
}
