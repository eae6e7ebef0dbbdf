/*
 * Shows a list of Calendar days, each as weekday name, day of month and month name, with one
 * position drawn highlighted. selectedPosition starts at 0. A row tap updates it and reports the
 * old and new positions, with that day's Calendar, to a DateSelectionListener, while select(int)
 * sets it and redraws the given row. Each bind picks the highlighted or plain look by comparing
 * the bound position with selectedPosition.
 */
package com.weltavan.lighting.ui.common.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltavan.lighting.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class DateAdapter
        extends RecyclerView.Adapter<DateAdapter.DateViewHolder> {

    private Context context;
    /**
     * Compared on each bind, so a row's look changes only when that row is bound again after this
     * changes.
     */
    private int selectedPosition;
    private List<Calendar> dates;
    private DateSelectionListener listener;

    public DateAdapter(Context context, DateSelectionListener l) {

        this.context = context;
        this.selectedPosition = 0;
        this.listener = l;
    }

    @NonNull
    @Override
    public DateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.adapter_date_item, parent, false);
        return new DateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DateViewHolder holder, int position) {

        // Both branches fill the same text views and differ only in background and text color, so
        // a recycled row always gets a full reset.
        if (position == selectedPosition) {

            bindSelected(holder, position);
        }
        else {
            bindUnselected(holder, position);
        }
    }

    private void bindSelected(@NonNull DateViewHolder holder, int position) {


        Calendar calendar = dates.get(position);

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);

        // "EEEE" gives the full weekday name and "MMMM" the full month name in the default locale;
        // the day of month is shown as a plain number, so 7 shows "7".
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE");

        holder.dayText.setText(dateFormat.format(calendar.getTime()));
        holder.dateText.setText("" + day);

        dateFormat = new SimpleDateFormat("MMMM");

        holder.monthText.setText(dateFormat.format(calendar.getTime()));

        // A focused background with primary-color text marks the selected day.
        holder.itemView.setBackground(context.getDrawable(R.drawable.background_round_corner_focused));

        holder.dayText.setTextColor(context.getResources()
                                           .getColor(R.color.colorPrimary));
        holder.dateText.setTextColor(context.getResources()
                                            .getColor(R.color.colorPrimary));
        holder.monthText.setTextColor(context.getResources()
                                             .getColor(R.color.colorPrimary));
    }

    private void bindUnselected(@NonNull DateViewHolder holder, int position) {

        Calendar calendar = dates.get(position);

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);

        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE");

        holder.dayText.setText(dateFormat.format(calendar.getTime()));
        holder.dateText.setText("" + day);

        dateFormat = new SimpleDateFormat("MMMM");

        holder.monthText.setText(dateFormat.format(calendar.getTime()));

        // Other days get the unfocused background and the menu_name text color.
        holder.itemView.setBackground(context.getDrawable(R.drawable.background_round_corner_not_focused));

        holder.dayText.setTextColor(context.getResources()
                                           .getColor(R.color.menu_name));
        holder.dateText.setTextColor(context.getResources()
                                            .getColor(R.color.menu_name));
        holder.monthText.setTextColor(context.getResources()
                                             .getColor(R.color.menu_name));
    }

    public void setDates(List<Calendar> dates) {


        this.dates = dates;
    }

    /**
     * Remembers the position as selected and redraws that row.
     */
    public void select(int position) {

        selectedPosition = position;
        // Only the given row is redrawn, so the row selected before keeps its highlight until it
        // is bound again; callers that want it cleared also notify the old position.
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {


        return dates == null ? 0: dates.size();
    }

    public class DateViewHolder
            extends RecyclerView.ViewHolder {

        private TextView dayText;

        private TextView dateText;

        private TextView monthText;

        public DateViewHolder(@NonNull View itemView) {


            super(itemView);

            dayText = itemView.findViewById(R.id.txt_day);
            dateText = itemView.findViewById(R.id.txt_date);
            monthText = itemView.findViewById(R.id.txt_month);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Read before the update so the listener gets both ends of the change: moving
                    // from 0 to 3 reports 0, 3 and dates.get(3).
                    int oldPosition = selectedPosition;

                    // A click during a pending layout can give NO_POSITION (-1), so such a click
                    // is ignored.
                    int position = getAdapterPosition();

                    if (position == RecyclerView.NO_POSITION) {

                        return;
                    }

                    // Only the field changes here and no row is redrawn, so in that example the
                    // listener is where rows 0 and 3 get refreshed.
                    selectedPosition = position;

                    if (listener != null) {

                        listener.onDateSelected(oldPosition, position, dates.get(selectedPosition));
                    }
                }
            });
        }
    }

    /**
     * Told of each tap with the old and new positions and the newly selected day's Calendar.
     */
    public interface DateSelectionListener {

        void onDateSelected(int oldPosition, int newPosition, Calendar calendar);
    }
}
