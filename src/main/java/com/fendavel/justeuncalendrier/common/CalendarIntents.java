/*
 * Builds intents for the device calendar app. One shows an existing event, placed on the event's
 * own start and end. The other opens an all-day insert screen on a chosen day.
 */
package com.fendavel.justeuncalendrier.common;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import com.fendavel.justeuncalendrier.objet.CalendrierEvenement;

import java.util.GregorianCalendar;

/**
 * Opens the device calendar app; the title of a synced event holds its provider id.
 */
public class CalendarIntents {

    public static void openEvent(Activity activity, CalendrierEvenement evt) {
        // The id string must parse as a long, or Long.parseLong throws NumberFormatException
        // before anything is started.
        Intent intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(evt.getEventId())));
        if (evt.getStartDate() != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, evt.getStartDate().getTime());
        }
        if (evt.getEndDate() != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, evt.getEndDate().getTime());
        }
        activity.startActivity(intent);
    }

    public static void openGoogleCalendar(Context context, int appWidgetId, int year, int month, int day) {
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        // month is 0-based, as GregorianCalendar expects, and the begin time is local midnight of
        // that day.
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, new GregorianCalendar(year, month, day).getTimeInMillis());
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity, such as a widget's,
            // requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
