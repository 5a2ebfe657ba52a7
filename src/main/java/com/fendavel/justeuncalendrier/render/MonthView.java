/*
 * The view draws nothing itself. Its constructor loads the month's calendar events into the
 * CalendarState and renders the whole month once to a bitmap, which onDraw copies. Each touch
 * records its y position, and the click listener turns that into a day number. In personal-event
 * mode, a tap moves that day's entry through the repository states and renders again. Otherwise it
 * opens a dialog listing the day's events.
 */
package com.fendavel.justeuncalendrier.render;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;

import com.fendavel.common.enums.CalendrierModeEnum;
import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.dayevents.DayDetailDialogFragment;
import com.fendavel.justeuncalendrier.evenementperso.InformationPerso;
import com.fendavel.justeuncalendrier.evenementperso.InformationPersoRepository;
import com.fendavel.justeuncalendrier.evenementperso.PersonalEvent;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.pro.R;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * One month drawn by MonthBitmapRenderer, one row per day; a tap opens the day or, in personal
 * event mode, toggles the chosen event on that day.
 */
public class MonthView extends View {
    private final int widgetId;
    private final int year;
    private final int month;
    /**
     * Obtained from the application, not created here; loadCalendarEvents and the repository calls
     * below write into it.
     */
    private final CalendarState state;
    /**
     * Pixel height of one day row: the dp preference times the density, so 30 dp at density 2
     * gives 60.
     */
    private final int rowHeight;
    /**
     * One row per day of the month, so 31 days of 60 px make 1860 px.
     */
    private final int height;
    private final Paint paint = new Paint();
    private final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    /**
     * Set by each touch before the click fires, and read by the click listener.
     */
    private float touchY;

    public MonthView(int widgetId, Context context, int year, int month) {
        super(context);
        this.widgetId = widgetId;
        this.year = year;
        this.month = month;
        this.state = ((GlobalDataApplication) context.getApplicationContext()).getCalendarState(null);
        float density = getResources().getDisplayMetrics().density;
        int cellSize = (int) CalendarUtils.getPreferences(context, widgetId).getFloat("pref_height_cellule_perso", getResources().getInteger(R.integer.heightCelluleDefault));
        this.rowHeight = (int) (cellSize * density);
        this.height = rowHeight * new GregorianCalendar(year, month, 1).getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
        // Must run before render so that the bitmap includes the loaded events.
        CalendarUtils.loadCalendarEvents(context, year, month, state.getMonthCount(), widgetId, state);
        render();
        // y / rowHeight picks the row: a tap at y 130 with 60 px rows gives 2, hence day 3.
        setOnClickListener(v -> onDayClick((int) (touchY / rowHeight) + 1));
    }

    private void render() {
        bitmap = MonthBitmapRenderer.createMonthBitmap(getContext(), state.getMonthWidth(), height, year, month, false, 0, true, true, widgetId, state, paint, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's constraints and asks for the bitmap's exact size.
        setMeasuredDimension(state.getMonthWidth(), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchY = event.getY();
        // y has to be recorded before super, because super's handling is what ends up firing the
        // click listener.
        return super.onTouchEvent(event);
    }

    private void onDayClick(int day) {
        if (CalendrierModeEnum.EVENEMENT_PERSO.equals(state.getMode())) {
            PersonalEvent perso = state.getPersonalEvent();
            if (perso == null) {
                return;
            }
            // month is 0-based here, so the key uses month + 1: 5 March 2025 is 20250305.
            int date = year * 10000 + (month + 1) * 100 + day;
            InformationPerso info = InformationPersoRepository.findInformation(state, date, perso.getIndex());
            if (info == null) {
                info = new InformationPerso(perso.getIndex());
                info.setState(InformationPerso.Etat.ADDING);
                InformationPersoRepository.putInformation(state, date, info);
                // An event that is not a model stands on one date only.
                if (!perso.isModele()) {
                    InformationPersoRepository.markDeleting(state, date, perso.getIndex());
                }
            } else if (InformationPerso.Etat.ADDING.equals(info.getState())) {
                InformationPersoRepository.removeInformation(state, date, info.getPersoId());
            } else if (InformationPerso.Etat.DELETING.equals(info.getState())) {
                info.setState(InformationPerso.Etat.NORMAL);
            } else {
                info.setState(InformationPerso.Etat.DELETING);
            }
            // The bitmap is rebuilt from the changed state, and invalidate makes onDraw copy it
            // again.
            render();
            invalidate();
        } else {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("listeEvenement", new ArrayList<>(CalendarUtils.getEventsForDay(getContext(), year, month, day, state)));
            bundle.putString("titre", DateUtils.formatDateTime(getContext(), new GregorianCalendar(year, month, day).getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY));
            bundle.putInt("annee", year);
            // The dialog receives a 1-based month, unlike the month field here.
            bundle.putInt("mois", month + 1);
            bundle.putInt("jour", day);
            DayDetailDialogFragment fragment = new DayDetailDialogFragment();
            fragment.setArguments(bundle);
            // Requires the view to have been built with an Activity context, or the cast throws.
            fragment.show(((Activity) getContext()).getFragmentManager(), "dialog");
        }
    }
}
