/*
 * Color control screen made of a color picker and two five-column grids, one of built-in preset
 * colors and one of user-preferred slots, all feeding the same path. A picked or tapped color goes
 * to onColorChanged, which applies it at once or only when dirty is set. applyColor converts the
 * color to channel values, records them in commandExtras and sends them live. sendValues then
 * writes those values into commandJson and saves the command. Long-pressing a preferred slot
 * stores the current color there, and restoreState rebuilds the color and intensity from saved
 * values.
 */
package com.weltavan.lighting.ui.fragment.controller;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.libs.customview.colorpicker.ColorPanelView;
import com.weltavan.lighting.libs.customview.colorpicker.ColorPickerViewClick;
import com.weltavan.lighting.model.ControlTarget;
import com.weltavan.lighting.model.Channel;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.ui.fragment.controller.adapters.ColorAdapter;
import com.weltavan.lighting.util.AppUtils;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class RGBFragment extends ControllerFragment implements ColorAdapter.OnColorClickListener, ColorPickerViewClick.OnColorPickListener {
  @BindView(R.id.colorpicker)
  ColorPickerViewClick colorPickerView;
  @BindView(R.id.preferredColors)
  RecyclerView preferredColors;
  @BindView(R.id.predefined_colors)
  RecyclerView predefinedColors;
  @BindView(R.id.selected_color)
  ColorPanelView selectedColor;
  @BindView(R.id.img_back)
  ImageView backImage;
  @BindView(R.id.img_switch)
  ImageView switchImage;
  /**
   * The preferred adapter owns the grid of saved slots and the predefined adapter owns the preset
   * grid. onColorSelected keeps a highlight in at most one of the two.
   */
  protected ColorAdapter preferredAdapter;
  protected ColorAdapter predefinedAdapter;

  /**
   * Level sent with every color, in the range 0 to 1. This class sets it only from saved values or
   * to 0 in initViews.
   */
  protected float intensity;
  /**
   * The current color as six uppercase hex digits with no alpha and no '#', for example "FF8000"
   * as applyColor writes it.
   */
  protected String currentHex;
  /**
   * Preferred slots as "#RRGGBBFF" strings, one per cell of the preferred grid.
   */
  protected List<String> preferredColorList;
  protected boolean switchEnabled;

  public static RGBFragment newInstance(ControlTarget controllable, Group group, boolean enableSwitch) {
    RGBFragment fragment = new RGBFragment();
    Bundle args = new Bundle();
    args.putParcelable("controllable", controllable);
    if (group != null) {
      args.putParcelable("group", group);
    }
    args.putBoolean("enableswitch", enableSwitch);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_rgb;
  }

  protected int[] getPresetColors() {
    Resources resources = getResources();
    return resources.getIntArray(R.array.colors);
  }

  /**
   * Turns currentHex back into a color: "FF8000" gives r 255, g 128 and b 0. dirty is set first so
   * that the gated path in onColorChanged applies the color even in gateway mode.
   */
  protected void applyCurrentColor() {
    int r, g, b;

    r = Integer.valueOf(currentHex.substring(0, 2), 16);
    g = Integer.valueOf(currentHex.substring(2, 4), 16);
    b = Integer.valueOf(currentHex.substring(4), 16);

    int c = Color.rgb(r, g, b);
    dirty = true;
    onColorChanged(c);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle arguments = getArguments();
    switchEnabled = arguments.getBoolean("enableswitch");
  }

  @OnClick
  void switchToPlayer() {
    // Opens the music player for the same target, without its group.
    start(MonsterFragment.newInstance(controllable, null));
  }

  @Override
  public void onColorChanged(int newColor) {
    // With setup done and a gateway channel present, picker movement is only applied when
    // dirty is set; otherwise every change is applied at once.
    if (!LightingQueries.needsSetup(getContext()) && LightingQueries.hasGatewayChannel()) {
      if (dirty) {
        applyColor(newColor);
        dirty = false;
      }
    } else {
      applyColor(newColor);
    }
  }

  /**
   * A live send only: the values are recorded and sent but not saved, because saving happens in
   * sendValues.
   */
  protected void applyColor(int newColor) {
    selectedColor.setColor(newColor);
    int r, g, b;
    // Masking drops the alpha byte, so 0xFF336699 becomes "336699", which gives r 0x33, g 0x66 and
    // b 0x99 before each is scaled to the range 0 to 1.
    currentHex = String.format("%06X", (0xFFFFFF & newColor));
    r = Integer.valueOf(currentHex.substring(0, 2), 16);
    g = Integer.valueOf(currentHex.substring(2, 4), 16);
    b = Integer.valueOf(currentHex.substring(4), 16);
    values = AppUtils.expandChannelValues(controllable.getType(), controllable.getChannel(),
      r / 255.0f, g / 255.0f, b / 255.0f, intensity);

    commandExtras.putString("color", currentHex);
    commandExtras.putFloatArray("values", values);
    AppUtils.sendCommandNoLabel(getContext(), true, commander, controllable,
      r / 255.0f, g / 255.0f, b / 255.0f, intensity);
  }

  @Override
  public void onColorConfirmed(int newColor) {
    // In gateway mode live movement may have been skipped, so the final color is applied
    // unconditionally. Otherwise it was already applied during the drag. In both cases the result
    // is then saved.
    if (!LightingQueries.needsSetup(getContext()) && LightingQueries.hasGatewayChannel()) {
      applyColor(newColor);
    }
    sendValues();
  }

  @Override
  public void onColorSelected(boolean fromTabView, int position, Channel data) {
    int c = data.getColor();
    // A preferred slot holding -1 is ignored, while preset colors always go through.
    if (c != -1 || !fromTabView) {
      ColorAdapter colorAdapter, otherAdapter;
      // fromTabView chooses the preferred grid as the one being selected in. The other grid loses
      // any selection, so only one cell is highlighted across both grids.
      if (fromTabView) {
        colorAdapter = preferredAdapter;
        otherAdapter = predefinedAdapter;
      } else {
        colorAdapter = predefinedAdapter;
        otherAdapter = preferredAdapter;
      }

      int selectedPosition = colorAdapter.getSelectedIndex();
      if (position != selectedPosition) {
        colorAdapter.setSelectedIndex(position);
        colorAdapter.notifyItemChanged(selectedPosition);
        colorAdapter.notifyItemChanged(position);
      }
      selectedPosition = otherAdapter.getSelectedIndex();
      if (selectedPosition != -1) {
        otherAdapter.setSelectedIndex(-1);
        otherAdapter.notifyItemChanged(selectedPosition);
      }

      // dirty makes onColorChanged apply the tapped color even in gateway mode, and the result is
      // saved straight away.
      dirty = true;
      onColorChanged(c);
      sendValues();
    }
  }

  protected void sendValues() {
    try {
      // The values array is written as pwmValues for restoreState to read back. If that write
      // fails, the error is only logged and the command is still saved.
      commandJson.put("pwmValues", AppUtils.floatArrayToJson(values));
    } catch (Exception e) {
      Logger.e(e, "failed to put values");
    }
    saveCommand("Control");
  }

  @Override
  public void onColorLongPress(int position) {
    // Stores the current color in the pressed preferred slot. The cell is recolored, and the
    // previously selected cell and the pressed cell are redrawn. The slot string ends in FF, and
    // initViews reads back its first seven characters, so "#336699FF" gives "#336699". The list is
    // then written to the target and persisted.
    int prePosition = preferredAdapter.getSelectedIndex();
    try {
      int c = Color.parseColor("#" + currentHex);
      preferredAdapter.setColorAt(position, c);
      if (position != prePosition) {
        preferredAdapter.notifyItemChanged(prePosition);
      }
      preferredAdapter.notifyItemChanged(position);
      preferredColorList.set(position, "#" + currentHex + "FF");
      controllable.setPreferValues(preferredColorList);
      controllable.saveEventually();
    } catch (Exception e) {
      Logger.e(e, "Failed to save preferred color");
    }
  }

  @Override
  protected void restoreState() {
    super.restoreState();
    try {
      // pwmValues holds red, green, blue and intensity, each from 0 to 1, so it needs at least
      // four entries. Each color is scaled to 0 to 255 and written as hex, so 0.5 gives 127.
      if (commandJson.has("pwmValues")) {
        values = AppUtils.jsonToFloatArray(commandJson.getJSONArray("pwmValues"));
        currentHex = AppUtils.toHexByte((int) (255 * values[0])) +
          AppUtils.toHexByte((int) (255 * values[1])) +
          AppUtils.toHexByte((int) (255 * values[2]));
        intensity = values[3];
      }
    } catch (Exception e) {
      Logger.e(e, "Failed to get command values");
    }
    // Runs even when no values were saved, and then re-applies whatever currentHex already holds.
    applyCurrentColor();
  }

  @Override
  protected void initViews() {
    super.initViews();
    backImage.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
    if (switchEnabled) {
      switchImage.setVisibility(View.VISIBLE);
      switchImage.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
    } else {
      switchImage.setVisibility(View.GONE);
    }
    colorPickerView.setColorListener(this);

    // Saved preferred strings overwrite the resource defaults slot by slot, so the saved list can
    // be no longer than the preferred_colors array.
    int predefinedColorArray[] = getPresetColors();
    int savedColorArray[] = getResources().getIntArray(R.array.preferred_colors);
    preferredColorList = controllable.getPreferValues();
    if (preferredColorList != null) {
      for (int i = 0; i < preferredColorList.size(); i++) {
        String c = preferredColorList.get(i);
        savedColorArray[i] = Color.parseColor(c.substring(0, 7));
      }
    } else {
      // With no saved slots, five white entries are created in the same "#RRGGBBFF" shape that
      // onColorLongPress writes.
      preferredColorList = new ArrayList<>();
      for (int i = 0; i < 5; i++) {
        preferredColorList.add("#FF" + "FFFFFF");
      }
    }
    int glmCount = 5;

    predefinedAdapter = new ColorAdapter(getContext(), AppUtils.createChannelList(predefinedColorArray, null), false, this);
    preferredAdapter = new ColorAdapter(getContext(), AppUtils.createChannelList(savedColorArray, null), true, this);
    predefinedColors.setAdapter(predefinedAdapter);
    GridLayoutManager glm = new GridLayoutManager(getHostContext(), glmCount);
    predefinedColors.setLayoutManager(glm);
    predefinedColors.setHasFixedSize(true);
    preferredColors.setAdapter(preferredAdapter);
    glm = new GridLayoutManager(getHostContext(), glmCount);
    preferredColors.setLayoutManager(glm);
    preferredColors.setHasFixedSize(true);
    // The screen starts from white at intensity 0 until restoreState or a selection changes them.
    currentHex = String.format("%06X", (0xFFFFFF & 0xFFFFFF));
    intensity = 0f;
  }
}
