/*
 * Drives the main calendar screen with Robolectric the way a user would: paging and jumping
 * between months, the vertical list, what each day cell draws, the day dialog, the add popup, and
 * events read from device calendars. Drawing is observed through TextCanvas, which records texts
 * and circles. Calendar queries are answered by DeviceCalendars from a static event list. Every
 * test runs in French on a fixed screen size, on top of AppTestSupport's server. Settings are
 * written for widget 0, the id that cells builds its MonthView with.
 */
package com.fendavel.justeuncalendrier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.dayevents.DayDetailDialogFragment;
import com.fendavel.justeuncalendrier.dayevents.EventGroup;
import com.fendavel.justeuncalendrier.dayevents.EventListAdapter;
import com.fendavel.justeuncalendrier.evenementperso.InformationPersoTypeEditActivity;
import com.fendavel.justeuncalendrier.evenementperso.InformationPersoTypeListeActivity;
import com.fendavel.justeuncalendrier.holidays.HolidayProvider;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.render.MonthView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** The main screen as a user runs it: months, vertical list, cells, day dialog, add popup, device calendars. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w411dp-h731dp", shadows = MainScreenJobsTest.TextCanvas.class)
public class MainScreenJobsTest extends AppTestSupport {
    /**
     * Today's date when the test object is built; the year and months below come from it.
     */
    private final Calendar today = new GregorianCalendar();
    private final int year = today.get(Calendar.YEAR);

    /** Keeps the texts and circles drawn, in order, so that a month's cells can be read back. */
    @Implements(Canvas.class)
    public static class TextCanvas extends ShadowLegacyCanvas {
        /**
         * Static, so it collects across views and tests; cells and the backward-month test clear
         * it before drawing.
         */
        static final List<Object[]> drawn = new ArrayList<>();

        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            // x is kept so that the day-number column can be told apart from other texts.
            drawn.add(new Object[]{x, text});
        }

