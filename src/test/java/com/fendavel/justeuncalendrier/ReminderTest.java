/*
 * Checks the reminder notifications and the alarms that drive them. Each test seeds personal
 * models through the DAO and device events through the shared DeviceCalendars provider, then calls
 * runReminders. That helper sends the init broadcast, fires only the notification alarms and reads
 * back every notification posted so far. The @Before step has to run first, because the calendar
 * provider, the READ_CALENDAR grant and the selected calendar "1" are what let device events be
 * read.
 */
package com.fendavel.justeuncalendrier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.CalendarContract;

import com.fendavel.common.database.InformationPersoDao;
import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.evenementperso.InformationPerso;
import com.fendavel.justeuncalendrier.evenementperso.PersonalEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w411dp-h731dp")
public class ReminderTest extends AppTestSupport {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void deviceCalendar() {
        app = RuntimeEnvironment.getApplication();
        prefs = CalendarUtils.getPreferences(app, 0);
        // The events list is static and outlives a test, so it is emptied before each one.
        MainScreenJobsTest.DeviceCalendars.events.clear();
        Robolectric.setupContentProvider(MainScreenJobsTest.DeviceCalendars.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        prefs.edit().putStringSet("pref_calendar_list", Collections.singleton("1")).apply();
    }

    @Test
    public void mainScreenBootAndWifiScheduleTheAlarms() {
        launchMain();
        // The expected alarms are written as "simple receiver name/repeat interval": the
        // notification alarm repeats every 1,800,000 ms (30 minutes) and the data download every
        // 86,400,000 ms (one day).
        Set<String> both = new HashSet<>(Arrays.asList("AlarmNotification/1800000", "AlarmCalendrierDownloadData/86400000"));
        // Cancelling after each check means the next assertion sees only the alarms set by the
        // broadcast that follows.
        assertEquals(both, cancelAlarms());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(both, cancelAlarms());

        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        idle();
        // A connected Wi-Fi state is expected to reschedule only the download alarm, not the
        // notification one.
        assertEquals(Collections.singleton("AlarmCalendrierDownloadData/86400000"), cancelAlarms());
    }

    @Test
    public void dueEventsAreNotifiedOnceAndOpenTheApp() throws Exception {
        prefs.edit().putString("PREF_DISPLAY_NOTIF_ON", "all").putBoolean("ALARM_NOTIFICATION_DAYS_IS_ACTIF", true)
                .putString("ALARM_NOTIFICATION_NUMBER_DAYS", "2").apply();
        // Of these three models, Anniversaire has the in-advance flag for tomorrow and Piscine the
        // same-day flag for today, so both are expected. Courses has neither flag and must stay
        // silent.
        model("Anniversaire", true, false, 1);
        model("Piscine", false, true, 0);
        model("Courses", false, false, 1);
        Calendar tomorrow = day(1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        // A device event at 10:00 tomorrow lies inside the 2-day window.
        dentist(tomorrow.getTimeInMillis());

        List<String> shown = runReminders();
        assertEquals(new HashSet<>(Arrays.asList("Anniversaire", "Piscine", "Dentiste")), new HashSet<>(shown));
        assertEquals(3, shown.size());
        // notifications() returns every notification posted, so a second run that still counts 3
        // shows that nothing was notified twice.
        assertEquals(3, runReminders().size());

        // The pending intent of a posted notification is expected to open the main activity.
        notifications().get(0).contentIntent.send();
        idle();
        assertEquals(JusteUnCalendrierActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lastDayOfTheDaysWindowIsNotified() {
        // The "info_perso" setting limits the test to personal models. A window of 1 day keeps
        // offset 1 (its last day) and drops offset 2.
        prefs.edit().putString("PREF_DISPLAY_NOTIF_ON", "info_perso").putBoolean("ALARM_NOTIFICATION_DAYS_IS_ACTIF", true)
                .putString("ALARM_NOTIFICATION_NUMBER_DAYS", "1").apply();
        model("Anniversaire", true, false, 1);
        model("Concert", true, false, 2);
        assertEquals(Collections.singletonList("Anniversaire"), runReminders());
    }

    @Test
    public void syncedOnlySettingAndHoursWindowAlone() {
        // Only the hours window is active here, at 3 hours. With "evt_synchro", the personal
        // same-day model is excluded and the device event 2 hours ahead is kept.
        prefs.edit().putString("PREF_DISPLAY_NOTIF_ON", "evt_synchro").putBoolean("ALARM_NOTIFICATION_HOURS_IS_ACTIF", true)
                .putString("ALARM_NOTIFICATION_NUMBER_HOURS", "3").apply();
        model("Piscine", false, true, 0);
        dentist(System.currentTimeMillis() + 2 * 3600000);
        assertEquals(Collections.singletonList("Dentiste"), runReminders());
    }

    private static Calendar day(int offset) {
        // The calendar is rebuilt from year, month and day only, so the result is midnight of
        // today plus the offset, with every time field zero.
        Calendar day = new GregorianCalendar();
        day.add(Calendar.DATE, offset);
        return new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    private static void dentist(long begin) {
        // The row is added to the list the shared provider answers with, and it ends 3,600,000 ms
        // (one hour) after it begins.
        MainScreenJobsTest.DeviceCalendars.events.add(new Object[]{7, 1, "Dentiste", begin, begin + 3600000L, "Agenda"});
    }

    /** A model saved through the DAO, applied to today + each offset. */
    private void model(String name, boolean inAdvance, boolean onTheDay, int... offsets) {
        PersonalEvent model = new PersonalEvent(null);
        model.setName(name);
        model.setNotifInAdvance(inAdvance);
        model.setNotifSameDay(onTheDay);
        // The model type is saved first, and each day entry then refers to the index the model
        // reports after that save.
        InformationPersoDao.saveInformationPersoType(app, model);
        Map<Integer, InformationPerso> days = new HashMap<>();
        for (int offset : offsets) {
            Calendar day = day(offset);
            // Keys are yyyymmdd integers, and Calendar.MONTH is zero-based, hence the +1: month
            // index 2, day 5 gives year*10000 + 305. A repeated offset maps to the same key and is
            // stored once.
            days.put(day.get(Calendar.YEAR) * 10000 + (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH), new InformationPerso(model.getIndex()));
        }
        InformationPersoDao.saveInformationPersos(app, days);
    }

    /** Returns the scheduled alarms as "receiver/interval" and cancels them. */
    private Set<String> cancelAlarms() {
        AlarmManager manager = app.getSystemService(AlarmManager.class);
        Set<String> alarms = new HashSet<>();
        // The list is copied because cancelling removes entries from the scheduled alarms while
        // the loop walks them.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadowOf(manager).getScheduledAlarms())) {
            // The regex strips everything up to the last dot, leaving the bare class name of the
            // target receiver.
            alarms.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName().replaceAll(".*\\.", "") + "/" + alarm.interval);
            manager.cancel(alarm.operation);
        }
        return alarms;
    }

    /** Lets the main screen's broadcast schedule the reminder alarm, fires it, returns every notification title. */
    private List<String> runReminders() {
        app.sendBroadcast(new Intent("com.fendavel.action.INIT_ALARMS"));
        idle();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The list is copied because firing an alarm can schedule new ones while the loop is
        // running. Only alarms aimed at AlarmNotification are fired, so the download alarm never
        // runs.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith(".AlarmNotification")) {
                alarms.fireAlarm(alarm);
            }
        }
        idle();
        // Titles come from every notification posted since the test began, not only from this run.
        List<String> titles = new ArrayList<>();
        for (Notification notification : notifications()) {
            titles.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
        return titles;
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }
}
