/*
 * Collects static helpers for a calendar display: per-widget preference files, localized weekday
 * and month labels, loading events into a shared CalendarState, reading one day's events back,
 * date-range text, colors and themes. loadCalendarEvents fills calendarState.getEvents() with day
 * keys of the form year * 10000 + zero-based month * 100 + day. It also records each fetched month
 * as year * 100 + month in getSelectedDays(), then sets the dirty flag. getEventsForDay reads
 * those day keys, queries the calendar provider again for full details of the ids stored for that
 * day, and appends personal entries. resetCalendarData empties every collection so the next load
 * fetches everything again.
 */
package com.fendavel.justeuncalendrier.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.fendavel.justeuncalendrier.evenementperso.InformationPerso;
import com.fendavel.justeuncalendrier.evenementperso.InformationPersoRepository;
import com.fendavel.justeuncalendrier.evenementperso.PersonalEvent;
import com.fendavel.justeuncalendrier.error.ExceptionLog;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.CalendrierEvenement;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.settings.download.CalendarDownloadLoader;
import com.fendavel.justeuncalendrier.settings.pref.PreferenceColorEnum;
import com.fendavel.justeuncalendrier.settings.pref.PreferenceUtils;
import com.fendavel.justeuncalendrier.theme.ThemeColors;
import com.fendavel.justeuncalendrier.theme.ThemeEnum;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class CalendarUtils {

    /**
     * Each appWidgetId selects its own private preferences file.
     */
    public static SharedPreferences getPreferences(Context context, int appWidgetId) {
        // initPreferences writes its XML defaults into the file for id 0, so id 0 is the file that
        // always receives those defaults.
        return context.getSharedPreferences(PreferenceUtils.getPrefsName(appWidgetId),
                Context.MODE_PRIVATE);
    }

    /**
     * Theme colors live in a separate file per theme id, named by
     * PreferenceUtils.getThemePrefsName, independent of any widget file.
     */
    public static SharedPreferences getSecondaryPreferences(Context context, int themeId) {
        return context.getSharedPreferences(PreferenceUtils.getThemePrefsName(themeId),
                Context.MODE_PRIVATE);
    }

    /**
     * The month is zero-based, as GregorianCalendar expects. The result is the year of the last
     * month in a span of offset months starting at month: month 10 of year Y with offset 3 adds
     * two months and lands on month 0 of Y+1, so Y+1 is returned.
     */
    public static int getYearAfterMonths(int month, int year, int offset) {
        Calendar firstMonthCalendar = new GregorianCalendar(year, month, 1);
        firstMonthCalendar.add(Calendar.MONTH, offset - 1);
        return firstMonthCalendar.get(Calendar.YEAR);
    }

    /**
     * jour is a Calendar day constant from SUNDAY (1) to SATURDAY (7), used directly as an index
     * into the locale's short weekday names.
     */
    public static String getShortWeekdayLabel(Resources resources, int jour) {
        Locale current = Locale.getDefault();
        DateFormatSymbols dfs = DateFormatSymbols.getInstance(current);
        String[] weekdays = dfs.getShortWeekdays();
        // getShortWeekdays() has index 0 unused and indexes 1 to 7 for the days, so a length of 8
        // is what makes weekdays[jour] line up with the Calendar constants.
        if(weekdays != null && weekdays.length == 8) {
            String weekday = weekdays[jour];
            if(weekday != null && weekday.length() > 0) {
                // For right-to-left locales the last character is kept, since that is where the
                // word begins on screen; otherwise the first character is kept and upper-cased.
                if(isRightToLeft(current)) {
                    weekday = weekday.substring(weekday.length() - 1, weekday.length());
                } else {
                    weekday = weekday.substring(0, 1).toUpperCase();
                }
                return weekday;
            }
        }
        // Reached only when the locale gives no usable name; a jour outside 1 to 7 falls through
        // every branch and gives an empty string.
        if(jour == Calendar.MONDAY) {
            return resources.getString(R.string.lettre_jour_1);
        } else if(jour == Calendar.TUESDAY) {
            return resources.getString(R.string.lettre_jour_2);
        } else if(jour == Calendar.WEDNESDAY) {
            return resources.getString(R.string.lettre_jour_3);
        } else if(jour == Calendar.THURSDAY) {
            return resources.getString(R.string.lettre_jour_4);
        } else if(jour == Calendar.FRIDAY) {
            return resources.getString(R.string.lettre_jour_5);
        } else if(jour == Calendar.SATURDAY) {
            return resources.getString(R.string.lettre_jour_6);
        } else if(jour == Calendar.SUNDAY) {
            return resources.getString(R.string.lettre_jour_7);
        }
        return "";
    }

    /**
     * mois is zero-based (0 to 11). When the locale's full month-name array has exactly 12
     * entries, that name is returned with its first letter upper-cased; otherwise the matching
     * string resource is used, and an unknown index yields an empty string.
     */
    public static String getMonthLabel(Resources resources, int mois) {
        DateFormatSymbols dfs = DateFormatSymbols.getInstance(Locale.getDefault());
        String[] months = dfs.getMonths();

        if(months != null && months.length == 12) {
            return months[mois].substring(0, 1).toUpperCase() + months[mois].substring(1);
        }

        if(mois == 0) {
            return resources.getString(R.string.mois_1);
        } else if(mois == 1) {
            return resources.getString(R.string.mois_2);
        } else if(mois == 2) {
            return resources.getString(R.string.mois_3);
        } else if(mois == 3) {
            return resources.getString(R.string.mois_4);
        } else if(mois == 4) {
            return resources.getString(R.string.mois_5);
        } else if(mois == 5) {
            return resources.getString(R.string.mois_6);
        } else if(mois == 6) {
            return resources.getString(R.string.mois_7);
        } else if(mois == 7) {
            return resources.getString(R.string.mois_8);
        } else if(mois == 8) {
            return resources.getString(R.string.mois_9);
        } else if(mois == 9) {
            return resources.getString(R.string.mois_10);
        } else if(mois == 10) {
            return resources.getString(R.string.mois_11);
        } else if(mois == 11) {
            return resources.getString(R.string.mois_12);
        }
        return "";
    }

    // True when the first character of the locale's display name is right-to-left
    public static boolean isRightToLeft(Locale locale) {
        final String localeLang = locale.getDisplayName();
        if (localeLang == null || localeLang.isEmpty()) {
            return false;
        }

        // Only the first character's direction is examined. Arabic script has its own
        // directionality constant, separate from the general right-to-left one, so both are
        // accepted.
        final int localeDir = Character.getDirectionality(localeLang.charAt(0));
        return localeDir == Character.DIRECTIONALITY_RIGHT_TO_LEFT || localeDir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    /**
     * Fetches only what is missing: the months of the requested span that are not yet recorded as
     * loaded decide whether anything is fetched at all. If any are missing, a wider window around
     * them is loaded from three sources: personal information, downloaded calendars and, when
     * calendars are selected, the device calendar provider.
     */
    public static void loadCalendarEvents(Context context, int annee, int mois, int nbMois, int appWidgetId, CalendarState calendarState) {
        SharedPreferences sp = getPreferences(context, appWidgetId);

        Set<String> selectedCalendars = new HashSet<>();
        // Without the calendar permission the set stays empty, so the provider query is skipped
        // further down, but personal and downloaded data still load.
        if(PermissionUtils.hasPermission(context, android.Manifest.permission.READ_CALENDAR)) {
            selectedCalendars = sp.getStringSet("pref_calendar_list", new HashSet<String>());
        }

        Calendar debut = new GregorianCalendar(annee, mois, 1);
        Calendar fin = new GregorianCalendar(annee, mois, 1);
        fin.add(Calendar.MONTH, nbMois);
        // Count the months (key year * 100 + month) that are not loaded yet
        int nbMoisErreur = nbMois;
        // debut moves forward only while the month it points at is already loaded. Once it meets
        // an unloaded month it stays there for the remaining iterations, so debut ends at the
        // first unloaded month of the span.
        for(int i = 0; i < nbMois; i++) {
            int valeurMois = debut.get(Calendar.YEAR) * 100 + debut.get(Calendar.MONTH);
            if(calendarState.getSelectedDays().contains(valeurMois)) {
                debut.add(Calendar.MONTH, 1);
                nbMoisErreur--;
            }
        }
        // fin starts one month past the span, so stepping back one month makes it the span's last
        // month before the backward pass.
        fin.add(Calendar.MONTH, -1);
        for(int i = nbMois-1; i >= 0; i--) {
            // The backward pass starts at the last month of the span and pulls it back one month
            // each time the month it sees is already loaded; fin is then the month after it.
            int valeurMois = fin.get(Calendar.YEAR) * 100 + fin.get(Calendar.MONTH);
            if(calendarState.getSelectedDays().contains(valeurMois)) {
                fin.add(Calendar.MONTH, -1);
                nbMoisErreur--;
            }
        }
        // Turns fin back into an exclusive bound: the month just after the last unloaded month.
        fin.add(Calendar.MONTH, 1);
        // The count stays positive exactly when at least one month is unloaded, because the
        // leading and trailing loaded months then add up to at most nbMois - 1. When every month
        // is loaded, the method returns without touching the dirty flag.
        if(nbMoisErreur > 0) {
            // Adds a margin of nbMois months on each side. With month 0 of year Y, nbMois 3 and
            // nothing loaded, debut becomes month 9 of Y-1 and fin month 6 of Y, so nine months
            // are fetched.
            debut.add(Calendar.MONTH, -nbMois);
            fin.add(Calendar.MONTH, nbMois);
        } else {
            return;
        }

        // Every month in the widened window is recorded as loaded before fetching, so later calls
        // skip it even if a source fails.
        Calendar month = (Calendar)debut.clone();
        while(month.getTime().before(fin.getTime())) {
            int valeurMois = month.get(Calendar.YEAR) * 100 + month.get(Calendar.MONTH);
            if(!calendarState.getSelectedDays().contains(valeurMois)) {
                calendarState.getSelectedDays().add(valeurMois);
            }
            month.add(Calendar.MONTH, 1);
        }

        try {
            // Failures are logged and swallowed so the downloaded calendars and the provider query
            // still run.
            InformationPersoRepository.loadInformations(context, debut, fin, calendarState);
        } catch (Exception e) {
            ExceptionLog.logException(context, e);
        }

        try {
            // Downloaded calendars load by whole year, covering each year from debut's to fin's
            // inclusive; the window from month 9 of Y-1 to month 6 of Y loads two years.
            for (int year = debut.get(Calendar.YEAR); year <= fin.get(Calendar.YEAR); year++)
                CalendarDownloadLoader.loadDownloadedCalendars(context, null, calendarState, year, appWidgetId);
        } catch (Exception e) {
            ExceptionLog.logException(context, e);
        }

        // With no calendar selected or no permission, the dirty flag is still set so the display
        // redraws with the personal and downloaded data just loaded.
        if (selectedCalendars == null || selectedCalendars.isEmpty()) {
            calendarState.setDirty(true);
            return;
        }

        // The Instances URI takes the window's begin and end millis as path segments, and the
        // provider returns every instance overlapping that window, with recurring events expanded
        // into separate rows.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, debut.getTimeInMillis());
        ContentUris.appendId(builder, fin.getTimeInMillis());

        // One "?" per selected calendar id, joined by commas, so the ids are bound through
        // selectionArgs in the same count and order.
        StringBuilder calendarIdsFilter = new StringBuilder(selectedCalendars.size() * 2);
        for(int i = 0; i < selectedCalendars.size(); i++){
            if (i > 0) {
                calendarIdsFilter.append(",");
            }
            calendarIdsFilter.append("?");
        }

        String selection = CalendarContract.Instances.CALENDAR_ID + " IN ("+calendarIdsFilter.toString()+")";
        String[] selectionArgs = selectedCalendars.toArray(new String[selectedCalendars.size()]);

        String[] projection = new String[] { CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
                CalendarContract.Instances.EVENT_COLOR, CalendarContract.Instances.EVENT_TIMEZONE, CalendarContract.Instances.EVENT_END_TIMEZONE, CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.CALENDAR_COLOR, CalendarContract.Instances.CALENDAR_DISPLAY_NAME};

        ContentResolver cr = context.getContentResolver();
        Cursor cur1 = null;
        try {
            long t = new Date().getTime();
            cur1 = cr.query(builder.build(), projection, selection, selectionArgs, CalendarContract.Instances.BEGIN);
            Log.d("cal", "Time to fetch calendar = "+(new Date().getTime()-t)+"ms");
            if(cur1 != null) {
                while (cur1.moveToNext()) {
                    String eventId = cur1.getString(cur1.getColumnIndex(CalendarContract.Instances.EVENT_ID));
                    String title = cur1.getString(cur1.getColumnIndex(CalendarContract.Instances.TITLE));
                    String timeZone = cur1.getString(cur1.getColumnIndex(CalendarContract.Instances.EVENT_TIMEZONE));
                    String timeZoneEnd = cur1.getString(cur1.getColumnIndex(CalendarContract.Instances.EVENT_END_TIMEZONE));
                    String allDay = cur1.getString(cur1.getColumnIndex(CalendarContract.Instances.ALL_DAY));
                    String display = cur1.getString(cur1.getColumnIndex(CalendarContract.Instances.CALENDAR_DISPLAY_NAME));

                    // Begin and end are read in the event's own time zones; a missing end zone
                    // falls back to the start zone.
                    Calendar beginCal = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
                    if(timeZoneEnd == null)
                        timeZoneEnd = timeZone;
                    Calendar endCal = new GregorianCalendar(TimeZone.getTimeZone(timeZoneEnd));
                    beginCal.setTimeInMillis(cur1.getLong(cur1.getColumnIndex(CalendarContract.Instances.BEGIN)));
                    endCal.setTimeInMillis(cur1.getLong(cur1.getColumnIndex(CalendarContract.Instances.END)));

                    // Instances that end before they begin are dropped.
                    if(endCal.getTime() == null || endCal.getTime().before(beginCal.getTime())) {
                        continue;
                    }

                    // EVENT_COLOR is parsed from its string form; a null or unparsable value
                    // leaves 0, and 0 falls back to the calendar's color.
                    Integer eventColor = 0;
                    try {
                        eventColor = Integer.parseInt(cur1.getString(cur1.getColumnIndex(CalendarContract.Instances.EVENT_COLOR)));
                    } catch(Exception ignored) { }
                    if(eventColor == 0) {
                        try {
                            eventColor = Integer.parseInt(cur1.getString(cur1.getColumnIndex(CalendarContract.Instances.CALENDAR_COLOR)));
                        } catch(Exception ignored) { }
                    }

                    // An all-day end is the exclusive next midnight, so one day is removed so the
                    // loop stops on the event's real last day.
                    if("1".equals(allDay)){
                        endCal.add(Calendar.DATE, -1);
                    }

                    // Register the event on each day it spans (key year * 10000 + month * 100 + day)
                    while(beginCal.before(endCal) || (beginCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) &&
                            beginCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR))) {

                        // The month part is zero-based, so day 5 of month index 2 in year Y gives
                        // Y * 10000 + 205. A timed event from day 30 of month 0 to day 2 of month
                        // 1 is registered under Y0030, Y0031, Y0101 and Y0102.
                        int valeurDateDebut = beginCal.get(Calendar.YEAR) * 100 * 100 + beginCal.get(Calendar.MONTH) * 100 + beginCal.get(Calendar.DAY_OF_MONTH);
                        int valeurDateFin = endCal.get(Calendar.YEAR) * 100 * 100 + endCal.get(Calendar.MONTH) * 100 + endCal.get(Calendar.DAY_OF_MONTH);
                        Map<String, CalendrierEvenement> listeEvenements = calendarState.getEvents().get(valeurDateDebut);
                        if(listeEvenements == null) {
                            // A LinkedHashMap keeps each day's events in insertion order, which
                            // follows the query's BEGIN order.
                            listeEvenements = new LinkedHashMap<>();
                            calendarState.getEvents().put(valeurDateDebut, listeEvenements);
                        }
                        // Entries are keyed by event id, so several instances of one recurring
                        // event on the same day are stored once.
                        CalendrierEvenement calEvt = listeEvenements.get(eventId);
                        if(calEvt == null) {
                            calEvt = new CalendrierEvenement("event", eventId, title, eventColor);
                            calEvt.setComment(display);
                            listeEvenements.put(eventId, calEvt);
                        }

                        // The loop ends on the day whose key equals the end key; this check also
                        // covers single-day events.
                        if(valeurDateDebut == valeurDateFin){
                            break;
                        }
                        // The clock fields are reset before adding a day, so the next iteration
                        // lands on the following calendar day.
                        beginCal.set(Calendar.HOUR, 0);
                        beginCal.set(Calendar.MINUTE, 0);
                        beginCal.set(Calendar.SECOND, 0);
                        beginCal.set(Calendar.MILLISECOND, 0);
                        beginCal.add(Calendar.DATE, 1);
                    }
                }
                cur1.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionLog.logException(context, e);
        }

        // Marks the state as changed so views rebuild from the new event map.
        calendarState.setDirty(true);
    }

    /**
     * Splits a day key back into parts: Y * 10000 + 215 gives annee Y, mois 2 and jour 15. The
     * month is passed on unchanged, so a key built by loadCalendarEvents yields a zero-based
     * month.
     */
    public static List<CalendrierEvenement> getEventsForDateKey(Context context, int dateInt, CalendarState calendarState) {
         int annee = dateInt / 10000;
         int mois = (dateInt % 10000) / 100;
         int jour = (dateInt % 100);
         return getEventsForDay(context, annee, mois, jour, calendarState);
    }

    /**
     * mois is zero-based. The event map is read with the zero-based key, while valeurDate, used
     * for personal information, uses a one-based month. The stored entries supply only event ids;
     * the returned provider events are rebuilt from a fresh query that adds description and exact
     * times.
     */
    public static List<CalendrierEvenement> getEventsForDay(Context context, int annee, int mois, int jour, CalendarState calendarState) {
        if (calendarState.getEvents() == null) {
            return new ArrayList<>();
        }
        int valeurDate = annee * 10000 + (mois + 1) * 100 + jour;
        Map<String, CalendrierEvenement> eventMap = calendarState.getEvents().get(annee * 10000 + mois * 100 + jour);
        List<CalendrierEvenement> liste = new ArrayList<>();

        if(eventMap == null) {
            // With nothing stored for the day, an empty map keeps the code below uniform: the
            // provider query is skipped because the map is empty, and personal entries are still
            // added.
            eventMap = new HashMap<>();
            Log.d("EVT", "aucun evenement pour "+(annee * 10000 + mois * 100 + jour));
        }

        // In this mode the stored entries are returned as they are, with no provider query and no
        // personal entries.
        if(com.fendavel.common.CalendarUtils.isFootApp()) {
            liste = new ArrayList<>(eventMap.values());
        } else {
            Calendar dateDebut = new GregorianCalendar(annee, mois, jour);
            // The query window covers the local day from midnight to 23:59:59.
            Calendar dateFin = new GregorianCalendar(annee, mois, jour, 23, 59, 59);

            // Without the calendar permission no provider events are returned for the day, even if
            // some were stored earlier.
            if (PermissionUtils.hasPermission(context, android.Manifest.permission.READ_CALENDAR) && !eventMap.isEmpty()) {

                Set<String> selectedEventIds = new HashSet<>();
                for(CalendrierEvenement evt :eventMap.values()) {
                    selectedEventIds.add(evt.getEventId());
                }

                Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                ContentUris.appendId(builder, dateDebut.getTimeInMillis());
                ContentUris.appendId(builder, dateFin.getTimeInMillis());

                StringBuilder eventIdsFilter = new StringBuilder(selectedEventIds.size() * 2);
                for(int i = 0; i < selectedEventIds.size(); i++){
                    if (i > 0) {
                        eventIdsFilter.append(",");
                    }
                    eventIdsFilter.append("?");
                }

                // Filters on the event ids stored for this day, one bound placeholder per id. A
                // recurring event can still produce several rows when more than one of its
                // instances falls in the day window.
                String selection = CalendarContract.Instances.EVENT_ID + " IN (" + eventIdsFilter.toString() + ")";
                String[] selectionArgs = selectedEventIds.toArray(new String[selectedEventIds.size()]);

                String[] projection = new String[]
                        {
                                CalendarContract.Instances.EVENT_ID,
                                CalendarContract.Instances.TITLE,
                                CalendarContract.Instances.DESCRIPTION,
                                CalendarContract.Instances.BEGIN,
                                CalendarContract.Instances.END,
                                CalendarContract.Instances.EVENT_LOCATION,
                                CalendarContract.Instances.EVENT_COLOR,
                                CalendarContract.Instances.CALENDAR_COLOR,
                                CalendarContract.Instances.EVENT_TIMEZONE,
                                CalendarContract.Instances.EVENT_END_TIMEZONE,
                                CalendarContract.Instances.ALL_DAY,
                                CalendarContract.Instances.CALENDAR_DISPLAY_NAME
                        };

                ContentResolver cr = context.getContentResolver();
                Cursor cur1 = null;
                try {
                    long t = new Date().getTime();
                    cur1 = cr.query(builder.build(), projection, selection, selectionArgs, CalendarContract.Instances.BEGIN);
                    Log.d("cal", "Time to fetch calendar for "+selectedEventIds.size()+" events = "+(new Date().getTime()-t)+"ms");
                    if (cur1 != null) {
                        Log.d("cal", "cur1.getCount=" + cur1.getCount());
                        while (cur1.moveToNext()) {
                            String eventId = cur1.getString(cur1.getColumnIndex(CalendarContract.Instances.EVENT_ID));
                            String title = cur1.getString(cur1.getColumnIndex(CalendarContract.Instances.TITLE));
                            String description = cur1.getString(cur1.getColumnIndexOrThrow(CalendarContract.Instances.DESCRIPTION));
                            Integer eventColor = 0;
                            try {
                                // 0xFF000000 is added to the parsed event color; a null or
                                // unparsable value leaves 0 and the calendar color is tried
                                // instead.
                                eventColor = 0xFF000000 + Integer.parseInt(cur1.getString(cur1.getColumnIndex(CalendarContract.Instances.EVENT_COLOR)));
                            } catch (Exception ignored) {
                            }
                            if (eventColor == 0) {
                                try {
                                    eventColor = Integer.parseInt(cur1.getString(cur1.getColumnIndex(CalendarContract.Instances.CALENDAR_COLOR)));
                                } catch (Exception ignored) {
                                }
                            }

                            String timeZone = cur1.getString(cur1.getColumnIndex(CalendarContract.Instances.EVENT_TIMEZONE));
                            String timeZoneEnd = cur1.getString(cur1.getColumnIndex(CalendarContract.Instances.EVENT_END_TIMEZONE));
                            String allDay = cur1.getString(cur1.getColumnIndex(CalendarContract.Instances.ALL_DAY));
                            String display = cur1.getString(cur1.getColumnIndex(CalendarContract.Instances.CALENDAR_DISPLAY_NAME));

                            Calendar beginCal = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
                            if (timeZoneEnd == null)
                                timeZoneEnd = timeZone;
                            Calendar endCal = new GregorianCalendar(TimeZone.getTimeZone(timeZoneEnd));
                            beginCal.setTimeInMillis(cur1.getLong(cur1.getColumnIndex(CalendarContract.Instances.BEGIN)));
                            endCal.setTimeInMillis(cur1.getLong(cur1.getColumnIndex(CalendarContract.Instances.END)));

                            if (endCal.getTime() == null || endCal.getTime().before(beginCal.getTime())) {
                                continue;
                            }

                            // Unlike the stored summaries, these entries carry the real begin and
                            // end times and the all-day flag that formatEventDateRange needs.
                            CalendrierEvenement evt = new CalendrierEvenement("event", eventId, title, description, eventColor, beginCal.getTime(), endCal.getTime(), "1".equals(allDay));
                            evt.setComment(display);
                            liste.add(evt);
                        }
                        cur1.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionLog.logException(context, e);
                }
            }

            // Personal information is looked up with the one-based month key; entries whose perso
            // id has no PersonalEvent are skipped.
            Collection<InformationPerso> informations = InformationPersoRepository.getInformations(calendarState, valeurDate);
            if(informations != null) {
                Map<Integer, PersonalEvent> personalEvents = calendarState.getPersonalEvents();

                for(InformationPerso inf :informations) {
                    PersonalEvent evtPerso = personalEvents.get(inf.getPersoId());
                    if(evtPerso != null) {
                        // The end is the next local midnight, the exclusive form that
                        // formatEventDateRange expects for all-day entries.
                        Calendar dateFin2 = new GregorianCalendar();
                        dateFin2.setTime(dateDebut.getTime());
                        dateFin2.add(Calendar.DAY_OF_MONTH, 1);
                        // Only personal events not from a downloaded calendar are listed. Each one
                        // is shown as an all-day entry from the day's midnight to the next midnight.
                        if (TextUtils.isEmpty(evtPerso.getDownloadedCalendarCode())) {
                            CalendrierEvenement evt = new CalendrierEvenement("info_perso", ""+evtPerso.getIndex(), evtPerso.getName(), "", evtPerso.parseBackgroundColor(), dateDebut.getTime(), dateFin2.getTime(), true);
                            liste.add(evt);
                        }
                    }
                }
            }
        }
        return liste;
    }

    /**
     * With resetDefaults true, file 0 is emptied and the XML defaults are written again. With
     * false, setDefaultValues applies the defaults only if it has not done so before, leaving
     * existing values alone.
     */
    public static void initPreferences(Context context, boolean resetDefaults) {
        if(resetDefaults) {
            SharedPreferences.Editor editor = getPreferences(context, 0).edit();
            editor.clear();
            editor.apply();
        }
        android.preference.PreferenceManager.setDefaultValues(context,
                PreferenceUtils.getPrefsName(0), Context.MODE_PRIVATE, R.xml.preferences, resetDefaults);
    }

    /**
     * Returns an empty string when both dates are null, and also for an all-day event within one
     * day, where the date adds nothing. Otherwise it gives times only for a single day, dates only
     * for a multi-day all-day event, and both for a multi-day timed event. A missing end date is
     * replaced by the start date.
     */
    public static String formatEventDateRange(Context c, CalendrierEvenement evt) {
        Date endDate = evt.getEndDate();
        Date startDate = evt.getStartDate();
        String eventdateStr = "";
        if(startDate != null || endDate != null) {
            Calendar calBegin = new GregorianCalendar();
            calBegin.setTime(startDate);
            Calendar calEnd = new GregorianCalendar();
            if(endDate == null) {
                calEnd.setTime(startDate);
            } else {
                calEnd.setTime(endDate);
            }

            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(c);
            String startDateStr = dateFormat.format(startDate);
            if (evt.getAllDay()) {
                // All-day ends are exclusive, so an all-day event from midnight of day D to
                // midnight of D+1 steps back to D and formats as a single day.
                calEnd.add(Calendar.DATE, -1);
            }
            String endDateStr = dateFormat.format(calEnd.getTime());

            if (startDateStr.equals(endDateStr)) {
                if (evt.getAllDay()) {
                    eventdateStr = "";
                } else {
                    eventdateStr = DateUtils.formatDateRange(c, calBegin.getTimeInMillis(),
                            calEnd.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
                }
            } else {
                if (evt.getAllDay()) {
                    eventdateStr = DateUtils.formatDateRange(c, calBegin.getTimeInMillis(),
                            calEnd.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE);
                } else {
                    eventdateStr = DateUtils.formatDateRange(c, calBegin.getTimeInMillis(),
                            calEnd.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
                }
            }
        }
        return eventdateStr;
    }

    /**
     * Each collection is replaced by an empty one and the dirty flag cleared. Because no month is
     * then recorded as loaded, the next loadCalendarEvents fetches its whole window again. The
     * shared CalendarData instance is cleared even when calendarState is null.
     */
    public static void resetCalendarData(CalendarState calendarState) {
        if(calendarState != null) {
            calendarState.setEvents(new LinkedHashMap<>());
            calendarState.footData.evenements = new HashMap<>();
            calendarState.setSelectedDays(new HashSet<>());
            calendarState.setInformations(new HashMap<>());
            calendarState.setPersonalEvents(new HashMap<>());
            calendarState.setDirty(false);
            calendarState.setLabels(new HashMap<>());
        }

        CalendarData calendarData = CalendarData.getExistingInstance();
        if(calendarData != null) {
            calendarData.clearEvents();
        }
    }

    public static void resetCalendarDataFromActivity(Activity activity) {
        // The cast requires the application class to be GlobalDataApplication.
        GlobalDataApplication applicationContext = (GlobalDataApplication)activity.getApplicationContext();
        CalendarState calendarState = applicationContext.getCalendarState(null);
        if(calendarState != null) {
            resetCalendarData(calendarState);
        }
    }

    /**
     * The key also embeds the widget id inside that widget's own file, so widget 7 with key "Mois"
     * stores "widget7Mois".
     */
    public static void saveWidgetInt(Context context, int appWidgetId, String key, int value) {
        SharedPreferences.Editor preferences = getPreferences(context, appWidgetId).edit();
        preferences.putInt("widget"+ appWidgetId + key, value);
        preferences.apply();
    }

    /**
     * A missing key gives 0, so callers cannot tell an unsaved value from a stored 0.
     */
    public static Integer getWidgetInt(Context context, int appWidgetId, String key) {
        return getPreferences(context, appWidgetId).getInt("widget" + appWidgetId + key, 0);
    }

    /**
     * getInt throws if the key holds a value of another type. That case, like a missing key, falls
     * back to the color's default.
     */
    public static int getColorPreference(SharedPreferences prefs, PreferenceColorEnum key) {
        int bgTemp;
        try {
            bgTemp = prefs.getInt(key.getKey(), key.getDefaultColor());
        } catch(Exception ee) {
            bgTemp = key.getDefaultColor();
        }
        return bgTemp;
    }

    /**
     * Same as getColorPreference, except the caller's color replaces the enum default for missing
     * or mistyped values.
     */
    public static int getColorPreferenceWithDefault(SharedPreferences prefs, PreferenceColorEnum key, int defaultColor) {
        int bgTemp;
        try {
            bgTemp = prefs.getInt(key.getKey(), defaultColor);
        } catch(Exception ignored) {
            bgTemp = defaultColor;
        }
        return bgTemp;
    }

    /**
     * Weighted brightness on a 0 to 255 scale, with 179 as the cut. Pure yellow scores about 226
     * and gets black text; pure red scores about 76 and gets white text.
     */
    public static int getContrastTextColor(int color) {
        if(Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114 > 179) {
            return Color.BLACK;
        } else {
            return Color.WHITE;
        }
    }
    /**
     * Lowers the HSV value by 0.2 and keeps alpha. A color with value 0.9 becomes 0.7, while one
     * at 0.15, including black, stays unchanged.
     */
    public static int getDarkerColor(int color) {
        int alpha = Color.alpha(color);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if(hsv[2] >= 0.2f)
            hsv[2] -= 0.2f;
        return Color.HSVToColor(alpha, hsv);
    }

    /**
     * Sets how many months fit side by side and how wide each is. Vertical mode uses one
     * full-width column. A count of 0 fits as many 180 dp columns as the width allows, at least
     * one: 1080 px at density 2 gives 1080 / 360 = 3 columns of 360 px. Integer division leaves
     * any remainder pixels unused.
     */
    public static void loadDisplaySettings(Context context, int screenWidth, CalendarState calendarState, int appWidgetId) {
        SharedPreferences sp = getPreferences(context, appWidgetId);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // The month count is stored as a float and truncated here; 0 means automatic.
        int nbMoisEcran = (int)sp.getFloat("pref_nb_mois_perso", 0);
        boolean isModeVertical = sp.getBoolean("pref_is_mode_calendrier_vertical", false);

        calendarState.setVerticalMode(isModeVertical);
        int monthWidth;
        int columnCount;
        if(isModeVertical) {
            columnCount = 1;
            monthWidth = screenWidth;
        } else {
            if(nbMoisEcran == 0) {
                columnCount = Math.max((int) (screenWidth / (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * 180)), 1);
                monthWidth = screenWidth / columnCount;
            } else {
                columnCount = nbMoisEcran;
                monthWidth = screenWidth / columnCount;
            }
        }
        calendarState.setMonthCount(columnCount);
        calendarState.setMonthWidth(monthWidth);
    }

    /**
     * A theme id known to ThemeEnum returns its fixed colors. Any other id builds a custom theme
     * from prefs: the foot app uses the FOOT theme's colors as defaults, the other case uses each
     * color key's own default. The argument order must match the ThemeColors constructor.
     */
    public static ThemeColors getThemeForId(int themeId, SharedPreferences prefs) {
        ThemeEnum themeEnum = ThemeEnum.getFromIdTheme(themeId);
        ThemeColors theme;
        if(themeEnum != null) {
            theme = themeEnum.getTheme();
        } else {
            if(com.fendavel.common.CalendarUtils.isFootApp()) {
                ThemeColors defaultTheme = ThemeEnum.FOOT.getTheme();
                theme = new ThemeColors(
                        getColorPreferenceWithDefault(prefs, PreferenceColorEnum.BG_TODAY, defaultTheme.bgToday),
                        getColorPreferenceWithDefault(prefs, PreferenceColorEnum.BG_DAY, defaultTheme.bgDay),
                        getColorPreferenceWithDefault(prefs, PreferenceColorEnum.BG_FERIE, defaultTheme.bgFerie),
                        getColorPreferenceWithDefault(prefs, PreferenceColorEnum.BG_WEEKEND1, defaultTheme.bgWeekend1),
                        getColorPreferenceWithDefault(prefs, PreferenceColorEnum.BG_WEEKEND2, defaultTheme.bgWeekend2),
                        getColorPreferenceWithDefault(prefs, PreferenceColorEnum.BG_MONTH, defaultTheme.bgMonth),
                        getColorPreferenceWithDefault(prefs, PreferenceColorEnum.BG_HEADER, defaultTheme.bgHeader),
                        getColorPreferenceWithDefault(prefs, PreferenceColorEnum.TEXT_TODAY, defaultTheme.textToday),
                        getColorPreferenceWithDefault(prefs, PreferenceColorEnum.TEXT_DAY, defaultTheme.textDay),
                        getColorPreferenceWithDefault(prefs, PreferenceColorEnum.TEXT_FERIE, defaultTheme.textFerie),
                        getColorPreferenceWithDefault(prefs, PreferenceColorEnum.TEXT_WEEKEND1, defaultTheme.textWeekend1),
                        getColorPreferenceWithDefault(prefs, PreferenceColorEnum.TEXT_WEEKEND2, defaultTheme.textWeekend2),
                        getColorPreferenceWithDefault(prefs, PreferenceColorEnum.TEXT_MONTH, defaultTheme.textMonth),
                        getColorPreferenceWithDefault(prefs, PreferenceColorEnum.TEXT_HEADER, defaultTheme.textHeader),
                        getColorPreferenceWithDefault(prefs, PreferenceColorEnum.BG_APP, defaultTheme.bgApp)
                );
            } else {
                theme = new ThemeColors(
                        getColorPreference(prefs, PreferenceColorEnum.BG_TODAY),
                        getColorPreference(prefs, PreferenceColorEnum.BG_DAY),
                        getColorPreference(prefs, PreferenceColorEnum.BG_FERIE),
                        getColorPreference(prefs, PreferenceColorEnum.BG_WEEKEND1),
                        getColorPreference(prefs, PreferenceColorEnum.BG_WEEKEND2),
                        getColorPreference(prefs, PreferenceColorEnum.BG_MONTH),
                        getColorPreference(prefs, PreferenceColorEnum.BG_HEADER),
                        getColorPreference(prefs, PreferenceColorEnum.TEXT_TODAY),
                        getColorPreference(prefs, PreferenceColorEnum.TEXT_DAY),
                        getColorPreference(prefs, PreferenceColorEnum.TEXT_FERIE),
                        getColorPreference(prefs, PreferenceColorEnum.TEXT_WEEKEND1),
                        getColorPreference(prefs, PreferenceColorEnum.TEXT_WEEKEND2),
                        getColorPreference(prefs, PreferenceColorEnum.TEXT_MONTH),
                        getColorPreference(prefs, PreferenceColorEnum.TEXT_HEADER),
                        getColorPreference(prefs, PreferenceColorEnum.BG_APP)
                );
            }
        }
        return theme;
    }

    public static Locale getCurrentLocale(){
        return Locale.getDefault();
    }

    /**
     * A missing "#" is added, so "FF0000" parses as opaque red. Null, empty or unparsable input
     * gives 0, which is also fully transparent black, so callers cannot tell a failure from that
     * color.
     */
    public static int parseColorString(String str) {
        if(!TextUtils.isEmpty(str)) {
            if(!str.startsWith("#"))
                str = "#" + str;
            try {
                return Color.parseColor(str);
            } catch(Exception ignored) {
            }
        }
        return 0;
    }
}
