/*
 * Drives the settings screen and the theme editor the way a user would, then checks what lands in
 * SharedPreferences and what the main screen draws afterwards. open() builds an activity and keeps
 * its PreferenceFragment in a field. Every helper (tap, slide, pickColour and the theme-row
 * helpers) acts on that fragment and on the latest dialog, so they always work on the screen
 * opened last. Drawing is checked through the DrawnCanvas shadow, which records each month's draw
 * calls as text lines. A test that goes back to the main screen calls openSettingsFrom first and
 * then leaveSettings.
 */
package com.fendavel.justeuncalendrier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fendavel.common.AppConfig;
import com.fendavel.common.HttpPostTask;
import com.fendavel.justeuncalendrier.objet.EventRange;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.render.MonthView;
import com.fendavel.justeuncalendrier.settings.colorpreference.ColorCheckboxPreference;
import com.fendavel.justeuncalendrier.settings.main.PreferencesActivity;
import com.fendavel.justeuncalendrier.settings.slider.PreferenceSlider;
import com.fendavel.justeuncalendrier.settings.theme.theme.PreferenceThemeActivity;
import com.fendavel.justeuncalendrier.theme.ThemeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w411dp-h731dp", shadows = DrawnCanvas.class)
public class SettingsScreenTest extends AppTestSupport {
    /**
     * The name of the app-wide preference file. Widget screens write to this name plus the widget
     * id, and theme N writes to this name plus "_THEME" and N.
     */
    private static final String APP = "JusteUnCalendrierPrefsPro";
    /**
     * Replaced on each openSettings call; only leaveSettings and the theme-radio helpers read it.
     */
    private ActivityController<PreferencesActivity> settings;
    /**
     * The fragment of the screen opened last, which all row helpers search.
     */
    private PreferenceFragment fragment;

