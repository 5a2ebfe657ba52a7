/*
 * Refreshes the downloaded calendars when its own alarm fires, telling the refresh whether the
 * network is available. scheduleAlarm registers an inexact daily wake-up alarm that broadcasts
 * back to this same receiver.
 */
package com.fendavel.common.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.fendavel.common.CalendarUtils;
import com.fendavel.justeuncalendrier.settings.download.DownloadCalendarPrefs;

/**
 * Alarme de telechargement periodique des calendriers
 */
public class AlarmCalendrierDownloadData extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "");
        // Holds the CPU awake while the refresh runs synchronously inside onReceive. Errors are
        // caught, so the release below always runs.
        wl.acquire();
        Log.d("ALARM_DOWNLOAD_CALENDAR", "alarm auto download calendar");


        try {
            DownloadCalendarPrefs.refreshDownloadedCalendars(context, CalendarUtils.isNetworkAvailable(context));
        } catch (Exception e) {
            Log.e("ALARM_DOWNLOAD_CALENDAR", "AlarmFootDownloadData ", e);
        }
        wl.release();

    }

    public void scheduleAlarm(Context context) {

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent downloadIntent = new Intent(context, AlarmCalendrierDownloadData.class);
        // The intent and request code are the same on every call, so the PendingIntent matches and
        // each new schedule replaces the earlier alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, downloadIntent, 0);

        // Elapsed time since boot is unaffected by clock changes. The first run comes 60000 ms
        // after scheduling.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 1000*60, // interval : premiere fois 60s apres...
                AlarmManager.INTERVAL_DAY, //... puis toutes les 24h
                pi);
    }

}
