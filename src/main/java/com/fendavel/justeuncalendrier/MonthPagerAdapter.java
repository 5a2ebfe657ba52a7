/*
 * Supplies month fragments to the horizontal ViewPager over 10000 positions, where position 5000
 * is the shared state's display month and each step is one month. Each fragment gets its year and
 * month as arguments, computed from the display month when it is built, and is kept in a position
 * map until destroyed so the activity can find the fragment for a selected page. getItemPosition
 * always returns POSITION_NONE, so on a data-set change the pager rebuilds every page from the
 * current display month. Page width splits the screen by the month count.
 */
package com.fendavel.justeuncalendrier;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class MonthPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Must be the application context, since each use casts it to GlobalDataApplication.
     */
    private Context context;
    /**
     * Holds only fragments built by getItem(int) and not yet removed by destroyItem(ViewGroup, int, Object);
     * getFragment returns null for any other position.
     */
    private Map<Integer, MonthFragment> fragments;

    public MonthPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.fragments = new HashMap<>();
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        MonthFragment monthFragment = new MonthFragment();
        Bundle bundle = new Bundle();
        // Building the same position again replaces its earlier map entry.
        this.fragments.put(position, monthFragment);
        CalendarState calendarState = ((GlobalDataApplication) this.context).getCalendarState(null);
        Calendar gregorianCalendar = new GregorianCalendar(calendarState.getDisplayYear(), calendarState.getDisplayMonth(), 1);
        // Position 5000 is the starting month.
        gregorianCalendar.add(Calendar.MONTH, position - 5000);
        bundle.putInt("annee", gregorianCalendar.get(Calendar.YEAR));
        bundle.putInt("mois", gregorianCalendar.get(Calendar.MONTH));
        monthFragment.setArguments(bundle);
        return monthFragment;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // Gives 5000 months on either side of the start, about 416 years each way.
        return 10000;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Drops the entry so getFragment stops returning a fragment the pager has already removed.
        this.fragments.remove(position);
    }

    public MonthFragment getFragment(int position) {
        return this.fragments.get(position);
    }

    @Override
    public float getPageWidth(int position) {
        // Float division: a month count of 2 gives 0.5, and 0 gives Infinity rather than an
        // exception.
        return 1.0f / ((GlobalDataApplication) this.context).getCalendarState(null).getMonthCount();
    }
}
