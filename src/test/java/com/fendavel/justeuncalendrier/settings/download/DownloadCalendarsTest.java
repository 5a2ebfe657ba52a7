/*
 * Runs the downloaded-calendars feature end to end under Robolectric with a French phone screen:
 * the list and file download tasks, the search screen's filters and import, the settings screen's
 * toggle, colour and delete, the first-launch import and its alarm refresh, the school-zone
 * migration, failed downloads, and a window that crosses New Year. Every test shares the app's
 * preferences and files directory through the small helpers, and it reads a calendar's file
 * appearing on disk as the sign that its download ended. Background work is awaited with waitFor
 * and idle, not by blocking. Downloads are steered by rewriting the http.proxyPort system
 * property, which serveTestCalendar points at a new server and the failure test points at a closed
 * port.
 */
package com.fendavel.justeuncalendrier.settings.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fendavel.common.ErrorEnum;
import com.fendavel.common.alarm.AlarmCalendrierDownloadData;
import com.fendavel.common.crypto.AesCrypto;
import com.fendavel.justeuncalendrier.AppTestSupport;
import com.fendavel.justeuncalendrier.common.CalendarData;
import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.evenementperso.InformationPerso;
import com.fendavel.justeuncalendrier.evenementperso.PersonalEvent;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.objet.LabelledItem;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.settings.main.PreferencesActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w411dp-h731dp")
public class DownloadCalendarsTest extends AppTestSupport {
    /**
     * Calendar codes as served. TEST exists only after serveTestCalendar writes it, and the three
     * zone codes are exactly the set the French first launch imports.
     */
    static final String TEST = "99990001", WORLD_DAYS = "55500001", ZONE_A = "12382592", ZONE_B = "42339332", ZONE_C = "62176044";
    final Calendar today = new GregorianCalendar();
    final int year = today.get(Calendar.YEAR);
    /**
     * Date key yyyymmdd with month 1-12, so that month index 6 and day 14 give year*10000 + 700 +
     * 14; todayKey % 10000 then yields the mmjj 714 that the served file uses.
     */
    final int todayKey = year * 10000 + (today.get(Calendar.MONTH) + 1) * 100 + today.get(Calendar.DAY_OF_MONTH);

    /** Serves the calendars of stubs/server plus a type-2 one dated today and from 30 December to 2 January. */
    private void serveTestCalendar() throws Exception {
        // The stub calendars are copied into a fresh temporary directory, so the extra TEST file
        // never lands in stubs/server; listFiles returns null if that directory is missing, and
        // the loop then throws.
        Path dir = Files.createTempDirectory("calendars");
        for (File file : new File("stubs/server/calendars").listFiles()) {
            Files.copy(file.toPath(), dir.resolve(file.getName()));
        }
        // The second date runs from mmjj 1230 of this year to mmjj 102 of the next one, so a
        // single entry crosses New Year, which the new-year window test needs; the bgcolor #FF8800
        // is read back later as 0xFFFF8800.
        Files.writeString(dir.resolve(TEST + ".json"), "{\"cal\":{\"code\":\"" + TEST + "\",\"libelle\":\"Collecte des dechets\","
                + "\"detail\":\"Test\",\"liste_pays\":\"FR\",\"type\":2,\"bgcolor\":\"#FF8800\"},\"dates\":["
                + "{\"mmjj\":" + todayKey % 10000 + ",\"yyyy\":" + year + "},"
                + "{\"mmjj\":1230,\"yyyy\":" + year + ",\"mmjj_end\":102,\"yyyy_end\":" + (year + 1) + "}]}");
        // The old server is stopped before its replacement starts, and the port that start returns
        // goes into http.proxyPort, so later downloads reach the directory holding TEST.
        server.stop();
        server = new AppServer(dir);
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return CalendarUtils.getPreferences(context(), 0);
    }

    private static void notFirstLaunch() {
        // With this key present, even set to false, the app counts as already launched and imports
        // no country calendars; the migration flag set to true keeps the school-zone migration
        // from running.
        prefs().edit().putBoolean("PREF_NOT_FIRST_LAUNCH", false).putBoolean("migration_vacances_to_calendrier", true).apply();
    }

    private static File data(String code) {
        // Each downloaded calendar is saved as calendar_<code>.txt in the app's files directory.
        return new File(context().getFilesDir(), "calendar_" + code + ".txt");
    }

