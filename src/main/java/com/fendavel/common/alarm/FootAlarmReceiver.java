/*
 * Starts a foot data download when its own alarm fires. scheduleAlarm registers an inexact wake-up
 * alarm that repeats about every twelve hours and targets this same receiver.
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

import com.fendavel.foot.FootDataStore;

/**
 * Recoit les intents alarmes pour demarrer les telechargements de donnees foot
 */
public class FootAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "");
        // Keeps the CPU on during the download. Exceptions are caught and logged, so the release
        // always runs.
        wl.acquire();
        Log.d("FOOT", "alarm auto download");
        try {
            FootDataStore.downloadIfNeeded(context, false);
        } catch (Exception e) {
            Log.e("FOOT", "AlarmFootDownloadData ", e);
        }
        wl.release();

    }

    public void scheduleAlarm(Context context) {

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent downloadIntent = new Intent(context, FootAlarmReceiver.class);
        // Each call builds the same PendingIntent, so rescheduling replaces the existing alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, downloadIntent, 0);

        // The first run comes 60000 ms after scheduling. After that the system may shift runs to
        // batch them with other alarms.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 1000 * 60, //interval : premiere fois 60s apres...
                AlarmManager.INTERVAL_HALF_DAY, // donnees recuperees deux fois par jour
                pi);
    }

}