    private void offline() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, any code that checks for a connection sees none while the main
        // screen or settings run.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup().visible();
        idle();
        // The preference fragment is looked up in android.R.id.content, so both screens must host
        // it there for the helpers to find it.
        fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        return controller;
    }

    private void openSettings(Intent intent) {
        settings = open(PreferencesActivity.class, intent);
    }

    private void openThemeEditor(int themeId) {
        open(PreferenceThemeActivity.class, new Intent().putExtra("themeId", themeId));
    }

    private ShadowActivity.IntentForResult openSettingsFrom(JusteUnCalendrierActivity main) {
        decor(main).findViewById(R.id.menu_settings).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The settings screen is expected to start for a result with this request code, and the
        // request is kept so leaveSettings can answer it.
        assertEquals(123111, request.requestCode);
        openSettings(request.intent);
        return request;
    }

    /** The user leaves the settings: the main screen gets the result, restarts, and the new one is shown. */
    private JusteUnCalendrierActivity leaveSettings(JusteUnCalendrierActivity main, ShadowActivity.IntentForResult request) {
        settings.pause().stop().destroy();
        // The result carries the original request intent, so the main screen handles it as the
        // reply to its own settings call.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // The looper is advanced 10 ms of simulated time so that work posted with a short delay
        // after the result can run before the new start is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // The main screen comes back through a fresh activity built from the intent the old one
        // started.
        JusteUnCalendrierActivity back = Robolectric.buildActivity(JusteUnCalendrierActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
        idle();
        return back;
    }

    private static MonthView currentMonth(JusteUnCalendrierActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // The pager's adapter hands back the fragment of the visible page, and the first MonthView
        // in its view is the month shown.
        return findAll(((MonthPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView(), MonthView.class).get(0);
    }

    private RadioButton themeRadio(int themeId) {
        return (RadioButton) decor(settings.get()).findViewById(themeId);
    }

    private int daySwatch(int themeId) {
        // In a theme row the radio button's parent holds the preview group at index 1, and the
        // first child of that group carries the day colour as a GradientDrawable.
        ViewGroup preview = (ViewGroup) ((ViewGroup) themeRadio(themeId).getParent()).getChildAt(1);
        return ((GradientDrawable) preview.getChildAt(0).getBackground()).getColor().getDefaultColor();
    }

    /** Taps the row of key in the screen (null: the top screen) that lists it. */
    private Preference tap(String screenKey, String key) {
        // A row can be tapped only in the screen that lists it, so nested keys need the key of
        // their sub-screen, which must already have been opened with a tap.
        PreferenceScreen screen = screenKey == null ? fragment.getPreferenceScreen() : (PreferenceScreen) fragment.findPreference(screenKey);
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                // Clicking through the screen's own item handler opens dialogs and sub-screens
                // just as a touch would.
                screen.onItemClick(null, null, i, i);
                idle();
                return (Preference) rows.getItem(i);
            }
        }
        // A row that is absent, for example one hidden on a widget screen, fails the test here.
        fail("no row " + key);
        return null;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Moves the slider of key by that many steps of its keyboard increment, then OK. */
    private Preference slide(String key, int presses) {
        Preference slider = tap(null, key);
        SeekBar bar = findAll(decor(dialog()), SeekBar.class).get(0);
        for (int i = 0; i < presses; i++) {
            // Each DPAD_RIGHT key press moves the bar by its keyboard increment; with 3 presses
            // the months slider ends up showing 3 months in the settings test.
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        ok(dialog());
        return slider;
    }

    private static View decor(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** Opens the colour picker of a zone row, sets red, green and blue, OK; returns the colour stored. */
    private int pickColour(String key, int rgb) {
        // getView with a null convertView builds a fresh row view, and its colour button is
        // clicked directly.
        fragment.findPreference(key).getView(null, fragment.getListView()).findViewById(R.id.buttonChooseColor).performClick();
        return pick(rgb);
    }

    /** Same for the background button of a theme row. */
    private int pickThemeColour(String key, int rgb) {
        for (TextView button : findAll(fragment.findPreference(key).getView(null, fragment.getListView()), TextView.class)) {
            // The theme row has several text buttons, and only the one labelled with the
            // background string is clicked.
            if (button.getText().toString().equals(fragment.getString(R.string.pref_color_bg))) {
                button.performClick();
            }
        }
        return pick(rgb);
    }

    private int pick(int rgb) {
        idle();
        List<SeekBar> bars = findAll(decor(dialog()), SeekBar.class);
        // Bars 1 to 3 receive the red, green and blue bytes, while bar 0 is left as it is. For
        // 0x123456, i=1 shifts by 16 to give 0x12, i=2 shifts by 8 to give 0x34, and i=3 gives
        // 0x56; the shift binds tighter than the mask.
        for (int i = 1; i <= 3; i++) {
            bars.get(i).setProgress(rgb >> (24 - 8 * i) & 0xFF);
        }
        ok(dialog());
        // The expected stored colour is the same value made fully opaque, so 0x123456 becomes
        // 0xFF123456.
        return 0xFF000000 | rgb;
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void settingsChangeTheMainScreenOnReturn() {
        offline();
        JusteUnCalendrierActivity main = launchMain();
        ShadowActivity.IntentForResult request = openSettingsFrom(main);

        // Three steps on the months slider are expected to show three months side by side, checked
        // below as a page width of 1/3.
        slide("pref_nb_mois_perso", 3);
        // Four steps on the cell-height slider are expected to reach 30 dp, and the row title
        // shows that value.
        assertEquals("Hauteur des cases (30 dp)", slide("pref_height_cellule_perso", 4).getTitle().toString());
        tap(null, "pref_screen_infos_aff");
        tap("pref_screen_infos_aff", "PREF_DISPLAY_NUM_WEEK");
        tap("pref_screen_infos_aff", "PREF_DISPLAY_QUANTIEME");
        tap(null, "pref_screen_par_pays");
        tap("pref_screen_par_pays", "PREF_DISPLAY_VACANCES_ZONE_A");
        int zoneC = pickColour("PREF_DISPLAY_VACANCES_ZONE_C", 0x123456);
        JusteUnCalendrierActivity back = leaveSettings(main, request);

        // Page width is a fraction of the pager, so with three months each page takes one third.
        assertEquals(1 / 3f, ((ViewPager) back.findViewById(R.id.viewpager)).getAdapter().getPageWidth(0), 0.001);
        MonthView month = currentMonth(back);
        Calendar day15 = new GregorianCalendar();
        day15.set(Calendar.DAY_OF_MONTH, 15);
        float density = back.getResources().getDisplayMetrics().density;
        // The month view is one cell per day of the current month. For a 31-day month at density
        // 2.625 this is 31 * (int) 78.75 = 31 * 78 = 2418 px; the cast truncates each cell before
        // multiplying.
        assertEquals(day15.getActualMaximum(Calendar.DAY_OF_MONTH) * (int) (30 * density), month.getHeight());
        assertEquals(back.getResources().getDisplayMetrics().widthPixels / 3, month.getWidth());
        List<String> drawn = DrawnCanvas.drawn(month);
        // With the day-number display turned on, today's month is expected to draw day 15's
        // day-of-year as white text.
        assertTrue(drawn.contains("text " + day15.get(Calendar.DAY_OF_YEAR) + " #FFFFFFFF"));
        assertFalse(drawn.toString().contains("#FFEEEEEE"));

        Set<Integer> zoneColours = new HashSet<>();
        for (List<EventRange> ranges : ((GlobalDataApplication) back.getApplication()).getCalendarState(null).getReminders().values()) {
            for (EventRange range : ranges) {
                zoneColours.add(range.getColor());
            }
        }
        // Only the default colour of zone A and the colour just picked for zone C are expected on
        // the holiday ranges.
        assertEquals(Set.of(0xFF1E88E5, zoneC), zoneColours);
    }

    @Test
    public void widgetScreenWritesOnlyThatWidgetsFile() {
        // Opening with a widget id switches the screen to that widget's settings, which leave out
        // the notification and vertical-mode rows.
        openSettings(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        assertNull(fragment.findPreference("pref_screen_notification"));
        assertNull(fragment.findPreference("pref_is_mode_calendrier_vertical"));
        tap(null, "pref_screen_infos_aff");
        tap("pref_screen_infos_aff", "PREF_DISPLAY_NUM_WEEK");
        themeRadio(21).performClick();
        tap(null, "pref_screen_par_pays");
        int zoneC = pickColour("PREF_DISPLAY_VACANCES_ZONE_C", 0x010203);
        // Pausing the screen is what makes the changes reach the widget's file before it is read.
        settings.pause();

        SharedPreferences widget = prefs("JusteUnCalendrierPrefsPro7");
        assertFalse(widget.getBoolean("PREF_DISPLAY_NUM_WEEK", true));
        assertEquals(21, widget.getInt("pref_theme_id", 0));
        assertEquals(zoneC, widget.getInt("PREF_DISPLAY_VACANCES_ZONE_C_color", 0));
        // The app-wide file must stay empty, showing that nothing leaked there from the widget
        // screen.
        assertEquals(Map.of(), prefs(APP).getAll());
    }

    private static List<String> drawnMonth(Activity host, int yearMonth) {
        // The month is packed as year*12 + zero-based month, so division and remainder by 12 give
        // back the two parts.
        return DrawnCanvas.drawn(new MonthView(0, host, yearMonth / 12, yearMonth % 12));
    }

    @Test
    public void eachDisplaySwitchChangesTheDrawnMonth() {
        offline();
        JusteUnCalendrierActivity main = launchMain();
        openSettings(new Intent());
        // Both sub-screens are opened once at the start, because tap needs a nested row's screen
        // to have been opened.
        String infos = "pref_screen_infos_aff", pays = "pref_screen_par_pays";
        tap(null, infos);
        tap(null, pays);
        Calendar today = new GregorianCalendar();
        int march = 2025 * 12 + Calendar.MARCH;
        // Each row gives the screen, the switch key and a month in which that switch visibly
        // changes the drawing. The public-holiday switch uses May, and the agenda mode uses the
        // current month.
        Object[][] switches = {
                {infos, "PREF_DISPLAY_MOON", march}, {infos, "PREF_DISPLAY_NUM_WEEK", march}, {infos, "PREF_DISPLAY_QUANTIEME", march},
                {pays, "PREF_DISPLAY_JOURS_FERIES", 2025 * 12 + Calendar.MAY}, {pays, "PREF_DISPLAY_JOURS_SPECIAUX", march},
                {pays, "PREF_DISPLAY_FETES", march}, {pays, "PREF_DISPLAY_FETES_ES", march}, {pays, "PREF_DISPLAY_FETES_IT", march},
                {pays, "PREF_DISPLAY_FR_CHANGEMENT_HEURE", march},
                {null, "pref_display_mode_agenda", today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH)},
        };
        for (Object[] row : switches) {
            List<String> before = drawnMonth(main, (int) row[2]);
            tap((String) row[0], (String) row[1]);
            // The key is the assertion message, so a failure names the switch that left the
            // drawing unchanged.
            assertNotEquals((String) row[1], before, drawnMonth(main, (int) row[2]));
        }
        // The vertical band width is checked on a month where the band is drawn, because in other
        // months its width would leave the drawing unchanged.
        int zonesOn = 2024 * 12 + Calendar.APRIL;
        List<String> before = drawnMonth(main, zonesOn);
        slide("pref_largeur_bande_verticale", 2);
        assertNotEquals(before, drawnMonth(main, zonesOn));
        before = drawnMonth(main, march);
        tap(infos, "PREF_DISPLAY_ZODIAC");
        // The zodiac setting is a list, and choosing its second entry is expected to change the
        // drawing.
        dialog().getListView().performItemClick(null, 1, 1);
        idle();
        assertNotEquals(before, drawnMonth(main, march));
    }

    @Test
    public void notificationCountsStayInTheirRange() {
        openSettings(new Intent());
        tap(null, "pref_screen_notification");
        EditTextPreference days = (EditTextPreference) fragment.findPreference("ALARM_NOTIFICATION_NUMBER_DAYS");
        EditTextPreference hours = (EditTextPreference) fragment.findPreference("ALARM_NOTIFICATION_NUMBER_HOURS");
        // The day count is disabled until the notification setting is given an enabling value;
        // item 3 of that list is expected to turn it on.
        assertFalse(days.isEnabled());
        tap("pref_screen_notification", "PREF_DISPLAY_NOTIF_ON");
        dialog().getListView().performItemClick(null, 3, 3);
        idle();
        assertTrue(days.isEnabled());

        // Digits are appended one by one so that any check done per keystroke sees each of them.
        // The test expects "15" for days to keep only "1", and "489" for hours to keep only "48".
        String[][] typed = {{"ALARM_NOTIFICATION_NUMBER_DAYS", "1", "5"}, {"ALARM_NOTIFICATION_NUMBER_HOURS", "4", "8", "9"}};
        for (String[] keys : typed) {
            tap("pref_screen_notification", keys[0]);
            EditText input = ((EditTextPreference) fragment.findPreference(keys[0])).getEditText();
            input.setText("");
            for (int i = 1; i < keys.length; i++) {
                input.append(keys[i]);
            }
            ok(dialog());
        }
        SharedPreferences app = prefs(APP);
        assertEquals("1", app.getString("ALARM_NOTIFICATION_NUMBER_DAYS", null));
        assertEquals("48", app.getString("ALARM_NOTIFICATION_NUMBER_HOURS", null));
        // The titles are expected to follow the stored values, with the title0 string for 1 day
        // and the formatted titleX string for 48 hours.
        assertEquals(fragment.getString(R.string.pref_notification_number_days_value_title0), days.getTitle());
        assertEquals(fragment.getString(R.string.pref_notification_number_hours_value_titleX, 48), hours.getTitle());
    }

    /** Adds to the open screen a slider from 1 to 2 by steps of 0.1. */
    private Preference addTenthsSlider() {
        // The slider runs from 1 to 2 in steps of 0.1, so three key presses reach 1.3.
        PreferenceSlider slider = new PreferenceSlider(settings.get(), Robolectric.buildAttributeSet().addAttribute(android.R.attr.title, "Pas")
                .addAttribute(R.attr.sliderMin, "1").addAttribute(R.attr.sliderMax, "2").addAttribute(R.attr.sliderPas, "0.1").build());
        slider.setKey("pref_test_dixiemes");
        fragment.getPreferenceScreen().addPreference(slider);
        idle();
        return slider;
    }

    @Test
    public void sliderValueBetweenWholeNumbersSurvivesReopening() {
        openSettings(new Intent());
        addTenthsSlider();
        slide("pref_test_dixiemes", 3);
        // The slider is not part of the screen's XML, so the reopened screen needs it added again,
        // and it must then read the stored value back.
        openSettings(new Intent());
        assertEquals("Pas (1.3)", addTenthsSlider().getTitle().toString());
        // The value is stored as a float, and the reopened title shows 1.3 rather than a value
        // rounded to a whole number.
        assertEquals(1.3f, prefs(APP).getFloat("pref_test_dixiemes", 0), 0);
    }

    /** One device calendar for the settings screen's list. */
    public static class DeviceCalendars extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"5", "moi@example.org", "Travail", "Travail", 0xFF0000FF});
            return cursor;
        }

        /**
         * Every write operation does nothing, since the screen only reads calendars.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void storedTypesMatchTheReadersAndDeviceCalendarsAreListed() {
        openSettings(new Intent());
        // These keys must be checkbox rows, so that what they store is the boolean type the
        // readers expect.
        for (String key : new String[]{"pref_is_mode_calendrier_vertical", "pref_display_evt_bg_full_cellule",
                "ALARM_NOTIFICATION_DAYS_IS_ACTIF", "ALARM_NOTIFICATION_HOURS_IS_ACTIF"}) {
            assertTrue(key, fragment.findPreference(key) instanceof CheckBoxPreference);
        }
        for (String zone : "A B C CORSE GUADELOUPE GUYANE MARTINIQUE MAYOTTE NC PF REUNION SPEM WF".split(" ")) {
            assertTrue(zone, fragment.findPreference("PREF_DISPLAY_VACANCES_ZONE_" + zone) instanceof ColorCheckboxPreference);
        }
        SharedPreferences app = prefs(APP);
        // Just opening the screen is expected to store the slider defaults as floats (0, 22 and
        // 2), the zodiac choice as the string "false" and the holiday switch as true.
        assertEquals(0, app.getFloat("pref_nb_mois_perso", -1), 0);
        assertEquals(22, app.getFloat("pref_height_cellule_perso", -1), 0);
        assertEquals(2, app.getFloat("pref_largeur_bande_verticale", -1), 0);
        assertEquals("false", app.getString("PREF_DISPLAY_ZODIAC", null));
        assertTrue(app.getBoolean("PREF_DISPLAY_JOURS_FERIES", false));
        // Without the calendar permission the list row is absent and a permission row is shown in
        // its place.
        assertNull(fragment.findPreference("pref_calendar_list"));

        tap(null, "pref_calendar_no_permission");
        assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(settings.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        Robolectric.setupContentProvider(DeviceCalendars.class, CalendarContract.AUTHORITY);
        // After the grant the activity starts a new intent of itself, and that intent is opened as
        // the next settings screen.
        settings.get().onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_CALENDAR}, new int[]{PackageManager.PERMISSION_GRANTED});
        openSettings(shadowOf(settings.get()).getNextStartedActivity());
        assertNull(fragment.findPreference("pref_calendar_no_permission"));
        tap(null, "pref_calendar_list");
        assertEquals("Travail", dialog().getListView().getAdapter().getItem(0));
        // Checking the first entry and pressing OK is expected to store its id "5" as the selected
        // calendar set.
        dialog().getListView().performItemClick(null, 0, 0);
        ok(dialog());
        assertEquals(Set.of("5"), app.getStringSet("pref_calendar_list", null));
    }

    @Test
    public void customThemeEditedThenChosenRedrawsCalendarAndActionBar() {
        offline();
        JusteUnCalendrierActivity main = launchMain();
        // Child 2 of theme 2's row is its edit button, which starts the theme editor that is then
        // opened from the started intent.
        ShadowActivity.IntentForResult request = openSettingsFrom(main);
        ((ViewGroup) themeRadio(2).getParent()).getChildAt(2).performClick();
        ActivityController<PreferenceThemeActivity> editor = open(PreferenceThemeActivity.class, shadowOf(settings.get()).getNextStartedActivity());
        int day = pickThemeColour("pref_theme_detail_day", 0x102030);
        int header = pickThemeColour("pref_theme_detail_header", 0x405060);
        int app = pickThemeColour("pref_theme_detail_app", 0x00FF00);
        // Pausing and resuming the settings screen after the editor closes lets it reload the day
        // swatch from the theme file.
        editor.pause().stop().destroy();
        settings.pause().resume();
        idle();
        assertEquals(day, daySwatch(2));
        themeRadio(2).performClick();

        JusteUnCalendrierActivity back = leaveSettings(main, request);
        assertEquals(header, ((ColorDrawable) back.getActionBar().getCustomView().getBackground()).getColor());
        assertEquals(app, ((ColorDrawable) back.findViewById(R.id.viewpager).getBackground()).getColor());
        // %08X turns the picked day colour into the recorded form; for example 0xFF102030 is
        // written as "rect #FF102030".
        assertTrue(DrawnCanvas.drawn(currentMonth(back)).stream().anyMatch(line -> line.startsWith(String.format("rect #%08X", day))));
    }

    @Test
    public void chooserOffersEveryThemeWithItsColours() {
        openSettings(new Intent());
        // Theme 1 is expected to be checked before any choice is made.
        assertTrue(themeRadio(1).isChecked());
        themeRadio(23).performClick();
        for (int id : new int[]{1, 2, 3, 4, 20, 21, 22, 23}) {
            assertEquals(id == 23, themeRadio(id).isChecked());
            // The edit button is expected only on ids strictly between 1 and 20. Ids below 20 show
            // a white day swatch, and ids from 20 up show the bgDay of their ThemeEnum entry.
            assertEquals(id > 1 && id < 20, ((ViewGroup) themeRadio(id).getParent()).getChildAt(2).getVisibility() == View.VISIBLE);
            assertEquals(id < 20 ? 0xFFFFFFFF : ThemeEnum.getFromIdTheme(id).getTheme().bgDay, daySwatch(id));
        }
        assertEquals(23, prefs(APP).getInt("pref_theme_id", 0));
    }

    @Test
    public void resetGivesTheCustomThemeItsDefaultColoursBack() {
        SharedPreferences theme3 = prefs("JusteUnCalendrierPrefsPro_THEME3");
        // commit rather than apply makes the value land before the editor reads the file.
        theme3.edit().putInt("color_bg_day", 0xFF123456).commit();
        openThemeEditor(3);
        tap(null, "pref_reset_theme");
        ok(dialog());
        // Resetting is expected to clear the whole theme file rather than write defaults into it.
        assertEquals(Map.of(), theme3.getAll());
    }

    @Test
    public void themeRowScrolledIntoViewShowsItsOwnEntryAndColour() {
        prefs("JusteUnCalendrierPrefsPro_THEME3").edit().putInt("color_bg_app", 0xFF00FF00).commit();
        openThemeEditor(3);
        ListView list = fragment.getListView();
        // Scrolling by one list height brings the app row in through view recycling, so the test
        // checks that a reused row is rebound with its own title and colour.
        list.scrollListBy(list.getHeight());
        idle();
        Preference app = fragment.findPreference("pref_theme_detail_app");
        for (int i = 0; i < list.getChildCount(); i++) {
            // Visible children are indexed from the first visible position, so the adapter
            // position is first visible position plus i.
            if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) == app) {
                TextView preview = (TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
                assertEquals(app.getTitle(), preview.getText());
                assertEquals(0xFF00FF00, ((ColorDrawable) preview.getBackground()).getColor());
                return;
            }
        }
        fail("app row not shown");
    }

    private void importTheme(String number) throws InterruptedException {
        tap(null, "pref_import_theme");
        // The first OK confirms the import, and the dialog that follows asks for the number.
        ok(dialog());
        AlertDialog ask = dialog();
        findAll(decor(ask), EditText.class).get(0).setText(number);
        ok(ask);
        // The import completes off the main thread, and a toast marks its end, so the test waits
        // for one to appear.
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void exportedThemeGetsANumberAndImportsIntoAnother() throws Exception {
        // Theme 3 stores 0 as its day colour and a distinct header colour, so the import can be
        // shown to copy the header and not the zero.
        prefs("JusteUnCalendrierPrefsPro_THEME3").edit().putInt("color_bg_day", 0).putInt("color_bg_header", 0xFF112233).commit();
        SharedPreferences theme4 = prefs("JusteUnCalendrierPrefsPro_THEME4");
        theme4.edit().putInt("color_bg_day", 0xFFFF0000).commit();
        openThemeEditor(3);
        tap(null, "pref_export_theme");
        AlertDialog confirm = dialog();
        ok(confirm);
        // The export answers asynchronously, so the test waits for a dialog other than the
        // confirmation.
        waitFor(() -> dialog() != confirm);
        assertTrue(findAll(decor(dialog()), TextView.class).stream().anyMatch(t -> t.getText().toString().contains("\n4242\n")));
        // The neutral button is expected to copy the number shown to the clipboard.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("4242", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        openThemeEditor(4);
        // Toasts are reset so that importTheme waits for the toast of this import, not an older
        // one.
        ShadowToast.reset();
        importTheme("4242");
        assertEquals("Thème importé", ShadowToast.getTextOfLatestToast());
        assertEquals(0xFF112233, theme4.getInt("color_bg_header", 0));
        // The imported day colour is expected to be opaque white rather than the exported 0, and
        // no "bgDay" key may be written into the theme file.
        assertEquals(0xFFFFFFFF, theme4.getInt("color_bg_day", 0));
        assertFalse(theme4.contains("bgDay"));
    }

    @Test
    public void wrongOrUnknownThemeNumberIsRefused() throws Exception {
        openThemeEditor(4);
        importTheme(" ");
        assertEquals("Numéro incorrect", ShadowToast.getTextOfLatestToast());
        // Resetting between the two attempts makes the second wait stop at its own toast.
        ShadowToast.reset();
        importTheme("999");
        assertEquals("Thème introuvable (999)", ShadowToast.getTextOfLatestToast());
        // Neither refused attempt may write anything to theme 4's file.
        assertEquals(Map.of(), prefs("JusteUnCalendrierPrefsPro_THEME4").getAll());
    }

    @Test
    public void refusedThemeRequestIsReportedOnlyAsAFailure() throws Exception {
        // A copy-on-write list is used because the listener may be called from a thread other than
        // the test's.
        List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        HttpPostTask task = new HttpPostTask(AppConfig.themesBaseUrl + "999", new java.util.HashMap<>(), new HttpPostTask.ResponseListener() {
            public void onSuccess(String result) {
                calls.add("success " + result);
            }

            public void onFailure(int statusCode, String result) {
                calls.add("failure " + statusCode);
            }
        });
        task.execute();
        // The wait lasts until the task is FINISHED, so every callback has already run before the
        // list is checked.
        waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        // A refused request is expected to produce exactly one failure call carrying status 404,
        // and never a success call.
        assertEquals(List.of("failure 404"), calls);
    }
}
