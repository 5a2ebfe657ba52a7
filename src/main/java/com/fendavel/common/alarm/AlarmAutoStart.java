/*
 * Receives system broadcasts and reschedules the periodic alarms handled by the other receivers. A
 * wifi network-state broadcast only schedules downloads, and only when wifi is connected. Any
 * other action also schedules the notification check. Whether the app is the foot app picks one of
 * the two download alarms, so each broadcast sets at most two alarms.
 */
package com.fendavel.common.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.fendavel.common.CalendarUtils;

/**
 * Recoit les evenements systeme (dont les changements d'etat du wifi) et relance les alarmes
 */
public class AlarmAutoStart extends BroadcastReceiver {

    FootAlarmReceiver footAlarm = new FootAlarmReceiver();
    AlarmCalendrierDownloadData calendarDownloadAlarm = new AlarmCalendrierDownloadData();
    AlarmNotification notificationAlarm = new AlarmNotification();

    public AlarmAutoStart() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NOTIF", "onReceive AlarmAutoStart");

        // These start true so that any broadcast other than the wifi one reschedules every alarm
        // allowed for this app type.
        boolean canDownloadCalendarData=true;
        boolean canDownloadFootData=true;
        boolean canNotify = true;

        if(intent.getAction().equals( WifiManager.NETWORK_STATE_CHANGED_ACTION)){
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Missing network info counts as disconnected, which blocks both downloads.
            boolean isWifiConnected = networkInfo != null && networkInfo.isConnected();
            // un changement d'etat du wifi ne relance que les telechargements
            if(isWifiConnected){
                canDownloadFootData=true;
                canDownloadCalendarData=true;
                canNotify = false;
            } else {
                canDownloadFootData=false;
                canDownloadCalendarData=false;
                canNotify = false;
            }
        }

        // Only one download alarm fits each app: foot data for the foot app, calendars otherwise.
        boolean isFootApp = CalendarUtils.isFootApp();

        if(canDownloadFootData && isFootApp){
            footAlarm.scheduleAlarm(context);
        }

        if(canNotify) {
            notificationAlarm.scheduleAlarm(context);
        }

        if(canDownloadCalendarData && !isFootApp){
            calendarDownloadAlarm.scheduleAlarm(context);
        }

    }

}