    private static CalendarState state() {
        return ((GlobalDataApplication) context()).getCalendarState(null);
    }

    /** Colour of the downloaded calendar's event on that day (yyyymmdd, month 1-12), 0 if none. */
    private static int colourOn(CalendarState state, int date, String code) {
        // date / 100 drops the day, so the outer map is keyed by year and month and the inner one
        // by the full yyyymmdd; the first event whose personal event carries the code gives the
        // colour.
        Map<Integer, Map<Integer, InformationPerso>> month = state.getInformations().get(date / 100);
        if (month != null && month.get(date) != null) {
            for (InformationPerso info : month.get(date).values()) {
                PersonalEvent event = state.getPersonalEvents().get(info.getPersoId());
                if (event != null && code.equals(event.getDownloadedCalendarCode())) {
                    return event.parseBarColor();
                }
            }
        }
        return 0;
    }

    /** Label of the day (month 1-12) among the holidays and downloaded types 0 and 1 the month view draws. */
    private String labelOn(int month, int day) {
        // These keys use a 0-based month, unlike colourOn's: month 3, day 8 becomes year*10000 +
        // 2*100 + 8.
        LabelledItem item = CalendarData.getExistingInstance().getEvents(year).get(year * 10000 + (month - 1) * 100 + day);
        return item == null ? null : item.getLabel();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Every item is cast to CalendarDescriptor, the "Aucun calendrier trouvé" row
            // included, which the tests then find by its label.
            rows.add(((CalendarDescriptor) list.getItemAtPosition(i)).getLibelle());
        }
        return rows;
    }

    private DownloadCalendarActivity openSearch() throws Exception {
        // visible attaches the window, which isShown needs for the list and error views checked
        // below.
        DownloadCalendarActivity activity = Robolectric.buildActivity(DownloadCalendarActivity.class).setup().visible().get();
        ListView list = activity.findViewById(R.id.download_calendar_search_list);
        // Returns as soon as rows arrive or the error view shows, so the failure test does not
        // wait for a list that will never come.
        waitFor(() -> list.getCount() > 0 || activity.findViewById(R.id.item_dc_error).isShown());
        return activity;
    }

    private void importRow(DownloadCalendarActivity activity, String label) throws Exception {
        ListView list = activity.findViewById(R.id.download_calendar_search_list);
        // A row click opens a confirmation dialog whose positive button starts the import; idle
        // runs the main looper in between, so the dialog exists before it is read.
        list.performItemClick(null, rows(list).indexOf(label), 0);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(DownloadCalendarActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // A hidden view reads as an empty string, so the assertions on text also check that the
        // view is shown.
        return view.isShown() ? view.getText().toString() : "";
    }

    private static void waitForFiles(String... codes) throws InterruptedException {
        // True only once every listed code has its file.
        waitFor(() -> {
            for (String code : codes) {
                if (!data(code).exists()) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void appDownloadsTheListAndCalendarsFromTheStandIn() throws Exception {
        // download runs on the calling thread here and returns the raw list text, which
        // parseCalendarList turns into descriptors keyed by calendar code.
        CalendarListDownloadTask list = new CalendarListDownloadTask();
        list.setup(context(), false, null);
        Map<String, CalendarDescriptor> calendars = DownloadCalendarPrefs.parseCalendarList(context(), list.download());
        Set<Integer> types = new HashSet<>();
        Set<String> countries = new HashSet<>();
        for (CalendarDescriptor calendar : calendars.values()) {
            types.add(calendar.getType());
            countries.addAll(calendar.getCountries());
        }
        assertEquals(Set.of(0, 1, 2), types);
        assertTrue(countries.containsAll(Set.of("FR", "IT", "US")));
        assertEquals("Vacances scolaires zone A", calendars.get(ZONE_A).getLibelle());

        CalendarFileDownloadTask zone = new CalendarFileDownloadTask();
        zone.setup(context(), false, ZONE_A);
        JSONObject json = new JSONObject(zone.download());
        assertEquals(2, json.getJSONObject("cal").getInt("type"));
        assertTrue(json.getJSONArray("dates").length() > 0);

        // A code the server doesn't have reports exactly one DOWNLOAD_FILE_EXCEPTION and leaves no
        // file behind.
        assertEquals(List.of(ErrorEnum.DOWNLOAD_FILE_EXCEPTION), outcomes(new CalendarFileDownloadTask(), "00000000"));
        assertFalse(data("00000000").exists());
    }

    /** Downloads the code with the task and lists what its listener heard: null for a success, else the error. */
    private List<ErrorEnum> outcomes(CalendarFileDownloadTask task, String code) {
        // onFinished records nothing, so the list holds one entry per success (null) or per error,
        // in the order the listener heard them.
        List<ErrorEnum> errors = new ArrayList<>();
        task.setup(context(), false, code);
        task.setListener(new CalendarDownloadTask.DownloadListener() {
            public void onSuccess(String code, String file) {
                errors.add(null);
            }

            public void onError(String code, ErrorEnum error) {
                errors.add(error);
            }

            public void onFinished() {
            }
        });
        // Because download runs synchronously, every listener call has already been collected when
        // it returns.
        task.download();
        return errors;
    }

    @Test
    public void aTaskKeepsItsOwnCheckErrorAndReadsItsTextWhole() throws Exception {
        // a task whose own check fails reports it and saves nothing
        CalendarFileDownloadTask checked = new CalendarFileDownloadTask() {
            protected ErrorEnum getCheckError() {
                return ErrorEnum.DOWNLOAD_FILE_INCORRECT_VALIDATION;
            }
        };
        assertEquals(List.of(ErrorEnum.DOWNLOAD_FILE_INCORRECT_VALIDATION), outcomes(checked, ZONE_A));
        assertFalse(data(ZONE_A).exists());

        // a task without a key takes the zipped text as it is: accented letters across its 1024-byte reads stay whole
        String text = "{\"cal\":{\"code\":\"" + TEST + "\",\"libelle\":\"" + "é".repeat(1000) + "\"}}";
        Path zip = Files.createTempFile("calendar", ".zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("data.txt"));
            out.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        CalendarFileDownloadTask plain = new CalendarFileDownloadTask() {
            // A file URI to the zip replaces the server template, so no HTTP is involved, and with
            // no decrypt key the assertion expects the text back exactly as it was zipped.
            protected String getUrlTemplate() {
                return zip.toUri().toString();
            }

            protected String getDecryptKey() {
                return null;
            }
        };
        plain.setup(context(), false, TEST);
        assertEquals(text, plain.download());
    }

    @Test
    public void searchFilterAndImportShowOnTheCalendar() throws Exception {
        serveTestCalendar();
        notFirstLaunch();
        DownloadCalendarActivity activity = openSearch();
        ListView list = activity.findViewById(R.id.download_calendar_search_list);
        // the device's country is selected in the country filter
        waitFor(() -> rows(list).size() == 5);
        assertEquals(List.of("Collecte des dechets", "Journées mondiales", "Vacances scolaires zone A",
                "Vacances scolaires zone B", "Vacances scolaires zone C"), rows(list));
        // Two imports made now; their files are checked only at the end, together with the third.
        importRow(activity, "Collecte des dechets");
        importRow(activity, "Journées mondiales");

        EditText search = activity.findViewById(R.id.download_calendar_search_input);
        // "zone c" and "JOURNÉES" each match one label, so matching ignores case.
        search.setText("zone c");
        waitFor(() -> rows(list).size() == 1);
        assertEquals(List.of("Vacances scolaires zone C"), rows(list));
        search.setText("JOURNÉES");
        waitFor(() -> rows(list).size() == 1);
        assertEquals(List.of("Journées mondiales"), rows(list));
        // "journées" alone would match, so every word must match; with none left the adapter shows
        // a single placeholder row.
        search.setText("journées du lundi");
        waitFor(() -> rows(list).contains("Aucun calendrier trouvé"));
        assertEquals(List.of("Aucun calendrier trouvé"), rows(list));
        // The search is cleared so that only the country filter decides the next list.
        search.setText("");

        activity.findViewById(R.id.download_calendar_country_multiselect).performClick();
        idle();
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = countries.getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            // France is already selected from the locale, so clicking it deselects it while Italie
            // gets selected; only the Italian holidays are left.
            if (List.of("France", "Italie").contains(choices.getItemAtPosition(i).toString())) {
                choices.performItemClick(null, i, 0);
            }
        }
        countries.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(list).size() == 1);
        assertEquals(List.of("Jours fériés Italie"), rows(list));
        importRow(activity, "Jours fériés Italie");
        // All three imported calendars must be on disk before the completion toast is awaited.
        waitForFiles(TEST, WORLD_DAYS, "21927281");
        waitFor(() -> "Calendriers téléchargés".equals(ShadowToast.getTextOfLatestToast()));

        // Launching again rebuilds the state from the files: the type-2 TEST calendar shows as a
        // coloured event today, while world days and the Italian holidays come through as
        // CalendarData labels.
        launchMain();
        assertEquals(0xFFFF8800, colourOn(state(), todayKey, TEST));
        assertEquals("Journée de la femme", labelOn(3, 8));
        assertEquals("Epifania", labelOn(1, 6));
    }

    @Test
    public void aCalendarWithoutLabelLeavesTheSearchWorking() throws Exception {
        DownloadCalendarAdapter adapter = new DownloadCalendarAdapter(context());
        adapter.setItems(new ArrayList<>(List.of(new CalendarDescriptor(TEST, null, "Collecte"),
                new CalendarDescriptor(ZONE_A, "Vacances scolaires zone A", null))));
        // The first descriptor has a null libelle; filtering must skip it without failing.
        adapter.getFilter().filter("zone@@SEP@@");
        // Filtering publishes its results asynchronously, so the wait ends once TEST is no longer
        // the first entry, which must then be zone A.
        waitFor(() -> !TEST.equals(adapter.getEntry(0).getCode()));
        assertEquals("Vacances scolaires zone A", adapter.getEntry(0).getLibelle());
    }

    @Test
    public void manageDownloadedCalendarsInTheSettingsAndReload() throws Exception {
        serveTestCalendar();
        notFirstLaunch();
        Set<String> codes = Set.of(TEST, WORLD_DAYS, ZONE_C);
        // The same immutable Set fills both preferences and later names the files to delete.
        prefs().edit().putStringSet("DOWNLOADED_CAL_CODES", codes).putStringSet("DOWNLOADED_CAL_CODES_CHECKED", codes).apply();
        DownloadCalendarActivity search = openSearch();
        File list = new File(context().getFilesDir(), "calendar_list.txt");
        for (int i = 0; i < 2; i++) {
            // a second reload right after the first is forced through
            list.delete();
            shadowOf(search).clickMenuItem(R.id.download_calendar_action_reload);
            waitFor(() -> list.exists() && text(search, R.id.item_dc_etat_download).equals("Téléchargement terminé"));
            // The data files are removed so that waitForFiles passes only once this reload has
            // written them again.
            codes.forEach(code -> data(code).delete());
            shadowOf(search).clickMenuItem(R.id.download_calendar_action_reload_calendars_data);
            waitForFiles(TEST, WORLD_DAYS, ZONE_C);
        }
        assertTrue(list.exists());

        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().visible().get();
        idle();
        ListView screen = settings.findViewById(android.R.id.list);
        // The screen opens as a dialog whose first ListView lists one Preference per calendar,
        // keyed pref_key_downloaded_cal_<code>.
        screen.performItemClick(null, position(screen, "pref_screen_download_calendars"), 0);
        idle();
        ListView calendars = findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        // The click unchecks WORLD_DAYS, removing it only from the checked set; it stays
        // downloaded, as the later check of DOWNLOADED_CAL_CODES shows.
        calendars.performItemClick(null, position(calendars, "pref_key_downloaded_cal_" + WORLD_DAYS), 0);
        idle();
        assertEquals(Set.of(TEST, ZONE_C), prefs().getStringSet("DOWNLOADED_CAL_CODES_CHECKED", null));

        row(calendars, "Collecte des dechets").findViewById(R.id.buttonChooseColor).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        List<SeekBar> sliders = findAll(picker.getWindow().getDecorView(), SeekBar.class);
        // Slider 0 is left alone, and setting sliders 1 to 3 to 00, 80 and FF gives the 0xFF0080FF
        // checked at the end, so they act as red, green and blue with alpha at FF.
        sliders.get(1).setProgress(0x00);
        sliders.get(2).setProgress(0x80);
        sliders.get(3).setProgress(0xFF);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        ((ViewGroup) row(calendars, "Vacances scolaires zone C")).getChildAt(1).performLongClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Set.of(TEST, WORLD_DAYS), prefs().getStringSet("DOWNLOADED_CAL_CODES", null));
        assertEquals(-1, position(calendars, "pref_key_downloaded_cal_" + ZONE_C));

        launchMain();
        // The new colour reaches the month state, and the unchecked world days no longer label 8
        // March.
        assertEquals(0xFF0080FF, colourOn(state(), todayKey, TEST));
        assertNotEquals("Journée de la femme", labelOn(3, 8));
    }

    private static int position(ListView list, String key) {
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                return i;
            }
        }
        return -1;
    }

    private static View row(ListView list, String title) {
        // Only rows currently laid out are children of the ListView, so the title must be on
        // screen; a missing title fails the test, with the title as the message.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(android.R.id.title);
            if (titleView != null && title.equals(titleView.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title);
    }

    /** Dates the calendar's last download 31 days back and drops its file, so that it is due again. */
    private static void makeDue(String code) {
        // 31L keeps the product long: 31*24*3600*1000 = 2,678,400,000, which is more than the int
        // maximum of 2,147,483,647.
        long monthAgo = com.fendavel.common.CalendarUtils.dateToLong(new Date(System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
        prefs().edit().putLong("calendar_data__" + code + "_LAST_START_DOWNLOAD_YYYYMMDDHHMM", monthAgo)
                .putLong("calendar_data__" + code + "_LAST_DOWNLOAD_YYYYMMDDHHMM", monthAgo).apply();
        // The file is deleted so that waitForFiles proves a new download took place.
        data(code).delete();
    }

    @Test
    public void startupImportsTheCountrysCalendarsAndLaunchesAndTheAlarmRefreshThem() throws Exception {
        // Without PREF_NOT_FIRST_LAUNCH this is a first launch, which imports the French school
        // zones and tells the user with a toast.
        launchMain();
        assertEquals(Set.of(ZONE_A, ZONE_B, ZONE_C), prefs().getStringSet("DOWNLOADED_CAL_CODES", null));
        assertTrue(ShadowToast.showedToast("Calendriers de votre pays ajoutés"));
        waitForFiles(ZONE_A, ZONE_B, ZONE_C);

        // A calendar made due is downloaded again at the next launch.
        makeDue(ZONE_A);
        launchMain();
        waitForFiles(ZONE_A);

        makeDue(ZONE_B);
        // Finds the daily repeating alarm aimed at AlarmCalendrierDownloadData; if none is
        // scheduled, daily stays null and send throws, which fails the test.
        AlarmManager alarms = context().getSystemService(AlarmManager.class);
        PendingIntent daily = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.getIntervalMs() == AlarmManager.INTERVAL_DAY && AlarmCalendrierDownloadData.class.getName()
                    .equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                daily = alarm.operation;
            }
        }
        daily.send();
        idle();
        waitForFiles(ZONE_B);

        // A first launch in Germany imports the German calendar, shown on its days.
        prefs().edit().remove("PREF_NOT_FIRST_LAUNCH").apply();
        Locale.setDefault(Locale.GERMANY);
        launchMain();
        waitForFiles("32704726");
        // A second launch reads the calendar that the first one imported in the background.
        launchMain();
        assertEquals("Tag der Deutschen Einheit", labelOn(10, 3));
    }

    @Test
    public void schoolZoneMigrationTurnsEveryEnabledZoneIntoADownloadedCalendar() throws Exception {
        // Zone B is disabled, so only A and C migrate, and zone C's saved colour moves into the
        // downloaded calendar's colour; the key marks a later launch, so no country import adds B.
        prefs().edit().putBoolean("PREF_NOT_FIRST_LAUNCH", false).putBoolean("PREF_DISPLAY_VACANCES_ZONE_A", true)
                .putBoolean("PREF_DISPLAY_VACANCES_ZONE_B", false).putBoolean("PREF_DISPLAY_VACANCES_ZONE_C", true).putInt("PREF_DISPLAY_VACANCES_ZONE_C_color", 0xFF123456).apply();
        launchMain();
        assertEquals(Set.of(ZONE_A, ZONE_C), prefs().getStringSet("DOWNLOADED_CAL_CODES", null));
        assertEquals(Set.of(ZONE_A, ZONE_C), prefs().getStringSet("DOWNLOADED_CAL_CODES_CHECKED", null));
        assertEquals(0xFF123456, CalendarDownloadLoader.getSavedBgColor(prefs(), ZONE_C));
        waitForFiles(ZONE_A, ZONE_C);
        // The toast comes after the background downloads, hence the wait.
        waitFor(() -> ShadowToast.showedToast("Vacances scolaires mises à jour"));
        assertTrue(ShadowToast.showedToast("Vacances scolaires mises à jour"));
    }

    @Test
    public void aFailedDownloadShowsItsErrorAndIsNotCountedAsDone() throws Exception {
        notFirstLaunch();
        prefs().edit().putStringSet("DOWNLOADED_CAL_CODES", Set.of(ZONE_A)).apply();
        // Another 16-character key makes the served list unreadable ("Fichier illisible"); finally
        // puts the real key back even if the wait fails.
        String key = AesCrypto.key;
        AesCrypto.key = "0123456789abcdef";
        DownloadCalendarActivity activity;
        try {
            activity = openSearch();
            DownloadCalendarActivity shown = activity;
            waitFor(() -> text(shown, R.id.item_dc_error).length() > 0);
        } finally {
            AesCrypto.key = key;
        }
        assertEquals("Fichier illisible", text(activity, R.id.item_dc_error));
        assertFalse(new File(context().getFilesDir(), "calendar_list.txt").exists());

        // the server is down
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        shadowOf(activity).clickMenuItem(R.id.download_calendar_action_reload);
        idle();
        waitFor(() -> text(activity, R.id.item_dc_error).length() > 0);
        // The short sleep followed by idle lets status updates posted from the background reach
        // the views before they are read.
        Thread.sleep(300);
        idle();
        assertEquals("Erreur de téléchargement", text(activity, R.id.item_dc_error));
        // The error view and the status line are separate, so a failed list download leaves the
        // status at its in-progress text.
        assertEquals("Téléchargement en cours…", text(activity, R.id.item_dc_etat_download));
        shadowOf(activity).clickMenuItem(R.id.download_calendar_action_reload_calendars_data);
        waitFor(() -> prefs().getLong("calendar_data__" + ZONE_A + "_LAST_FAIL_DOWNLOAD_YYYYMMDDHHMM", 0) != 0);
        Thread.sleep(300);
        idle();
        // 0/1 means one calendar queued and none done, and neither last-download timestamp is
        // written after a failure.
        assertEquals("Téléchargement : 0/1", text(activity, R.id.item_dc_etat_download));
        assertEquals(0, prefs().getLong("calendar_list_LAST_DOWNLOAD_YYYYMMDDHHMM", 0));
        assertEquals(0, prefs().getLong("calendar_data__" + ZONE_A + "_LAST_DOWNLOAD_YYYYMMDDHHMM", 0));
        assertFalse(ShadowToast.showedToast("Calendriers téléchargés"));

        // a download never done is tried again once the minimum delay has passed
        DownloadScheduler scheduler = new CalendarDataScheduler();
        scheduler.setKey(ZONE_A);
        // Right after the failed attempt the download is not yet due; moving its start back 120000
        // ms (two minutes) makes it due, so the minimum delay is at most two minutes.
        assertFalse(scheduler.downloadIfDue(context(), false, false, false));
        prefs().edit().putLong("calendar_data__" + ZONE_A + "_LAST_START_DOWNLOAD_YYYYMMDDHHMM",
                com.fendavel.common.CalendarUtils.dateToLong(new Date(System.currentTimeMillis() - 120000))).apply();
        assertTrue(scheduler.downloadIfDue(context(), false, false, false));
    }

    @Test
    public void aWindowAcrossNewYearGetsTheDownloadedDatesOfBothYears() throws Exception {
        serveTestCalendar();
        prefs().edit().putStringSet("DOWNLOADED_CAL_CODES", Set.of(TEST)).putStringSet("DOWNLOADED_CAL_CODES_CHECKED", Set.of(TEST)).apply();
        // true forces the refresh, since TEST has no file and no download timestamps yet.
        DownloadCalendarPrefs.refreshDownloadedCalendars(context(), true);
        waitForFiles(TEST);
        CalendarState state = state();
        // The state is cleared first so that events from earlier loads are not counted in the
        // total below.
        CalendarUtils.resetCalendarData(state);
        // Loading from December must also reach January of the next year, where the second half of
        // the 1230-102 entry falls.
        CalendarUtils.loadCalendarEvents(context(), year, Calendar.DECEMBER, 1, 0, state);
        assertEquals(0xFFFF8800, colourOn(state, year * 10000 + 1231, TEST));
        assertEquals(0xFFFF8800, colourOn(state, (year + 1) * 10000 + 101, TEST));
        // one event stands for the calendar in each year loaded, however many dates it has
        assertEquals(2, state.getPersonalEvents().values().stream().filter(event -> TEST.equals(event.getDownloadedCalendarCode())).count());
    }
}