        @Implementation
        protected void drawCircle(float x, float y, float radius, Paint paint) {
            // Circles are recorded only as "(moon)", the marker the cell assertions look for.
            drawn.add(new Object[]{x, "(moon)"});
        }
    }

    /** The calendar provider: rows {event id, calendar id, title, begin, end, calendar name}. */
    public static class DeviceCalendars extends ContentProvider {
        static final List<Object[]> events = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Instances URIs end with /when/<begin>/<end>, so segments 2 and 3 are the window in
            // milliseconds.
            long from = Long.parseLong(uri.getPathSegments().get(2));
            long to = Long.parseLong(uri.getPathSegments().get(3));
            // A selection on the calendar id is matched against column 1 of each row; any other
            // selection is matched against the event id in column 0.
            int key = selection.startsWith(CalendarContract.Instances.CALENDAR_ID) ? 1 : 0;
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] e : events) {
                // Keeps events that overlap the window: beginning no later than its end and ending
                // no earlier than its start.
                if ((long) e[3] <= to && (long) e[4] >= from && Arrays.asList(args).contains(e[key].toString())) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < row.length; i++) {
                        // Column names map to row positions. "" holds the calendar id's slot so
                        // the indexes line up, and no projection column matches it.
                        int at = Arrays.asList("event_id", "", "title", "begin", "end", "calendar_displayName").indexOf(projection[i]);
                        // eventTimezone gets the JVM's default zone; every other unknown column is
                        // null.
                        row[i] = at >= 0 ? e[at] : projection[i].equals("eventTimezone") ? TimeZone.getDefault().getID() : null;
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void deviceCalendars() {
        // The list is static, so it must be emptied or events from an earlier test would remain.
        DeviceCalendars.events.clear();
        Robolectric.setupContentProvider(DeviceCalendars.class, CalendarContract.AUTHORITY);
        // Only calendars 1 and 2 are chosen for display, so events of calendar 3 must never
        // appear.
        CalendarUtils.getPreferences(RuntimeEnvironment.getApplication(), 0).edit()
                .putStringSet("pref_calendar_list", new HashSet<>(Arrays.asList("1", "2"))).commit();
    }

    private static void event(int id, int calendar, String name, String title, int year, int month, int day) {
        // Each event starts at 10:00 local time and lasts one hour; month is 0-based.
        long begin = new GregorianCalendar(year, month, day, 10, 0).getTimeInMillis();
        DeviceCalendars.events.add(new Object[]{id, calendar, title, begin, begin + 3600000L, name});
    }

    private static void grantCalendar() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
    }

    private static void setting(String key, Object value) {
        android.content.SharedPreferences.Editor editor = CalendarUtils.getPreferences(RuntimeEnvironment.getApplication(), 0).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any value that is neither a Boolean nor a Float must be a String, or the cast
            // throws.
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    private static String yearLabel(Activity activity) {
        return ((TextView) decor(activity).findViewById(R.id.menu_year)).getText().toString();
    }

    private static MonthFragment shown(Activity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        return ((MonthPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
    }

    private static void swipe(Activity activity, int pages) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        for (int i = 0; i < Math.abs(pages); i++) {
            // Moves one page at a time and drains the looper after each, so page-change callbacks
            // run as they would for a user's swipes.
            pager.setCurrentItem(pager.getCurrentItem() + Integer.signum(pages));
            idle();
        }
    }

    private static void pickYear(Activity activity, int chosen) {
        decor(activity).findViewById(R.id.menu_year).performClick();
        idle();
        ListView years = findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        int item = 0;
        // Walks the year list until an entry equals the chosen year's text.
        while (!years.getItemAtPosition(item).equals(String.valueOf(chosen))) {
            item++;
        }
        years.performItemClick(null, item, 0);
        idle();
    }

    private static int rowHeight(Activity activity) {
        // Matches MonthView's row height when no custom cell height is set.
        return (int) (activity.getResources().getInteger(R.integer.heightCelluleDefault) * activity.getResources().getDisplayMetrics().density);
    }

    private static void tap(View view, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and then an up 50 ms later at the same point make a click, and the down lets
        // MonthView record y.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
        idle();
    }

    /** Taps a day of the month shown and returns the day dialog. */
    private static Dialog tapDay(Activity activity, int day) {
        MonthView month = findAll(shown(activity).getView(), MonthView.class).get(0);
        // Aims at the middle of the day's row: with 60 px rows, day 15 is tapped at y 870, which
        // MonthView maps back to 870 / 60 + 1 = 15.
        tap(month, (day - 0.5f) * rowHeight(activity));
        // MonthView shows the dialog under the tag "dialog".
        DayDetailDialogFragment fragment = (DayDetailDialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        return fragment.getDialog();
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView text : findAll(root, TextView.class)) {
            // Hidden views are skipped.
            if (text.isShown()) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** Draws a month as MonthView does and returns, per day, what its row shows. */
    private static Map<Integer, List<String>> cells(Activity activity, int year, int month) {
        TextCanvas.drawn.clear();
        // Building a MonthView renders its bitmap at once, so the view itself does not need to be
        // kept.
        new MonthView(0, activity, year, month);
        Map<Integer, List<String>> cells = new HashMap<>();
        int day = 0;
        for (Object[] d : TextCanvas.drawn) {
            // A new day starts only at a text drawn at the first text's x that reads the next day
            // number. Any other text, such as week number "10" on 3 March, goes to the current
            // day.
            if (d[0].equals(TextCanvas.drawn.get(0)[0]) && d[1].equals(String.valueOf(day + 1))) {
                cells.put(++day, new ArrayList<>());
            }
            cells.get(day).add((String) d[1]);
        }
        return cells;
    }

    private static Intent clickInPopup(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(id).performClick();
        idle();
        // The activity the chosen entry started, or null if none was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void monthsFollowSwipesTodayAndTheYearPicker() {
        JusteUnCalendrierActivity activity = launchMain();
        int month = today.get(Calendar.MONTH);
        // Two months a screen on this width: December and the January after it are both in view.
        swipe(activity, -month - 1);
        // Going back month + 1 pages from the current month lands on December of the previous
        // year, so the label spans both years.
        assertEquals(11, shown(activity).getMonth());
        assertEquals((year - 1) + " - " + year, yearLabel(activity));
        swipe(activity, 1);
        // One page on, January and February are in view, both in this year.
        assertEquals(year + "", yearLabel(activity));

        decor(activity).findViewById(R.id.menu_now).performClick();
        idle();
        // menu_now returns to today's month and year.
        assertEquals(month, shown(activity).getMonth());
        assertEquals(year, shown(activity).getYear());

        pickYear(activity, year + 3);
        // Picking a year shows its January and a single-year label.
        assertEquals(0, shown(activity).getMonth());
        assertEquals(year + 3, shown(activity).getYear());
        assertEquals((year + 3) + "", yearLabel(activity));
    }

    @Test
    public void afterASwipeTodayAndTheYearPickerSetTheLabelAndTheAddDate() {
        JusteUnCalendrierActivity activity = launchMain();
        String todayLabel = yearLabel(activity);
        pickYear(activity, year + 3);
        swipe(activity, 1);
        decor(activity).findViewById(R.id.menu_now).performClick();
        idle();
        // Today restores the label the screen opened with, even after a year jump and a swipe.
        assertEquals(todayLabel, yearLabel(activity));
        decor(activity).findViewById(R.id.menu_add).performClick();
        idle();
        // The calendar app is asked to insert on the first of today's month, so the add date
        // follows the month shown, not the year picked earlier.
        assertEquals(new GregorianCalendar(year, today.get(Calendar.MONTH), 1).getTimeInMillis(),
                clickInPopup(R.id.evtMenuChoixGoogleAgenda).getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        swipe(activity, 1);
        pickYear(activity, year + 3);
        // After a swipe, picking the same year again still updates the label.
        assertEquals((year + 3) + "", yearLabel(activity));
    }

    @Test
    public void verticalListScrollsAndKeepsTheYear() {
        // In vertical mode the months come from the RecyclerView listViewInfiniteScroll instead of
        // the pager.
        setting("pref_is_mode_calendrier_vertical", true);
        JusteUnCalendrierActivity activity = launchMain();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.listViewInfiniteScroll);
        assertTrue(yearLabel(activity).startsWith(year + ""));
        boolean bothYears = false;
        // Scrolls five rows at a time, for at most 200 steps, until the label moves to next year,
        // and notes whether the two-year label was seen on the way.
        for (int i = 0; i < 200 && !yearLabel(activity).startsWith((year + 1) + ""); i++) {
            list.scrollBy(0, rowHeight(activity) * 5);
            idle();
            bothYears |= yearLabel(activity).equals(year + " - " + (year + 1));
        }
        assertTrue(bothYears);
        assertEquals((year + 1) + "", yearLabel(activity));
        // Counts 12 − month positions on from 5000: in April (month 3) the first visible item must
        // be 5009.
        int january = 5000 + 12 - today.get(Calendar.MONTH);
        assertEquals(january, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void inTheVerticalListTheYearPickerAndTodaySetTheLabel() {
        setting("pref_is_mode_calendrier_vertical", true);
        JusteUnCalendrierActivity activity = launchMain();
        ((RecyclerView) activity.findViewById(R.id.listViewInfiniteScroll)).scrollBy(0, rowHeight(activity) * 5);
        idle();
        // The year picker works from a scrolled list too.
        pickYear(activity, year + 3);
        assertEquals((year + 3) + "", yearLabel(activity));
        decor(activity).findViewById(R.id.menu_now).performClick();
        idle();
        assertEquals(year + "", yearLabel(activity));
    }

    @Test
    public void cellsShowWhatTheSettingsAsk() {
        JusteUnCalendrierActivity activity = launchMain();
        // month 2 is March, so this maps each day of March 2025 to its texts.
        Map<Integer, List<String>> march = cells(activity, 2025, 2);
        // With default settings, cells show names such as "St Aubin", movable feasts, the season,
        // the clock change, moon circles on the 14th and 29th, and week number "10" on Monday 3
        // March.
        assertTrue(march.get(1).contains("St Aubin"));
        assertTrue(march.get(4).contains("Mardi gras"));
        assertTrue(march.get(20).contains("Printemps"));
        assertTrue(march.get(30).contains("Heure d'été +1h"));
        assertTrue(march.get(14).contains("(moon)"));
        assertTrue(march.get(29).contains("(moon)"));
        assertFalse(march.get(15).contains("(moon)"));
        assertTrue(march.get(3).contains("10"));
        // The text "u" stays off the 21st until zodiac display is set to "true".
        assertFalse(march.get(21).contains("u"));
        Map<Integer, List<String>> june = cells(activity, 2025, 5);
        assertTrue(june.get(9).contains("Lundi de Pentecôte"));

        // Each setting change is read by the next MonthView that cells builds.
        setting("PREF_DISPLAY_NUM_WEEK", false);
        setting("PREF_DISPLAY_QUANTIEME", true);
        setting("PREF_DISPLAY_ZODIAC", "true");
        setting("PREF_DISPLAY_FETES_IT", true);
        setting("PREF_DISPLAY_FR_CHANGEMENT_HEURE", false);
        setting("PREF_DISPLAY_MOON", false);
        march = cells(activity, 2025, 2);
        // Days are counted through the year: 1 March 2025 is 31 + 28 + 1 = 60.
        assertTrue(march.get(1).contains("60"));
        assertFalse(march.get(3).contains("10"));
        assertTrue(march.get(21).contains("u"));
        assertFalse(march.get(30).contains("Heure d'été +1h"));
        assertFalse(march.get(14).contains("(moon)"));
        assertTrue(march.get(2).contains("S. Basileo"));
        setting("PREF_DISPLAY_FETES_IT", false);
        setting("PREF_DISPLAY_FETES_ES", true);
        // "true_texte" switches the zodiac display to sign names such as "Bélier".
        setting("PREF_DISPLAY_ZODIAC", "true_texte");
        march = cells(activity, 2025, 2);
        assertTrue(march.get(2).contains("San Lucio"));
        assertTrue(march.get(21).contains("Bélier"));
        Map<Integer, List<String>> october = cells(activity, 2025, 9);
        // In October the sign name falls on the 23rd, not the 21st.
        assertFalse(october.get(21).contains("Scorpion"));
        assertTrue(october.get(23).contains("Scorpion"));
    }

    @Test
    public void aTapOnADayListsItsEventsByCalendarAndOpensThem() {
        // Granted before launch, so the first load already reads the device calendars.
        grantCalendar();
        int month = today.get(Calendar.MONTH);
        // Two events on the 15th in calendars 1 and 2 and one on the 16th, all in the current
        // month.
        event(1, 1, "Travail", "Réunion", year, month, 15);
        event(2, 2, "Famille", "Anniversaire", year, month, 15);
        event(3, 1, "Travail", "Dentiste", year, month, 16);
        JusteUnCalendrierActivity activity = launchMain();
        Dialog dialog = tapDay(activity, 15);
        List<String> texts = texts(dialog.getWindow().getDecorView());
        // The dialog groups events under calendar names and also shows the day's getFetes entry,
        // found at index day − 1.
        assertTrue(texts.containsAll(Arrays.asList("Travail", "Famille", "Réunion", "Anniversaire",
                HolidayProvider.getFetes(activity.getResources(), month)[14])));
        assertFalse(texts.contains("Dentiste"));

        for (TextView text : findAll(dialog.getWindow().getDecorView(), TextView.class)) {
            if (text.getText().toString().equals("Réunion")) {
                // The tappable row is three parents above the title text; y 5 lands near its top.
                tap((View) text.getParent().getParent().getParent(), 5);
            }
        }
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The opened URI ends with the event id 1.
        assertEquals(Uri.parse("content://com.android.calendar/events/1"), open.getData());

        tapDay(activity, 15).findViewById(R.id.detail_jour_bt_add).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Adding from a day hides the models choice.
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.evtMenuChoixModeles).getVisibility());
        Intent perso = clickInPopup(R.id.evtMenuChoixEvtPerso);
        assertEquals(InformationPersoTypeEditActivity.class.getName(), perso.getComponent().getClassName());
        // From a day, the editor is forced to a one-day event on that date, with a 1-based month.
        assertTrue(perso.getBooleanExtra("FORCE_IS_UNIQUE", false));
        assertEquals(Arrays.asList(year, month + 1, 15), Arrays.asList(perso.getIntExtra("annee", 0), perso.getIntExtra("mois", 0), perso.getIntExtra("jour", 0)));
    }

    @Test
    public void theDayDialogOpensWithoutAnEventList() {
        JusteUnCalendrierActivity activity = launchMain();
        // Only titre is set, with no event list, and the dialog must still open.
        Bundle args = new Bundle();
        args.putString("titre", "15");
        DayDetailDialogFragment fragment = new DayDetailDialogFragment();
        fragment.setArguments(args);
        fragment.show(activity.getFragmentManager(), "dialog");
        idle();
        assertTrue(fragment.getDialog().isShowing());
    }

    @Test
    public void aGroupWithoutTitleHasNoHeaderAndItsReusedHeaderShowsTheNextTitle() {
        SparseArray<EventGroup> groups = new SparseArray<>();
        groups.append(0, new EventGroup());
        groups.append(1, new EventGroup());
        // Group 0 keeps no title.
        groups.get(1).title = "Travail";
        EventListAdapter adapter = new EventListAdapter(launchMain(), groups);
        View header = adapter.getGroupView(0, true, null, null);
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        // The header of a group without a title measures to zero height.
        assertEquals(0, header.getMeasuredHeight());
        // Passing the zero-height header back as convertView for group 1 must set its text and
        // give it height again.
        assertEquals("Travail", ((TextView) adapter.getGroupView(1, true, header, null)).getText().toString());
        header.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertTrue(header.getMeasuredHeight() > 0);
    }

    @Test
    public void theAddPopupOpensTheCalendarAppOrTheEditorOrTheModels() {
        JusteUnCalendrierActivity activity = launchMain();
        // One page on, the insert date is the first of next month; GregorianCalendar rolls month
        // 12 over to January.
        swipe(activity, 1);
        View add = decor(activity).findViewById(R.id.menu_add);
        add.performClick();
        idle();
        Intent insert = clickInPopup(R.id.evtMenuChoixGoogleAgenda);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals(new GregorianCalendar(year, today.get(Calendar.MONTH) + 1, 1).getTimeInMillis(),
                insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The popup is opened again before each choice.
        add.performClick();
        idle();
        Intent perso = clickInPopup(R.id.evtMenuChoixEvtPerso);
        assertEquals(InformationPersoTypeEditActivity.class.getName(), perso.getComponent().getClassName());
        assertTrue(perso.getBooleanExtra("FORCE_IS_UNIQUE", false));
        add.performClick();
        idle();
        assertEquals(InformationPersoTypeListeActivity.class.getName(), clickInPopup(R.id.evtMenuChoixModeles).getComponent().getClassName());
    }

    @Test
    public void deviceCalendarEventsShowInTheCellsWhenAllowedAndChosen() {
        setting("PREF_DISPLAY_FETES", false);
        event(1, 1, "Travail", "Réunion", 2025, 2, 12);
        // Calendar 3 is outside the list chosen in deviceCalendars.
        event(2, 3, "Autre", "Caché", 2025, 2, 12);
        JusteUnCalendrierActivity activity = launchMain();
        // Without READ_CALENDAR the event is not drawn.
        assertFalse(cells(activity, 2025, 2).get(12).contains("Réunion"));
        grantCalendar();
        // The activity is launched again after the grant so that events are loaded afresh.
        activity = launchMain();
        List<String> cell = cells(activity, 2025, 2).get(12);
        assertTrue(cell.contains("Réunion"));
        assertFalse(cell.contains("Caché"));
    }

    @Test
    public void aMonthReachedBackwardsAfterAYearJumpShowsItsEvents() {
        grantCalendar();
        // With this set to 1, one swipe back brings December alone into view.
        setting("pref_nb_mois_perso", 1f);
        setting("PREF_DISPLAY_FETES", false);
        // month 10 is November of next year.
        event(1, 1, "Travail", "Réunion", year + 1, 10, 15);
        JusteUnCalendrierActivity activity = launchMain();
        // Picking year + 2 shows its January.
        pickYear(activity, year + 2);
        TextCanvas.drawn.clear();
        // December comes into view; the November page beside it is drawn now.
        swipe(activity, -1);
        List<Object> texts = new ArrayList<>();
        for (Object[] d : TextCanvas.drawn) {
            texts.add(d[1]);
        }
        // The November page drawn during the swipe must show the event loaded for it.
        assertTrue(texts.contains("Réunion"));
    }

    @Test
    public void movableFeastsAndClockChangesFallOnTheirDays() {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        // Easter 2024 is on 31 March; Pentecost 2023 is on the last Sunday of May, so Mother's day moves to June.
        assertEquals("Lundi de Pâques", HolidayProvider.getHolidays(res, null, 2024).get(20240301).getLabel());
        // 20240409 is 9 May, and below, 20240426 is 26 May and 20230504 is 4 June.
        assertEquals("Ascension", HolidayProvider.getHolidays(res, null, 2024).get(20240409).getLabel());
        assertEquals("Fête des mères", HolidayProvider.getHolidays(res, null, 2024).get(20240426).getLabel());
        assertEquals("Fête des mères", HolidayProvider.getHolidays(res, null, 2023).get(20230504).getLabel());
        // The clock-change map uses a 1-based month: 20241027 is 27 October 2024.
        assertEquals("Heure d'hiver -1h", HolidayProvider.getDaylightSavingChanges(res, 2024).get(20241027).getLabel());
    }
}
