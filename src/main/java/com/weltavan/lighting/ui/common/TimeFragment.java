/*
 * Shows a 24-hour TimePicker preset to the hour and minute of a caller-supplied Calendar,
 * forwarding changes to a caller-supplied listener.
 */
package com.weltavan.lighting.ui.common;

import android.widget.TimePicker;

import butterknife.BindView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment;

import java.util.Calendar;

/**
 *
 * Time fragment to set time.
 */

public class TimeFragment extends BaseFragment {
    @BindView(R.id.time_picker)
    TimePicker timePicker;
    private Calendar calendar;
    private TimePicker.OnTimeChangedListener timeChangedListener;

    public static TimeFragment newInstance() {
        return new TimeFragment();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initViews() {
        // setCalendar must run before the view is created; otherwise reading calendar here throws,
        // and BaseFragment.onViewCreated prints and swallows the exception.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        // The listener is attached after the hour and minute are set, so those initial values are
        // applied before it is in place.
        timePicker.setOnTimeChangedListener(timeChangedListener);
    }

    @Override
    protected void initArguments() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_time;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public void setTimeChangedListener(TimePicker.OnTimeChangedListener listener) {
        this.timeChangedListener = listener;
    }
}
