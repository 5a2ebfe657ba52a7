/*
 * Holds one pager page. On each bind it reloads display settings for the current screen width,
 * then replaces the page's content with a fresh MonthView for the given year and month.
 */
package com.fendavel.justeuncalendrier.widget.pager;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.render.MonthView;

/**
 * Gestion d'un mois
 */
public class MonthViewHolder extends RecyclerView.ViewHolder {

    private RelativeLayout container;

    public MonthViewHolder(View itemView) {
        super(itemView);

        // The inflated item layout must contain a RelativeLayout with this id; otherwise container
        // stays null and bindMonth fails.
        container = itemView.findViewById(R.id.mainLayout);
    }

    public void bindMonth(Activity activity, int year, int month) {
        Resources resources = activity.getResources();
        GlobalDataApplication application = (GlobalDataApplication) (activity.getApplicationContext());
        CalendarState calendarState = application.getCalendarState(null);

        // Display settings are loaded into the shared CalendarState before the MonthView is
        // constructed.
        CalendarUtils.loadDisplaySettings(activity, resources.getDisplayMetrics().widthPixels, calendarState, 0);

        MonthView monthView = new MonthView(0, activity, year, month);

        // Clearing first ensures a recycled page holds only the month it is now bound to.
        container.removeAllViews();
        container.addView(monthView);
    }

}
