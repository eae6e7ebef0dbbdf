/*
 * Date and time chooser shown as two pager tabs: it seeds a Calendar from the "datetime" argument,
 * updates it from the date and time picker callbacks, and on confirmation passes the millisecond
 * value back under "datetime" with code -1 before calling pop(). The title comes from the "title"
 * argument.
 */
package com.weltavan.lighting.ui.common;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.TabSyncFactory;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.adapters.DateTimePagerAdapter;

import java.util.Calendar;

/***
 * Date time picker
 */

public class DateTimeFragment extends BaseFragment implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
    @BindView(R.id.title_txt)
    TextView title;
    @BindView(R.id.datetime_tab)
    TabLayout datetimeTab;
    @BindView(R.id.datetime_pager)
    ViewPager datetimePager;

    private Calendar calendar;
    private DateTimePagerAdapter pagerAdapter;
    private String titleText;
    private long initialMillis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set; a missing "datetime" key yields 0 from getLong, the epoch, and a
        // missing "title" leaves the title null.
        Bundle arguments = getArguments();
        titleText = arguments.getString("title");
        initialMillis = arguments.getLong("datetime");
    }

    @OnClick
    void dateTimeSelected() {
        Bundle args = new Bundle();
        // calendar is created in initViews, so this handler relies on the view having been set up.
        args.putLong("datetime", calendar.getTimeInMillis());
        setFragmentResult(-1, args);
        pop();
    }

    @Override
    protected void loadData() {

    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // The month is zero-based; the time of day already in calendar is kept.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed: from 10:15:42.500, picking 11:30 gives
        // 11:30:00.000, whereas a date change alone keeps the original seconds.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    @Override
    protected void initViews() {
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(initialMillis);
        title.setText(titleText);
        // The adapter is handed this fragment as its date and time listener, plus the calendar
        // built above.
        pagerAdapter = new DateTimePagerAdapter(getChildFragmentManager());
        pagerAdapter.setDateListener(this);
        pagerAdapter.setTimeListener(this);
        pagerAdapter.setCalendar(calendar);
        datetimePager.setAdapter(pagerAdapter);
        // TabLayoutOnPageChangeListener moves the selected tab when the pager is swiped;
        // setupWithViewPager then links tab taps to pages.
        datetimePager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(datetimeTab));
        datetimeTab.setupWithViewPager(datetimePager);
        datetimeTab.addOnTabSelectedListener(new TabSyncFactory().createTabListener(datetimeTab, datetimePager));
        datetimeTab.getTabAt(0).setText(R.string.date);
        datetimeTab.getTabAt(1).setText(R.string.time);

    }

    @Override
    protected void initArguments() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_date_time;
    }
}
