/*
 * Serves 10000 month pages to a RecyclerView. Page 5000 shows the year and month held in the
 * CalendarState, and every other page is offset from it by its distance from 5000, in months. Each
 * page's view is a MonthViewHolder built from the main layout.
 */
package com.fendavel.justeuncalendrier.widget.pager;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.pro.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class MonthPagerAdapter extends RecyclerView.Adapter<MonthViewHolder> {

    private Activity activity;

    public MonthPagerAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public MonthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Création du RecyclerView.ViewHolder
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main, parent, false);

        return new MonthViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MonthViewHolder viewHolder, int numeroPage) {
        // Récupération des settings d'affichage
        CalendarState calendarState = ((GlobalDataApplication) activity.getApplicationContext()).getCalendarState(null);

        // Détermination de l'année et du mois de la page demandée
        Calendar calendar = new GregorianCalendar(
                calendarState.getDisplayYear(),
                calendarState.getDisplayMonth(),
                1);
        // GregorianCalendar.add carries across years: with January displayed, page 4999 shows
        // December of the previous year, and page 5012 shows January of the next year.
        calendar.add(Calendar.MONTH, numeroPage - 5000); // Nombre de pages en dur
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        // Mise à jour du mois affiché
        viewHolder.bindMonth(activity, year, month);
    }

    @Override
    public int getItemCount() {
        // Pages 0 to 9999 cover offsets from -5000 to +4999 months around the displayed month.
        return 10000; // Nombre de pages en dur
    }
}
