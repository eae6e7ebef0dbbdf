/*
 * Shows a grid of colour swatches, each with an optional text label, and reports taps and optional
 * long-presses to one listener by position. The selected index is kept here only so that binding
 * can draw a black border around that swatch. Changing the selection or a colour does not redraw
 * anything by itself: the caller must notify the changed positions.
 */
package com.weltavan.lighting.ui.fragment.controller.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.libs.customview.colorpicker.ColorPanelView;
import com.weltavan.lighting.model.Channel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {
	private List<Channel> colors;
	private Context context;
	private OnColorClickListener listener;
	private Map<Integer, ColorViewHolder> holders;
	/**
	 * A value of -1 matches no position, so every swatch gets the plain line-coloured border until
	 * a selection is set.
	 */
	private int selectedIndex = -1; // none selected
	private boolean longClickEnabled;

	public ColorAdapter(Context context, List<Channel> colors, boolean doLongClick, OnColorClickListener colorClickListener) {
		this.context = context;
		this.colors = colors;
		longClickEnabled = doLongClick;
		listener = colorClickListener;
		holders = new HashMap<>();
	}
	/**
	 * Create a new {@link RecyclerView.ViewHolder} (invoked by the layout manager)
	 */
	@Override
	public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.adapter_color_item, parent, false);
		return new ColorViewHolder(view);
	}

	/**
	 * Editing a colour also moves the selection to it, so after a long-press the edited swatch is
	 * the one drawn with the black border once it is notified.
	 */
	public void setColorAt(int index, int color) {
		setSelectedIndex(index);
		colors.get(index).setColor(color);
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	/**
	 * Size of item set
	 */
	@Override
	public int getItemCount() {
		// A null list counts as empty, so the grid shows nothing instead of failing.
		return colors != null? colors.size() : 0;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public void onBindViewHolder(ColorViewHolder holder, int position) {
		if (colors.size() > 0) {
			// holder is (re)cycled (access by position)
			Channel item = colors.get(position);
			holder.swatch.setColor(item.getColor());
			String label = item.getLabel();
			if (label == null || label.isEmpty()) {
				holder.label.setVisibility(View.GONE);
			} else {
				holder.label.setVisibility(View.VISIBLE);
				holder.label.setText(label);
			}
			// determine border for selection, anyway
			holder.swatch.setBorderColor(position == selectedIndex? 0xFF000000 : context.getResources().getColor(R.color.color_line));
			holders.put(position, holder);
		}
	}

	class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		private ColorPanelView swatch;
		private TextView label;

		private ColorViewHolder(View itemView) {
			super(itemView);

			swatch = itemView.findViewById(R.id.cpv_color_panel_view);
			label = itemView.findViewById(R.id.txt_label);

			swatch.setOnClickListener(this);

			// Long-press is wired only when the adapter was built with it enabled, so without it
			// onLongClick is never reached.
			if (longClickEnabled) {
				swatch.setOnLongClickListener(this);
			}
		}

		@Override
		public void onClick(View v) {
			int pos = getAdapterPosition();
			// The position can be NO_POSITION while the item is being removed or rebound, and
			// reading the list with it would fail.
			if (pos == RecyclerView.NO_POSITION) {
				return;
			}
			Channel color = colors.get(pos);
			// The long-click flag is passed as the fromUser argument, so that value reflects how
			// the adapter was built, not where the tap came from.
			listener.onColorSelected(longClickEnabled, pos, color);
		}

		@Override
		public boolean onLongClick(View v) {
			int pos = getAdapterPosition();
			if (pos == RecyclerView.NO_POSITION) {
				// Returning true even when no position is found consumes the long-press, so no
				// plain click follows it.
				return true;
			}
			listener.onColorLongPress(pos);
			return true;
		}
	}

	public interface OnColorClickListener {
		void onColorSelected(boolean fromUser, int position, Channel color);
		void onColorLongPress(int position);
	}
}
