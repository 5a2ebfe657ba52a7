/*
 * Robolectric tests that act as a launcher for the Widget provider and check what it renders. Each
 * test binds a widget id through place(), which binds the widget, shows its initial layout in a
 * host view and broadcasts an update. The tests then read the views that
 * ShadowAppWidgetManager.getViewFor() returns. Widget taps go through click(), and setting changes
 * are made by driving PreferencesActivity. Month images are checked through drawn(), which reads
 * the ShadowBitmap description. A helper that reads views only works after place() has run for
 * that id, because until then the shadow holds no view for it.
 */
package com.fendavel.justeuncalendrier.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.appwidget.IAppWidgetService;
import com.fendavel.justeuncalendrier.AppTestSupport;
import com.fendavel.justeuncalendrier.DrawnCanvas;
import com.fendavel.justeuncalendrier.JusteUnCalendrierActivity;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.settings.main.MainPreferencesFragment;
import com.fendavel.justeuncalendrier.settings.main.PreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * The French locale makes monthName() match the headers. At xhdpi (×2) the expected bitmap widths
 * equal the width in dp × 2 ÷ columns: 400dp gives 800px ÷ 2 = 400, and 560dp gives 1120px ÷ 3 =
 * 373.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w411dp-h731dp-xhdpi", shadows = DrawnCanvas.class)
public class WidgetTest extends AppTestSupport {
    /**
     * The three fields are rebuilt by homeScreen() before every test, so no widget binding carries
     * over between tests.
     */
    private Application app;
    private AppWidgetManager manager;
    private ComponentName provider;

    @Before
    public void homeScreen() {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        provider = new ComponentName(app, Widget.class);
        // Without this permission, bindAppWidgetIdIfAllowed() in place() returns false and leaves
        // the id unbound.
        shadowOf(manager).setAllowedToBindAppWidgets(true);
    }

    /** As a launcher: binds a widget of that width, shows its initial layout in a host view (lists get their adapters only there), asks for an update. */
    private int place(int id, int widthDp) {
        // The bind options carry the width that decides the column count: 110dp gives 1 column,
        // 400dp gives 2 and 560dp gives 3 in these tests.
        manager.bindAppWidgetIdIfAllowed(id, provider, size(widthDp));
        // Giving the shadow the bare layout first means getViewFor() has a view to attach before
        // the provider's own update arrives.
        manager.updateAppWidget(id, new RemoteViews(app.getPackageName(), R.layout.juste_un_calendrier_widget));
        new AppWidgetHostView(app).addView(shadowOf(manager).getViewFor(id));
        // The update names only this id, so other widgets placed earlier are not redrawn by it.
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        return id;
    }

    /**
     * Min and max are set to the same values, so the result does not depend on which bound the
     * provider reads; the height is always 200dp.
     */
    private static Bundle size(int widthDp) {
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
        return size;
    }

    private void send(Intent intent) {
        // Setting the component targets the provider explicitly. The call to idle() lets the
        // provider's work finish before the caller reads any views.
        app.sendBroadcast(intent.setComponent(provider));
        idle();
    }

    private <T extends View> T view(int id, String name) {
        // Ids are looked up by name because the test builds the names from column numbers, such as
        // "widgetHeader" + 2.
        return shadowOf(manager).getViewFor(id).findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
    }

