/*
 * Supplies a two-page pager: page 0 is a DateFragment and page 1 a TimeFragment, each given the
 * shared Calendar and its change listener when created. Any other position falls back to a
 * DateFragment set up the same way.
 */
package com.weltavan.lighting.ui.common.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.DateFragment;
import com.weltavan.lighting.ui.common.TimeFragment;

import java.util.Calendar;

public class DateTimePagerAdapter
        extends FragmentPagerAdapter {

    /**
     * Passed to both pages as they are built. Set it and the listeners before the pager first asks
     * for pages, because FragmentPagerAdapter keeps the fragments it has already created and
     * doesn't call getItem for them again.
     */
    private Calendar calendar;

    private DatePicker.OnDateChangedListener dateListener;
    private TimePicker.OnTimeChangedListener timeListener;

    public DateTimePagerAdapter(FragmentManager fm) {

        super(fm);
    }

    @Override
    public Fragment getItem(int pos) {


        BaseFragment fragment;

        switch (pos) {

            case 0:
                DateFragment dateFragment = DateFragment.newInstance();

                dateFragment.setDateChangedListener(dateListener);
                dateFragment.setCalendar(calendar);

                fragment = dateFragment;
                break;

            case 1:
                TimeFragment timeFragment = TimeFragment.newInstance();

                timeFragment.setTimeChangedListener(timeListener);
                timeFragment.setCalendar(calendar);

                fragment = timeFragment;
                break;

            default:
                DateFragment dateFragment1 = DateFragment.newInstance();

                dateFragment1.setDateChangedListener(dateListener);
                dateFragment1.setCalendar(calendar);

                fragment = dateFragment1;

        }

        return fragment;
    }

    @Override
    public int getCount() {


        // The count is fixed at two, so the pager itself only asks for positions 0 and 1.
        return 2;
    }

    public void setDateListener(DatePicker.OnDateChangedListener dateListener) {


        this.dateListener = dateListener;
    }

    public void setTimeListener(TimePicker.OnTimeChangedListener timeListener) {


        this.timeListener = timeListener;
    }

    public void setCalendar(Calendar calendar) {


        this.calendar = calendar;
    }
}
