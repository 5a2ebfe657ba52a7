package com.fendavel.common.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fendavel.common.CalendarUtils;
import com.fendavel.common.FontStyler;
import com.fendavel.foot.FootDataLoader;
import com.fendavel.foot.format.FootLabels;
import com.fendavel.foot.objet.FootEvenement;
import com.fendavel.justeuncalendrier.JusteUnCalendrierActivity;
import com.fendavel.justeuncalendrier.error.ExceptionLog;
import com.fendavel.justeuncalendrier.evenementperso.PersonalEvent;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.CalendrierEvenement;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.settings.pref.PreferenceUtils;
import com.fendavel.justeuncalendrier.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Verifie toutes les 30mn si des notifications (rappels de matchs si foot) sont a afficher
 */
public class AlarmNotification extends BroadcastReceiver {

    /**
     * A partial wake lock is held for the whole check. Release sits after the catch, so an
     * Exception from the check still releases it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "");
        wl.acquire();
        try {
            checkNotifications(context);
        } catch (Exception e) {
            Log.e("NOTIF", "AlarmNotification ", e);
        }

        wl.release();
    }

    public void scheduleAlarm(Context context) {

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmNotification.class);
        // Request code 0 with this explicit component means calling again replaces the pending
        // alarm rather than stacking a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        // on ne demarre l'alarme que si la notification a été activée
        SharedPreferences prefs = com.fendavel.justeuncalendrier.common.CalendarUtils.getPreferences(context, 0);

        boolean hoursIsOn = prefs.getBoolean("ALARM_NOTIFICATION_HOURS_IS_ACTIF", false);
        boolean daysIsOn = prefs.getBoolean("ALARM_NOTIFICATION_DAYS_IS_ACTIF", false);

        // With both reminders off nothing is scheduled here, and an alarm already pending is left
        // as it is. Otherwise the first run comes about 120 000 ms later, then every 1 800 000 ms,
        // inexact so the system may batch wakeups.
        if(hoursIsOn || daysIsOn) {

            // des notifications sont a afficher : demarre l'alarme
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 1000 * 60 * 2, // interval : premiere fois 2mn apres...
                    AlarmManager.INTERVAL_HALF_HOUR, //... puis toutes les 30mn
                    pi);
        }
    }

    /**
     * Regarde s'il y a des notifications a afficher (rappels de matchs si foot), et les affiche si elles ne sont pas deja affichees
     */
    private void checkNotifications(Context context) {

        // Reads the reminder settings and builds the day and hour windows, each starting after the
        // last notified date. It then notifies matching foot matches or calendar events and
        // finally stores the newest notified date per window.
        boolean isFootApp = CalendarUtils.isFootApp();

        SharedPreferences prefs = com.fendavel.justeuncalendrier.common.CalendarUtils.getPreferences(context, 0);

        // The default of 2 applies when a reminder is off or its stored text is not a number.
        // nDays keeps 2 when the day reminder is off, so the day loops still scan today and two more
        // days for the hour window.
        long nHours = 2;
        long nDays = 2;
        boolean hoursIsOn = prefs.getBoolean("ALARM_NOTIFICATION_HOURS_IS_ACTIF", false);
        boolean daysIsOn = prefs.getBoolean("ALARM_NOTIFICATION_DAYS_IS_ACTIF", false);

        NotificationRange nextDays = new NotificationRange();
        NotificationRange nextHours = new NotificationRange();
        NotificationRange nextSameDay = new NotificationRange();

        if(hoursIsOn){
            try {
                // The setting is stored as a string. Long.valueOf throws NumberFormatException on
                // non-numeric text, which is caught below.
                nHours = Long.valueOf(prefs.getString("ALARM_NOTIFICATION_NUMBER_HOURS", nHours + ""));
            } catch (NumberFormatException e) {
                // on conserve nHours a 2
            }
        }
        if(daysIsOn){
            try {
                nDays = Long.valueOf(prefs.getString("ALARM_NOTIFICATION_NUMBER_DAYS", nDays + ""));
            } catch (NumberFormatException e) {
                // on conserve nDays a 2
            }
        }

        nextHours.count = nHours;
        nextDays.count = nDays;

        // debut du jour courant
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Midnight in the device's default time zone.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date todayMidnight = cal.getTime();


        // date la plus ancienne a afficher : toutes celles posterieures a celles deja affichees
        nextDays.lastShown = prefs.getLong("ALARM_NOTIFICATION_DAYS_LAST_YYYYMMDDHHMM_SHOWN", 0);
        nextHours.lastShown = prefs.getLong("ALARM_NOTIFICATION_HOURS_LAST_YYYYMMDDHHMM_SHOWN", 0);
        nextSameDay.lastShown = prefs.getLong("ALARM_NOTIFICATION_JOUR_MEME_LAST_YYYYMMDDHHMM_SHOWN", 0);
        // A stored 0 means nothing was notified yet. When the stored value gives no date, the
        // window starts now.
        nextDays.start = CalendarUtils.longToLocalDate(nextDays.lastShown);
        nextHours.start = CalendarUtils.longToLocalDate(nextHours.lastShown);

        if(nextDays.start == null){
            nextDays.start = new Date();
        }
        if(nextHours.start == null){
            nextHours.start = new Date();
        }

        // count is a long, so the whole product is computed in long. Example: count 2 gives
        // midnight three days ahead, covering the rest of today plus two full days.
        nextDays.end = new Date(todayMidnight.getTime() + (1 + nextDays.count) * 24 * 60 * 60 * 1000);
        // Example: nHours 2 at 14:10 gives an end of 16:10.
        nextHours.end = new Date((new Date()).getTime() + nextHours.count * 60 * 60 * 1000);

        CalendarState calendarState = ((GlobalDataApplication) context.getApplicationContext()).getCalendarState(null);

        if(isFootApp) {
            showUpcomingMatches(context, calendarState, prefs, nextDays, nextHours, daysIsOn, hoursIsOn);
        } else {
            // trouve les evenements qui ont besoin d'etre notifies
            showCalendarEvents(context, calendarState, prefs, nextDays, nextHours, nextSameDay, daysIsOn, hoursIsOn);
        }

        // se souvient du dernier match/evenement affiche pour pouvoir sauter les infos affichees au prochain rappel
        // et le prochain systeme de rappel saura quelle est la prochaine notification a afficher
        if (nextDays.newestShown != 0) {
            // newestShown stays 0 when no new event fell in the window, and the stored value is
            // then kept.
            saveLastShown(prefs, "ALARM_NOTIFICATION_DAYS_LAST_YYYYMMDDHHMM_SHOWN", nextDays.newestShown);
        }

        if (nextHours.newestShown != 0) {
            saveLastShown(prefs, "ALARM_NOTIFICATION_HOURS_LAST_YYYYMMDDHHMM_SHOWN", nextHours.newestShown);
        }

        if (nextSameDay.newestShown != 0) {
            saveLastShown(prefs, "ALARM_NOTIFICATION_JOUR_MEME_LAST_YYYYMMDDHHMM_SHOWN", nextSameDay.newestShown);
        }
    }