    private int columns(int id) {
        int shown = 0;
        // Only VISIBLE counts, so a column that is GONE or INVISIBLE is not counted; the result
        // ranges from 0 to 12.
        for (int i = 1; i <= 12; i++) {
            shown += view(id, "widgetInner" + i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    /** The month bitmap of a column, as its list shows it. */
    private BitmapDrawable month(int id, int column) {
        ListView list = view(id, "widgetListe" + column);
        // Each column list must hold exactly one row, the month image; any other count fails here
        // before the image is read.
        assertEquals(1, list.getAdapter().getCount());
        ImageView image = list.getAdapter().getView(0, null, list).findViewById(R.id.widgetImageView);
        return (BitmapDrawable) image.getDrawable();
    }

    /**
     * Reads the clock when it runs, so it matches the widget only while both see the same current
     * month. For example, an offset of -1 in January gives the previous December.
     */
    private static String monthName(int offset) {
        Calendar month = new GregorianCalendar();
        month.add(Calendar.MONTH, offset);
        return new SimpleDateFormat("MMMM", Locale.FRENCH).format(month.getTime());
    }

    /**
     * Returns the year label expected for a span of `months` months starting now. If the current
     * month is November, years(2) ends in December and gives "Y", while years(3) ends in January
     * and gives "Y - Y+1".
     */
    private static String years(int months) {
        Calendar last = new GregorianCalendar();
        int year = last.get(Calendar.YEAR);
        last.add(Calendar.MONTH, months - 1);
        return year + (last.get(Calendar.YEAR) == year ? "" : " - " + last.get(Calendar.YEAR));
    }

    @Test
    public void onUpdateDrawsTheYearAndOneMonthPerColumnInTheWidgetTheme() {
        // The widget's theme choice, id 2, is stored in the main preferences file; the colours of
        // that theme are stored in their own file on the next line.
        app.getSharedPreferences("JusteUnCalendrierPrefsPro7", Context.MODE_PRIVATE).edit().putInt("pref_theme_id", 2).commit();
        app.getSharedPreferences("JusteUnCalendrierPrefsPro_THEME2", Context.MODE_PRIVATE).edit()
                .putInt("color_text_month", 0xFF102030).putInt("color_bg_month", 0xFF405060)
                .putInt("color_text_header", 0xFF708090).putInt("color_bg_today", 0xFFA0B0C0).commit();
        int id = place(7, 400);

        // A 400dp widget shows two columns, so the year label spans two months.
        assertEquals(2, columns(id));
        TextView year = view(id, "widgetYear");
        assertEquals(View.VISIBLE, year.getVisibility());
        assertEquals(years(2), year.getText().toString());
        assertEquals(0xFF708090, year.getCurrentTextColor());
        for (int column = 1; column <= 2; column++) {
            TextView header = view(id, "widgetHeader" + column);
            assertEquals(monthName(column - 1), header.getText().toString());
            assertEquals(0xFF102030, header.getCurrentTextColor());
            assertEquals(0xFF405060, ((ColorDrawable) header.getBackground()).getColor());
            // Per the config note, 400dp is 800px, and split over two columns each bitmap is 400px
            // wide.
            assertEquals(400, month(id, column).getBitmap().getWidth());
        }
        // The current month is in column 1, so today's cell is drawn there with the theme's today
        // colour.
        assertTrue(drawn(id, 1).contains("rect #FFA0B0C0"));
    }

    @Test
    public void leftRightAndNowMoveTheMonthsAndComeBackToToday() {
        int id = place(3, 200);
        // This widget is 200dp wide and has one column; here the year is shown in widgetYear2.
        assertEquals(View.VISIBLE, view(id, "widgetYear2").getVisibility());
        click(id, R.id.widgetRight);
        click(id, R.id.widgetRight);
        // Two moves right put column 1 two months ahead; the next three moves left give a net −1.
        assertEquals(monthName(2), header(id, 1));
        click(id, R.id.widgetLeft);
        click(id, R.id.widgetLeft);
        click(id, R.id.widgetLeft);
        assertEquals(monthName(-1), header(id, 1));
        click(id, R.id.widgetNow);
        assertEquals(monthName(0), header(id, 1));
        // With one column, the year label covers one month.
        assertEquals(years(1), this.<TextView>view(id, "widgetYear2").getText().toString());
    }

    @Test
    public void theSettingsIconOpensSettingsThatChangeThatWidgetOnly() {
        // A second widget with default settings shows that the changes made later stay on widget
        // 6.
        int other = place(5, 400);
        int id = place(6, 400);
        click(id, R.id.widgetIconSettings);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().visible();
        idle();
        MainPreferencesFragment fragment = (MainPreferencesFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        fragment.findPreference("pref_choix_theme").getView(null, fragment.getListView()).findViewById(22).performClick();
        tap(fragment.getPreferenceScreen(), "pref_nb_mois_perso");
        // The month-count dialog is the most recent dialog. Three DPAD_RIGHT presses on its first
        // SeekBar, followed by OK, leave widget 6 with three columns, as asserted below.
        SeekBar months = findAll(((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView(), SeekBar.class).get(0);
        for (int i = 0; i < 3; i++) {
            months.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The PREF_DISPLAY_FETES toggle sits inside the per-country screen, so that screen is
        // opened first.
        tap(fragment.getPreferenceScreen(), "pref_screen_par_pays");
        tap((PreferenceScreen) fragment.findPreference("pref_screen_par_pays"), "PREF_DISPLAY_FETES");
        // Only `other` gets an update broadcast next, yet widget 6 shows its new settings. The
        // asserts therefore expect widget 6 to be redrawn when the settings close.
        settings.pause().stop().destroy();
        idle();
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {other}));

        assertEquals(3, columns(id));
        assertTrue(drawn(id, 1).contains("rect #FFEB9F00"));
        // Turning the toggle off removes the "Ste " text from widget 6 only; `other` still draws
        // it below.
        assertFalse(drawn(id, 1).contains("text Ste "));
        assertEquals(2, columns(other));
        assertTrue(drawn(other, 1).contains("rect #FF5CE25C"));
        assertTrue(drawn(other, 1).contains("text Ste "));
    }

    @Test
    public void afterTheZoneMigrationAWidgetDrawsTheZonesCheckedInItsSettingsOnly() throws InterruptedException {
        // The first launch in France imports zones A, B and C as downloaded calendars, checked in the app only.
        launchMain();
        // The first launch writes the zone calendar in the background, so the test waits for the
        // file before placing the widget.
        waitFor(() -> new File(app.getFilesDir(), "calendar_12382592.txt").exists());
        int id = place(10, 400);
        Calendar now = new GregorianCalendar();
        // Months are indexed as year × 12 + Calendar.MONTH, with January as 0, so 2026 × 12 + 1 is
        // February 2026. From April of that year, two left clicks are made; when the current month
        // is already February or earlier, no click is made.
        for (int month = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH); month > 2026 * 12 + 1; month--) {
            click(id, R.id.widgetLeft);
        }
        // February 2026: the bundled zone A colour and the downloaded zone A colour.
        assertFalse(drawn(id, 1).contains("rect #FFE53935"));
        assertFalse(drawn(id, 1).contains("rect #FFFFB74D"));

        click(id, R.id.widgetIconSettings);
        ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(app).getNextStartedActivity()).setup().visible();
        idle();
        MainPreferencesFragment fragment = (MainPreferencesFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        tap(fragment.getPreferenceScreen(), "pref_screen_download_calendars");
        // Tapping the downloaded zone calendar checks it in this widget's settings. After that,
        // only the downloaded colour is drawn, not the bundled one.
        tap((PreferenceScreen) fragment.findPreference("pref_screen_download_calendars"), "pref_key_downloaded_cal_12382592");
        settings.pause().stop().destroy();
        idle();
        assertTrue(drawn(id, 1).contains("rect #FFFFB74D"));
        assertFalse(drawn(id, 1).contains("rect #FFE53935"));
    }

    @Test
    public void twoQuickTapsOpenTheAppAndOneTapDoesNot() throws InterruptedException {
        int id = place(4, 110);
        click(id, R.id.widgetContent);
        // Waiting for clickCount to return to 0 lets the single tap's window run out before the
        // test checks that nothing was started.
        waitFor(() -> Widget.clickCount == 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        click(id, R.id.widgetContent);
        click(id, R.id.widgetContent);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(JusteUnCalendrierActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resizingChangesTheNumberOfColumns() {
        int id = place(8, 110);
        assertEquals(1, columns(id));
        // Unlike send(), this resize broadcast names no component and gives the size in spans (5 ×
        // 2); that turns one column into two.
        app.sendBroadcast(new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE").putExtra("widgetId", id).putExtra("widgetspanx", 5).putExtra("widgetspany", 2));
        idle();
        assertEquals(2, columns(id));
        // The options are stored in the manager before the broadcast, so the provider sees 560dp
        // whether it reads the extra or the manager.
        manager.updateAppWidgetOptions(id, size(560));
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size(560)));
        assertEquals(3, columns(id));
        // With three columns, the third column shows the month two ahead of now.
        assertEquals(monthName(2), header(id, 3));
        assertEquals(373, month(id, 3).getBitmap().getWidth());
    }

    @Test
    public void eachRenderAsksTheHostToReloadTheMonthLists() {
        // Robolectric's manager has no service: this one notes the views the host is told to reload.
        List<Integer> reloaded = new ArrayList<>();
        // Replaces the manager's private mService with a dynamic proxy, so the provider's calls to
        // the service reach this handler.
        ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(IAppWidgetService.class.getClassLoader(), new Class<?>[] {IAppWidgetService.class},
                (proxy, method, args) -> {
                    // args[1] is the array of widget ids and args[2] is the view id. Only calls
                    // for widget 9 are recorded.
                    if (method.getName().equals("notifyAppWidgetViewDataChanged") && ((int[]) args[1])[0] == 9) {
                        reloaded.add((Integer) args[2]);
                    }
                    // Boolean methods get false, because a null return cannot be unboxed to a
                    // primitive boolean; every other method gets null.
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        place(9, 400);
        // A 400dp widget has two columns, so exactly two reloads are expected, in column order.
        assertEquals(List.of(R.id.widgetListe1, R.id.widgetListe2), reloaded);
    }

    private void click(int id, int button) {
        // performClick() on the shown view triggers the click action set in the RemoteViews; the
        // call to idle() then lets its broadcast run.
        shadowOf(manager).getViewFor(id).findViewById(button).performClick();
        idle();
    }

    private String header(int id, int column) {
        return this.<TextView>view(id, "widgetHeader" + column).getText().toString();
    }

    private String drawn(int id, int column) {
        return shadowOf(month(id, column).getBitmap()).getDescription();
    }

    private static void tap(PreferenceScreen screen, String key) {
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Every row whose key matches is tapped, using the row index as both position and id.
            // If the key is absent, nothing is tapped and no error is raised.
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, i);
                idle();
            }
        }
    }
}
