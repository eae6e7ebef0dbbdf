/*
 * Lets the user pick a date and a time for an epoch-millisecond value, on two tabbed pages, and
 * reports the result to the target fragment. The value arrives in the arguments under "datetime"
 * and seeds a single Calendar in onCreateView. That Calendar is handed to the pager adapter, and
 * the date and time callbacks write into it. OK reports the calendar's millis and clear reports 0,
 * both through onFragmentResult with RESULT_OK and the target request code. Every button then
 * dismisses the dialog.
 */
package com.weltavan.lighting.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.weltavan.lighting.R;
import com.weltavan.lighting.callback.TabSyncFactory;
import com.weltavan.lighting.libs.ripple.RippleView;
import com.weltavan.lighting.ui.common.adapters.DateTimePagerAdapter;

import java.util.Calendar;

import me.yokeyword.fragmentation.ISupportFragment;

public class DateTimeDialogFragment extends DialogFragment implements DatePicker.OnDateChangedListener,
        TimePicker.OnTimeChangedListener, View.OnClickListener {

    TabLayout tabLayout;
    ViewPager viewPager;
    RippleView okButton, cancelButton, clearButton;

    private DateTimePagerAdapter pagerAdapter;
    private Calendar calendar;
    private long timestamp;

    /**
     * The value travels in the arguments bundle, so onCreate can read it back when the fragment is
     * recreated.
     */
    public static DateTimeDialogFragment newInstance(long dateTime) {
        DateTimeDialogFragment dateTimeDialogFragment = new DateTimeDialogFragment();
        Bundle args = new Bundle();
        args.putLong("datetime", dateTime);
        dateTimeDialogFragment.setArguments(args);

        return dateTimeDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance, because the arguments bundle is read without a
        // null check.
        timestamp = getArguments().getLong("datetime");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_date_time, container, false);

        tabLayout = v.findViewById(R.id.datetime_tab);
        viewPager = v.findViewById(R.id.datetime_pager);
        okButton = v.findViewById(R.id.btn_ok);
        cancelButton = v.findViewById(R.id.btn_cancel);
        clearButton = v.findViewById(R.id.btn_clear);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        // Calendar.getInstance uses the default time zone, so both pages show the timestamp as
        // local date and time.
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        // This fragment is registered as both the date and the time listener, so edits on either
        // page land in the calendar passed next.
        pagerAdapter = new DateTimePagerAdapter(getChildFragmentManager());
        pagerAdapter.setDateListener(this);
        pagerAdapter.setTimeListener(this);
        pagerAdapter.setCalendar(calendar);

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabSyncFactory().createTabListener(tabLayout, viewPager));

        // Tabs exist only after setupWithViewPager has built them from the adapter, so titles are
        // set here; this expects at least two pages.
        tabLayout.getTabAt(0).setText(R.string.date);
        tabLayout.getTabAt(1).setText(R.string.time);
        return v;
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
        // The month is zero-based in both DatePicker and Calendar, so it passes through unchanged,
        // for example 2 for March. The time of day is left as it was.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds and millis are cleared so a time edit yields a whole minute, for example
        // 14:30:45.123 becomes 14:30:00.000. If only the date is edited, the original seconds are
        // kept.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        Fragment targetFragment = getTargetFragment();

        // Cancel falls through to dismiss without reporting anything; OK and clear report only to
        // an ISupportFragment target.
        if (id == R.id.btn_ok) {
            if (targetFragment != null) {
                if (targetFragment instanceof ISupportFragment) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("datetime", calendar.getTimeInMillis());
                    ((ISupportFragment) targetFragment).onFragmentResult(getTargetRequestCode(),
                            Activity.RESULT_OK, bundle);
                }
            }
        } else if (id == R.id.btn_clear) {
            // A cleared date is reported as 0
            if (targetFragment instanceof ISupportFragment) {
                Bundle bundle = new Bundle();
                bundle.putLong("datetime", 0);
                ((ISupportFragment) targetFragment).onFragmentResult(getTargetRequestCode(),
                        Activity.RESULT_OK, bundle);
            }
        }

        // Every button, cancel included, closes the dialog after any result has been sent.
        dismiss();
    }
}