    // se souvient de la derniere notification affichee
    private void saveLastShown(SharedPreferences prefs, String key, long lastShown) {

        // apply() writes to disk asynchronously. The in-memory value is already visible to the
        // next read of these preferences.
        prefs.edit()
                .putLong(key, lastShown)
                .apply();

    }

    // trouve et affiche les matchs a venir des equipes suivies
    private void showUpcomingMatches(Context context, CalendarState calendarState, SharedPreferences prefs,
                                     NotificationRange nextDays, NotificationRange nextHours, boolean daysIsOn, boolean hoursIsOn) {
        // Match reminders need at least one window. There is no same-day notice for matches.
        if(!(daysIsOn || hoursIsOn)){
            return;
        }

        Date now = new Date();

        // Team ids are stored as strings. An empty set returns here before any data is loaded.
        Set<String> teams = prefs.getStringSet("pref_foot_liste_team", new HashSet<String>());

        if (teams.isEmpty()) {
            // aucune equipe definie : pas de match a afficher
            return;
        }

        List<String> notifs = new ArrayList<>();

        // trouve les matchs prevus dans les jours qui suivent
        FootDataLoader.loadEvents(context, calendarState, false);

        // Parcourt les jours a partir d'aujourd'hui.
        Calendar dayCal = Calendar.getInstance();
        dayCal.setTime(new Date());
        // Scans today plus the following days, one day key per pass. dayCal moves one day forward at
        // the end of each pass.
        for(int day = 0; day <= nextDays.count; day++) {

            //Ajoute les evenements du jour a la liste.
            int currentDayInt = CalendarUtils.calendarToInt(dayCal);
            Map<String, List<FootEvenement>> footEvenements = calendarState.footData.getEvenements().get(currentDayInt);
            if (footEvenements != null) {
                for (List<FootEvenement> list : footEvenements.values()) {
                    if (list != null) {
                        for (FootEvenement footEvenement : list) {

                            // A match is kept when either side is a followed team.
                            if (!teams.contains(String.valueOf(footEvenement.homeTeamId)) && !teams.contains(String.valueOf(footEvenement.awayTeamId))) {
                                continue;
                            }

                            // Matches without a date, or already started, are skipped.
                            if (footEvenement.date == null || footEvenement.date.before(now)) {
                                continue;
                            }

                            boolean shown = false;
                            if (daysIsOn) {
                                // after and before are strict, so a match exactly at the window
                                // start (the last notified one) is not repeated.
                                if (footEvenement.date.after(nextDays.start) &&
                                        footEvenement.date.before(nextDays.end)) {

                                    long date = CalendarUtils.dateToLong(footEvenement.date);
                                    if(date > nextDays.lastShown && date > nextDays.newestShown){
                                        nextDays.newestShown = date;
                                    }

                                    notifs.add(footEventLabel(context, footEvenement));
                                    shown = true;

                                }
                            }

                            if (hoursIsOn) {
                                if (footEvenement.date.after(nextHours.start) &&
                                        footEvenement.date.before(nextHours.end)) {

                                    long date = CalendarUtils.dateToLong(footEvenement.date);
                                    if (date > nextHours.lastShown && date > nextHours.newestShown) {
                                        nextHours.newestShown = date;
                                    }

                                    // A match already listed for the day window is not listed twice.
                                    if (!shown) {
                                        notifs.add(footEventLabel(context, footEvenement));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            dayCal.add(Calendar.DATE, 1);
        }

        // All matches go into a single notification, one line per match.
        if(!notifs.isEmpty()) {
            // une liste d'elements a afficher (infos sur un match, un evenement...)
            showNotification(context, context.getString(R.string.notif_next_matchs_title), notifs, null);
        }

    }

    // trouve et affiche les evenements a venir (infos perso et/ou evenements synchronises)
    private void showCalendarEvents(Context context, CalendarState calendarState, SharedPreferences prefs,
                                    NotificationRange nextDays, NotificationRange nextHours, NotificationRange nextSameDay,
                                    boolean daysIsOn, boolean hoursIsOn) {

        Date now = new Date();
        Calendar dayCal = Calendar.getInstance();

        int todayInt = CalendarUtils.dateToDayInt(now);

        // Accepted values are "info_perso", "evt_synchro" or "all". The default "false", or any
        // other value, disables calendar notices.
        String displayNotif = PreferenceUtils.getStringSafe(prefs, "PREF_DISPLAY_NOTIF_ON", "false");

        boolean on_info_perso = "info_perso".equals(displayNotif) || "all".equals(displayNotif);
        boolean on_evt_synchro = "evt_synchro".equals(displayNotif) || "all".equals(displayNotif);

        if(!on_info_perso && !on_evt_synchro){
            return;
        }

        // recharge les evenements avant de les rechercher
        com.fendavel.justeuncalendrier.common.CalendarUtils.loadCalendarEvents(context, dayCal.get(Calendar.YEAR), dayCal.get(Calendar.MONTH), 2, 0, calendarState);

        // trouve les evenements prevus dans les jours qui suivent
        for(int day = 0; day <= nextDays.count; day++) {
            // i.e. today then tomorrow, ...
            if(day != 0) {
                // The first pass uses today. Each later pass moves dayCal one day forward.
                dayCal.add(Calendar.DATE, 1);
            }
            Integer dayKey = CalendarUtils.calendarToInt(dayCal);
            // A null list means there are no events on that day.
            List<CalendrierEvenement> events = com.fendavel.justeuncalendrier.common.CalendarUtils.getEventsForDateKey(context, dayKey.intValue(), calendarState);

            if(events == null){
                continue;
            }

            // il y a bien des evenements pour cette date
            for (CalendrierEvenement event : events) {
                // Each event gets its own notification, at most one per run even when it falls in
                // both windows.
                boolean importantNotif = false;
                boolean sameDayNotif = false;
                Date startDate = event.getStartDate();
                if (startDate != null) {
                    String notif = null;
                    Bitmap img = null;

                    boolean isSyncEvent;

                    // Personal events need the "info_perso" setting. Everything else goes to the
                    // else branch and is kept only when synced events are on and its type is
                    // "event".
                    if (on_info_perso && "info_perso".equals(event.getKey())) {

                        if (calendarState != null && calendarState.getPersonalEvents() != null) {
                            // infos sur ce qui doit etre affiche en notification
                            PersonalEvent perso = calendarState.getPersonalEvents().get(Integer.valueOf(event.getEventId()));
                            if (perso != null) {
                                if (!TextUtils.isEmpty(perso.getText())) {
                                    // The short name is preferred. The full name is used when the
                                    // short name is empty.
                                    notif = perso.getText();
                                } else {
                                    notif = perso.getName();
                                }
                                // cherche l'evenement parent pour savoir si l'on doit afficher, avec quelle icone...
                                PersonalEvent parent = findParentEvent(calendarState, Integer.valueOf(event.getEventId()));
                                if (parent != null) {
                                    if (parent.isNotifInAdvance()) {
                                        importantNotif = true;
                                    }
                                    if (parent.isNotifSameDay()) {
                                        sameDayNotif = true;
                                    }
                                    // The "parent : child" prefix is added only when a distinct
                                    // parent was found.
                                    if (parent.getIndex() != perso.getIndex()) {
                                        String parentLabel;
                                        if (!TextUtils.isEmpty(parent.getText())) {
                                            parentLabel = parent.getText();
                                        } else {
                                            parentLabel = parent.getName();
                                        }
                                        if (!TextUtils.isEmpty(parentLabel)) {
                                            notif = parentLabel + " : " + notif;
                                        }
                                    }
                                    if (!TextUtils.isEmpty(parent.getPicto())) {
                                        // The large icon is built only when the parent has a
                                        // picto. A null result gives a notification without a
                                        // large icon.
                                        img = buildEventIcon(context, parent);
                                    }
                                }
                            }
                        }
                        isSyncEvent = false;
                    } else {
                        if (!on_evt_synchro || !"event".equals(event.getKey())) {
                            continue;
                        }
                        // infos sur l'evenement
                        notif = event.getTitle();
                        // Synced events always count as important, so they go through the day and
                        // hour windows.
                        importantNotif = true;
                        isSyncEvent = true;
                    }

                    if (notif != null) {

                        boolean shown=false;

                        // Only important events still in the future use the windows. Other events
                        // can only get a same-day notice.
                        if (importantNotif && (daysIsOn || hoursIsOn) && startDate.after(now)) {

                            if (daysIsOn) {
                                if (startDate.after(nextDays.start) &&
                                        startDate.before(nextDays.end)) {

                                    long date = CalendarUtils.dateToLong(startDate);
                                    if(date > nextDays.lastShown && date > nextDays.newestShown){
                                        nextDays.newestShown = date;
                                    }

                                    // notifie l'evenement
                                    showNotification(context, notif, Arrays.<String>asList(CalendarUtils.formatDateAndTime(context, event.getStartDate(), true, isSyncEvent)), img);
                                    shown=true;

                                }
                            }
                            if (hoursIsOn) {
                                if (startDate.after(nextHours.start) &&
                                        startDate.before(nextHours.end)) {

                                    long date = CalendarUtils.dateToLong(startDate);
                                    if(date > nextHours.lastShown && date > nextHours.newestShown){
                                        nextHours.newestShown = date;
                                    }

                                    // shown prevents a second notification when the event is in
                                    // both windows, while nextHours.newestShown still advances.
                                    if(!shown) {
                                        // notifie l'evenement
                                        showNotification(context, notif, Arrays.<String>asList(CalendarUtils.formatDateAndTime(context, event.getStartDate(), true, isSyncEvent)), img);
                                        shown=true;
                                    }

                                }
                            }
                        }

                        // Same-day notices run even with both reminders off. They apply only when
                        // the event was not already notified in this run and falls on today.
                        if (sameDayNotif && !shown && CalendarUtils.dateToDayInt(startDate) == todayInt) {
                            // L'évènement a lieu aujourd'hui
                            long startDayInt = CalendarUtils.dateToDayInt(startDate);

                            // This window stores a value from dateToDayInt, not a date-time. Once
                            // today's value is saved, later runs skip same-day notices until the
                            // next day. Within one run every same-day event is shown, because
                            // lastShown is read only once.
                            if (startDayInt > nextSameDay.lastShown) {
                                // Cette date n'a pas encore ete notifiee, on la notifie
                                nextSameDay.newestShown = startDayInt;

                                showNotification(context, notif, Arrays.<String>asList(CalendarUtils.formatDateAndTime(context, event.getStartDate(), true, isSyncEvent)), img);

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Renders the picto through a TextView drawing cache and returns null if anything throws.
     */
    private Bitmap buildEventIcon(Context context, PersonalEvent event) {
        // dessine l'icone dans un textview (pas d'autres moyens simples de generer un bitmap depuis autre chose...)
        Bitmap bmp = null;

        try {
            TextView tv = new TextView(context);
            FontStyler.applyStyle(context, tv, event, 50, Color.BLACK);
            tv.setDrawingCacheEnabled(true);
            tv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The view needs a layout at its measured size before buildDrawingCache, otherwise it
            // has zero size to draw.
            tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());

            tv.buildDrawingCache(true);
            bmp = tv.getDrawingCache();

        } catch (Exception ex) {
            Log.w("NOTIF", "icon notification from picto", ex);
            ExceptionLog.logException(context, ex);
        }

        return bmp;
    }

    // genere le texte a afficher pour un match de foot + sa date + heure
    private String footEventLabel(Context context, FootEvenement footEvenement) {

        // Example result: "Home - Away (date and time)".
        String label = FootLabels.getTeamLabel(context, footEvenement.homeTeamId)
                + " - " + FootLabels.getTeamLabel(context, footEvenement.awayTeamId);
        label += " (" + CalendarUtils.formatDateAndTime(context, footEvenement.date, true, true) + ")";
        return label;
    }

    /**
     * Affiche une notification
     */
    private static final AtomicInteger notificationId = new AtomicInteger((int) new Date().getTime());

    private void showNotification(Context context, String eventLabel, List<String> lines, Bitmap img) {
        try {

            boolean isFootApp = CalendarUtils.isFootApp();

            // construit le lancement de l'appli JusteUnCalendrier lors d'un clic sur la notification
            Intent resultIntent = new Intent(context, JusteUnCalendrierActivity.class);

            // Lines are joined with newlines for the collapsed text.
            String text = TextUtils.join("\n", lines);

            // The light is on for 1000 ms and off for 5000 ms. Vibration and lights use the device
            // defaults.
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(eventLabel)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setLights(Color.GREEN, 1000, 5000)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

            // From API 21 the foot app uses the transparent ball. The calendar icon is the same on
            // every level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(isFootApp) {
                    builder.setSmallIcon(R.drawable.ball_transparent);
                } else {
                    builder.setSmallIcon(R.drawable.ic_notif_event);
                }
            } else {
                if(isFootApp) {
                    builder.setSmallIcon(R.drawable.ball);
                } else {
                    builder.setSmallIcon(R.drawable.ic_notif_event);
                }
            }

            if (img != null) {
                // Icon exists only from API 23, so earlier levels get no large icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Icon icon = Icon.createWithBitmap(img);
                    builder.setLargeIcon(icon);
                }
            }

            // In the expanded view the title is repeated and each entry of lines gets one inbox
            // line.
            Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
            inboxStyle.setBigContentTitle(eventLabel);

            // affiche une ligne ...
            for(String line : lines) {
                inboxStyle.addLine(line);
            }

            builder.setStyle(inboxStyle);

            // Tapping opens JusteUnCalendrierActivity with its declared parent stack. Request code
            // 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent, updated
            // on each call.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Adds the back stack
            stackBuilder.addParentStack(JusteUnCalendrierActivity.class);
            // Adds the Intent to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            // Gets a PendingIntent containing the entire back stack
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            builder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The ids count up from the time in ms truncated to int, so each call posts a new
            // notification instead of replacing the previous one, even within one millisecond.
            mNotificationManager.notify(notificationId.incrementAndGet(), builder.build());

        } catch (Exception e) {
            // Failures are logged and swallowed, so one failed notice does not stop the others.
            Log.w("NOTIF", "notification error", e);
            ExceptionLog.logException(context, e);
        }
    }

    /**
     * Returns the stored parent when there is one, otherwise the event itself. Returns null only
     * when the id is not among the personal events.
     */
    private PersonalEvent findParentEvent(CalendarState calendarState, Integer eventID) {

        PersonalEvent parent = null;

        PersonalEvent event = calendarState.getPersonalEvents().get(eventID);
        if (event != null && event.getStyleModeleId() != null) {
            parent = calendarState.getPersonalEvents().get(event.getStyleModeleId());
        }

        if (parent == null) {
            parent = event;
        }

        return parent;
    }


    /**
     * State for one window: count of days or hours, stored lastShown, the open window (start,
     * end), and newestShown, which stays 0 until a new event is found.
     */
    class NotificationRange {

        long count;
        long lastShown;
        Date start;
        Date end;
        long newestShown;

    }

}
