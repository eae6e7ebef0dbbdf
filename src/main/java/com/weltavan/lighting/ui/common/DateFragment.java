/*
 * Shows a DatePicker set to the year, month and day of a caller-supplied Calendar, reporting
 * changes to a caller-supplied listener.
 */
package com.weltavan.lighting.ui.common;

import android.widget.DatePicker;

import butterknife.BindView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment;

import java.util.Calendar;

public class DateFragment extends BaseFragment {
    @BindView(R.id.date_picker)
    DatePicker datePicker;

    private Calendar calendar;
    private DatePicker.OnDateChangedListener dateChangedListener;
    public static DateFragment newInstance() {
        return new DateFragment();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initViews() {
        // setCalendar must be called before the view is created; a null calendar throws here, and
        // BaseFragment.onViewCreated prints and swallows the exception.
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, as DatePicker expects, so no adjustment is needed.
        int month = calendar.get(Calendar.MONTH);
        int day_of_month = calendar.get(Calendar.DAY_OF_MONTH);
        datePicker.init(year, month, day_of_month, dateChangedListener);
        datePicker.setFitsSystemWindows(true);
    }

    @Override
    protected void initArguments() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_date;
    }

    public void setCalendar(Calendar calendar){
        this.calendar=calendar;
    }

    public void setDateChangedListener(DatePicker.OnDateChangedListener listener){
        this.dateChangedListener=listener;
    }
}
