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
    public Fragment getItem(int i) {
        MonthFragment monthFragment = new MonthFragment();
        Bundle bundle = new Bundle();
        this.fragments.put(Integer.valueOf(i), monthFragment);
        CalendarState calendarState = ((GlobalDataApplication) this.context).getCalendarState(null);
        Calendar gregorianCalendar = new GregorianCalendar(calendarState.getDisplayYear(), calendarState.getDisplayMonth(), 1);
        // Position 5000 is the starting month.
        gregorianCalendar.add(2, i - 5000);
        int i2 = gregorianCalendar.get(1);
        int i3 = gregorianCalendar.get(2);
        bundle.putInt("annee", i2);
        bundle.putInt("mois", i3);
        monthFragment.setArguments(bundle);
        return monthFragment;
    }

    @Override
    public int getItemPosition(Object obj) {
        return -2;
    }

    @Override
    public int getCount() {
        return 10000;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int i, Object obj) {
        super.destroyItem(viewGroup, i, obj);
        this.fragments.remove(Integer.valueOf(i));
    }

    public MonthFragment getFragment(int i) {
        return this.fragments.get(Integer.valueOf(i));
    }

    @Override
    public float getPageWidth(int i) {
        // Float division: a position of 2 gives 0.5, and 0 gives Infinity rather than an
        // exception.
        return 1.0f / ((GlobalDataApplication) this.context).getCalendarState(null).getMonthCount();
    }
}
