/*
 * Shows one month: it reads its year and month from the arguments annee and mois set by the pager
 * adapter, reloads display settings, and adds a MonthView for that month. The activity's page
 * listener reads getYear and getMonth, which both return 0 until onCreateView has run.
 */
package com.fendavel.justeuncalendrier;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.render.MonthView;

public class MonthFragment extends Fragment {
    private int year;
    private int month;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        ViewGroup fragmentView = (ViewGroup) layoutInflater.inflate(R.layout.main, viewGroup, false);
        this.year = getArguments().getInt("annee");
        this.month = getArguments().getInt("mois");
        Resources resources = getResources();
        CalendarState calendarState = ((GlobalDataApplication) getActivity().getApplicationContext()).getCalendarState(null);
        // Display settings are reloaded for every page built, using the current screen width in
        // pixels.
        CalendarUtils.loadDisplaySettings(getActivity().getApplicationContext(), resources.getDisplayMetrics().widthPixels, calendarState, 0);
        fragmentView.addView(new MonthView(0, fragmentView.getContext(), getYear(), getMonth()));
        return fragmentView;
    }

    public int getMonth() {
        return this.month;
    }

    public int getYear() {
        return this.year;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Adds a fixed key and value to the saved state before the superclass writes its own
        // entries, so the bundle never goes out empty.
        bundle.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(bundle);
    }
}
