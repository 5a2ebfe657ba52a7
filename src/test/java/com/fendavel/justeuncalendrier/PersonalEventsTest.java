/*
 * Robolectric tests with native graphics drive the personal-event screens: the models list, the
 * model editor, the pictogram chooser and the month view. Fixtures are written straight through
 * InformationPersoDao with save and addDays before activities are launched. Outcomes are checked
 * by reading SQLite rows as pipe-joined strings and by counting exact-colour pixels on the middle
 * line of a day's row. Activities started for a result are only recorded, so each test builds them
 * from the captured intent and relays results back by hand with receiveResult. The models list is
 * reached only through launchMain followed by openModelsList.
 */
package com.fendavel.justeuncalendrier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendavel.common.database.DatabaseHelper;
import com.fendavel.common.database.InformationPersoDao;
import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.evenementperso.InformationPerso;
import com.fendavel.justeuncalendrier.evenementperso.InformationPersoTypeEditActivity;
import com.fendavel.justeuncalendrier.evenementperso.InformationPersoTypeListeActivity;
import com.fendavel.justeuncalendrier.evenementperso.PersonalEvent;
import com.fendavel.justeuncalendrier.font.FontChooserActivity;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.render.MonthView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR-w411dp-h731dp")
public class PersonalEventsTest extends AppTestSupport {
    /**
     * The columns are listed in a fixed order so rows() can compare a whole saved model as one
     * string. For example, the fifth-from-last to third-from-last fields are show_age,
     * show_time_remain and is_modele, and the last two are mmjj and aaaa.
     */
    private static final String TYPE_COLUMNS = "SELECT libelle, text, background_color, barre_verticale_color, picto, picto_type,"
            + " is_align_right, is_notif_en_avance, is_notif_jour_meme, show_age, show_time_remain, is_modele, mmjj, aaaa FROM INFORMATION_PERSO_TYPE";
    private final Calendar today = new GregorianCalendar();
    /**
     * Calendar.MONTH is zero-based, hence the +1: month index 2 gives a value ending in 03. Tests
     * append a day with yyyymm * 100 + day to get the yyyymmdd key used in INFORMATION_PERSO.
     */
    private final int yyyymm = today.get(Calendar.YEAR) * 100 + today.get(Calendar.MONTH) + 1;

    @Test
    public void modelsListShowsActiveModelsAndOffersAddEditUse() {
        JusteUnCalendrierActivity main = launchMain();
        // With no models yet, the list shows its inline add button, whose click opens the editor
        // with id 0.
        InformationPersoTypeListeActivity empty = openModelsList(main);
        empty.findViewById(R.id.evenement_perso_bt_add).performClick();
        ShadowActivity.IntentForResult add = shadowOf(empty).getNextStartedActivityForResult();
        assertEditorOpened(add, 0);
        InformationPersoTypeEditActivity editor = openEditor(add.intent);
        ((TextView) editor.findViewById(R.id.info_perso_type_libelle)).setText("Course");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // The editor's result is relayed to the list, which then finishes; the list's own result
        // is relayed to main, which shows the pick-mode cancel button pressed just below.
        shadowOf(empty).receiveResult(add.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(empty.isFinishing());
        shadowOf(main).receiveResult(empty.getIntent(), shadowOf(empty).getResultCode(), shadowOf(empty).getResultIntent());
        decor(main).findViewById(R.id.actionBarModeEvtPersoBtAnnuler).performClick();
        idle();

        // Only enabled models are expected in the list: the disabled one and the one with
        // setModele(false) must not appear at the assert below.
        save(model("Sport", "Gym", null));
        PersonalEvent off = model("Ancien", null, null);
        off.setEnabled(false);
        save(off);
        PersonalEvent once = model("Dentiste", null, null);
        once.setModele(false);
        save(once);
        main = launchMain();
        InformationPersoTypeListeActivity list = openModelsList(main);
        // Once models exist, the inline add button is hidden and adding goes through the menu item
        // instead.
        assertEquals(View.GONE, list.findViewById(R.id.evenement_perso_bt_add).getVisibility());
        // Each model shows its name, its text when it has one, then its two action buttons. Course
        // has no text, so it contributes only three entries.
        assertEquals(List.of("Course", "Utiliser", "Modifier", "Sport", "Gym", "Utiliser", "Modifier"), texts(list.findViewById(R.id.evenement_perso_liste_layout)));
        shadowOf(list).clickMenuItem(R.id.action_add);
        assertEditorOpened(shadowOf(list).getNextStartedActivityForResult(), 0);
        // clickText hits the first match, which is Course's button, so the editor must be started
        // with the id Course's save returned.
        clickText(list, "Modifier");
        assertEditorOpened(shadowOf(list).getNextStartedActivityForResult(), shadowOf(editor).getResultIntent().getIntExtra("ID_INFO_PERSO_TYPE", 0));

        clickText(list, "Utiliser");
        assertTrue(list.isFinishing());
        // The pick-mode OK button is found on main even though no result from this list is relayed
        // to it.
        assertNotNull(decor(main).findViewById(R.id.actionBarModeEvtPersoBtOk));
    }

    @Test
    public void editorCreatesAndEditsAModel() {
        InformationPersoTypeEditActivity editor = openEditor(new Intent());
        // Saving with an empty label must show the error, keep the editor open and write no row.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals("Le libellé est obligatoire", ((TextInputLayout) editor.findViewById(R.id.info_perso_type_libelle_layout)).getError());
        assertFalse(editor.isFinishing());
        assertEquals(List.of(), rows(TYPE_COLUMNS));

        ((TextView) editor.findViewById(R.id.info_perso_type_texte)).setText("Léa");
        ((TextView) editor.findViewById(R.id.info_perso_type_libelle)).setText("Anniversaire");
        // pickColor gives full alpha, so 200,0,0 is stored as #FFC80000 because 200 is C8 in hex.
        pickColor(editor, R.id.info_perso_type_background_color, 200, 0, 0);
        pickColor(editor, R.id.info_perso_type_barre_color, 0, 0, 200);
        // Picking a background colour is expected to tick its checkbox on its own.
        assertTrue(((CheckBox) editor.findViewById(R.id.info_perso_type_background_checkbox)).isChecked());
        editor.findViewById(R.id.info_perso_type_picto_icon).performClick();
        ShadowActivity.IntentForResult chooserIntent = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(45855, chooserIntent.requestCode);
        FontChooserActivity chooser = Robolectric.buildActivity(FontChooserActivity.class, chooserIntent.intent).setup().get();
        clickGlyph(chooser, "\uf1fd");
        assertEquals(45855, shadowOf(chooser).getResultCode());
        // The chooser answers with 45855 both as request and result code, and the editor accepts
        // that pair.
        shadowOf(editor).receiveResult(chooserIntent.intent, 45855, shadowOf(chooser).getResultIntent());
        assertEquals("Pictogramme", ((TextView) editor.findViewById(R.id.info_perso_type_picto_text)).getText().toString());
        // Each of the five checkboxes goes from unticked to ticked, which is why all five flags
        // read 1 in the saved row.
        for (int box : new int[]{R.id.info_perso_type_align_right_checkbox, R.id.info_perso_type_notif_en_avance_checkbox,
                R.id.info_perso_type_notif_jour_meme_checkbox, R.id.info_perso_type_age_checkbox, R.id.info_perso_type_remaining_time_checkbox}) {
            editor.findViewById(box).performClick();
        }
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // mmjj and aaaa stay null because a model created without date extras has no date.
        assertEquals(List.of("Anniversaire|Léa|#FFC80000|#FF0000C8|\uf1fd|FA|1|1|1|1|1|1|null|null"), rows(TYPE_COLUMNS));
        assertEquals(123456, shadowOf(editor).getResultCode());
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("IS_CREATION", false));

        int id = shadowOf(editor).getResultIntent().getIntExtra("ID_INFO_PERSO_TYPE", 0);
        editor = openEditor(new Intent().putExtra("ID_INFO_PERSO_TYPE", id));
        assertEquals("Anniversaire", ((TextView) editor.findViewById(R.id.info_perso_type_libelle)).getText().toString());
        // Unticking age and the bar checkbox must zero show_age and clear barre_verticale_color to
        // null while the other fields are kept.
        editor.findViewById(R.id.info_perso_type_age_checkbox).performClick();
        editor.findViewById(R.id.info_perso_type_barre_checkbox).performClick();
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(List.of("Anniversaire|Léa|#FFC80000|null|\uf1fd|FA|1|1|1|0|1|1|null|null"), rows(TYPE_COLUMNS));
        assertFalse(shadowOf(editor).getResultIntent().getBooleanExtra("IS_CREATION", true));
    }

    @Test
    @Config(qualifiers = "+xxhdpi")
    public void theChooserDrawsPictogramsAtTwelveScaledPixels() {
        FontChooserActivity chooser = Robolectric.buildActivity(FontChooserActivity.class).setup().get();
        GridView grid = findAll(decor(chooser), GridView.class).get(0);
        TextView cell = (TextView) grid.getAdapter().getView(0, null, grid);
        // The xxhdpi qualifier makes scaledDensity differ from 1, so the 12 sp size is really
        // scaled; a 1 px tolerance covers rounding.
        assertEquals(12 * chooser.getResources().getDisplayMetrics().scaledDensity, cell.getTextSize(), 1);
    }

    @Test
    public void editorSavesAOneOffEventOnItsDateOrEachYearAndDeletesAfterConfirmation() {
        int year = today.get(Calendar.YEAR) + 1;
        // FORCE_IS_UNIQUE with a date opens the editor for a one-off event: the label field is
        // hidden and the three spinners start on the given day, month and year.
        InformationPersoTypeEditActivity editor = openEditor(new Intent().putExtra("FORCE_IS_UNIQUE", true)
                .putExtra("annee", year).putExtra("mois", 3).putExtra("jour", 14));
        assertEquals(View.GONE, editor.findViewById(R.id.info_perso_type_libelle_layout).getVisibility());
        assertEquals("14", selected(editor, R.id.info_perso_type_unique_date_day));
        assertEquals("Mars", selected(editor, R.id.info_perso_type_unique_date_month));
        assertEquals("" + year, selected(editor, R.id.info_perso_type_unique_date_year));
        ((Spinner) editor.findViewById(R.id.info_perso_type_unique_date_day)).setSelection(15);
        ((TextView) editor.findViewById(R.id.info_perso_type_texte)).setText("Dentiste");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // A one-off event takes its label from its text, has no colours or flags, and is_modele is
        // 0. Its date goes to INFORMATION_PERSO rather than mmjj/aaaa.
        assertEquals(List.of("Dentiste|Dentiste|null|null|null|null|0|0|0|0|0|0|null|null"), rows(TYPE_COLUMNS));
        int id = shadowOf(editor).getResultIntent().getIntExtra("ID_INFO_PERSO_TYPE", 0);
        // The key is year * 10000 + month * 100 + day, so the 15th of March gives year * 10000 +
        // 315.
        assertEquals(List.of(id + "|" + (year * 10000 + 315)), rows("SELECT id_type, date_aaaammjj FROM INFORMATION_PERSO"));

        editor = openEditor(new Intent().putExtra("ID_INFO_PERSO_TYPE", id).putExtra("annee", year).putExtra("mois", 3).putExtra("jour", 15));
        // Ticking each-year must move the date into mmjj=315 and aaaa=year and delete the
        // INFORMATION_PERSO row.
        editor.findViewById(R.id.info_perso_type_each_year_checkbox).performClick();
        assertEquals("Chaque année le 15 mars", ((TextView) editor.findViewById(R.id.info_perso_type_each_year)).getText().toString());
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(List.of("315|" + year), rows("SELECT mmjj, aaaa FROM INFORMATION_PERSO_TYPE"));
        assertEquals(List.of(), rows("SELECT * FROM INFORMATION_PERSO"));

        int sport = save(model("Sport", null, null));
        // The days are given out of order, so the dialog must report the count (3) with the
        // smallest and largest keys, not the first and last given.
        addDays(sport, 20240105, 20240320, 20240211);
        editor = openEditor(new Intent().putExtra("ID_INFO_PERSO_TYPE", sport));
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("3 événements du " + date(2024, 1, 5) + " au " + date(2024, 3, 20) + ". Supprimer ce modèle et ses événements ?",
                shadowOf(confirm).getMessage().toString());
        // Confirming removes Sport and all its days, leaving only the earlier one-off type.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("" + id), rows("SELECT _id FROM INFORMATION_PERSO_TYPE"));
        assertEquals(List.of(), rows("SELECT * FROM INFORMATION_PERSO"));
    }

    @Test
    public void usingAModelTogglesDaysThenOkSavesAndCancelDiscards() {
        int sport = save(model("Sport", "Gym", "#FF00AA00"));
        // Sport already has the 12th saved, so tapping the 12th in pick mode removes it.
        addDays(sport, yyyymm * 100 + 12);
        clickText(openModelsList(launchMain()), "Utiliser");
        JusteUnCalendrierActivity main = launchMain();
        MonthView month = currentMonthView(main);
        // Taps on the 10th (add), the 11th twice (add then remove) and the 12th (remove) mean OK
        // must leave only the 10th.
        tapDay(month, 10);
        tapDay(month, 11);
        tapDay(month, 11);
        tapDay(month, 12);
        // While picking, the tapped day already shows the model's bar colour before anything is
        // saved.
        assertTrue(pixels(month, 10, 0xFF00AA00) > 5);
        decor(main).findViewById(R.id.actionBarModeEvtPersoBtOk).performClick();
        idle();
        assertEquals(List.of(sport + "|" + (yyyymm * 100 + 10)), rows("SELECT id_type, date_aaaammjj FROM INFORMATION_PERSO"));

        main = launchMain();
        // After OK the normal add menu is back, and the saved state is redrawn on a fresh launch.
        assertNotNull(decor(main).findViewById(R.id.menu_add));
        month = currentMonthView(main);
        assertTrue(pixels(month, 10, 0xFF00AA00) > 5);
        assertEquals(0, pixels(month, 12, 0xFF00AA00));

        clickText(openModelsList(main), "Utiliser");
        main = launchMain();
        tapDay(currentMonthView(main), 13);
        // Cancel must discard the tap on the 13th, so the one saved row stays.
        decor(main).findViewById(R.id.actionBarModeEvtPersoBtAnnuler).performClick();
        idle();
        assertEquals(1, rows("SELECT * FROM INFORMATION_PERSO").size());
    }

    @Test
    public void personalEventsShowInTheCellsAndTheDayDialogWhichOpensTheEditor() {
        // GregorianCalendar normalises month 12 to January of the next year, so next is always the
        // 1st of the following month.
        Calendar next = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, 1);
        // The yyyymm of next month is times 100, so adding 15 gives the yyyymmdd key of its 15th.
        int yyyymm00 = (next.get(Calendar.YEAR) * 100 + next.get(Calendar.MONTH) + 1) * 100;
        PersonalEvent birthday = labelled(model("Anniversaire", "Léa", "#FF00AA00"));
        birthday.setShowAge(true);
        // The origin is set 30 years before next month's year, so the day dialog is expected to
        // show an age of 30.
        birthday.setYearOrigin(next.get(Calendar.YEAR) - 30);
        PersonalEvent countdown = labelled(model("Vacances", "Léa", null));
        countdown.setShowRemainingTime(true);
        countdown.setPicto("\uf1fd");
        countdown.setPictoType("FA");
        countdown.setPictoBackgroundColor("#FF0000C8");
        int id = save(birthday);
        addDays(id, yyyymm00 + 15);
        addDays(save(countdown), yyyymm00 + 16);
        addDays(save(labelled(model("Simple", "Léa", null))), yyyymm00 + 17);
        CalendarUtils.getPreferences(app(), 0).edit().putFloat("pref_nb_mois_perso", 1).commit();

        JusteUnCalendrierActivity main = launchMain();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // The events are in next month, so the pager is moved one page on before drawing.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle();
        MonthView month = currentMonthView(main);
        assertTrue(pixels(month, 15, 0xFF00AA00) > 5);
        assertTrue(pixels(month, 16, 0xFF0000C8) > 5);
        // All three events have the same red background. Days 15 and 16 must show more red on
        // their middle line than the plain day 17, and their own bar or pictogram colour as well.
        int plain = pixels(month, 17, 0xFFC80000);
        assertTrue(plain > 5);
        assertTrue(pixels(month, 15, 0xFFC80000) > plain);
        assertTrue(pixels(month, 16, 0xFFC80000) > plain);

        tapDay(month, 15);
        // The row is found by its text. The loop below climbs to the ExpandableListView's direct
        // child so the touch reaches the list row itself.
        View row = findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class).stream()
                .filter(text -> "Léa - 30 ans".contentEquals(text.getText())).findFirst().get();
        while (!(row.getParent() instanceof ExpandableListView)) {
            row = (View) row.getParent();
        }
        // The row gets only an ACTION_UP at (1,1); the asserts show that this alone starts the
        // editor for the birthday's type.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowActivity.IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(InformationPersoTypeEditActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(123456, editor.requestCode);
        assertEquals(id, editor.intent.getIntExtra("ID_INFO_PERSO_TYPE", 0));
        // The annee, mois and jour extras are recombined as year * 10000 + month * 100 + day and
        // must equal the tapped day's key.
        assertEquals(yyyymm00 + 15, editor.intent.getIntExtra("annee", 0) * 10000 + editor.intent.getIntExtra("mois", 0) * 100 + editor.intent.getIntExtra("jour", 0));
    }

    @Test
    public void aYearlyEventOnTheFirstOfJanuaryStaysYearly() {
        int year = today.get(Calendar.YEAR);
        Intent firstOfJanuary = new Intent().putExtra("FORCE_IS_UNIQUE", true).putExtra("annee", year).putExtra("mois", 1).putExtra("jour", 1);
        InformationPersoTypeEditActivity editor = openEditor(firstOfJanuary);
        ((TextView) editor.findViewById(R.id.info_perso_type_texte)).setText("Nouvel an");
        editor.findViewById(R.id.info_perso_type_each_year_checkbox).performClick();
        // The 1st of January is stored as mmjj 101 because the key is an int with no leading zero.
        assertEquals("Chaque année le 1 janvier", ((TextView) editor.findViewById(R.id.info_perso_type_each_year)).getText().toString());
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(List.of("101|" + year), rows("SELECT mmjj, aaaa FROM INFORMATION_PERSO_TYPE"));
        assertEquals(List.of(), rows("SELECT * FROM INFORMATION_PERSO"));

        int id = shadowOf(editor).getResultIntent().getIntExtra("ID_INFO_PERSO_TYPE", 0);
        // Reopening with the same date extras plus the id must show each-year ticked, and saving
        // again must keep 101 and the year.
        editor = openEditor(firstOfJanuary.putExtra("ID_INFO_PERSO_TYPE", id));
        assertTrue(((CheckBox) editor.findViewById(R.id.info_perso_type_each_year_checkbox)).isChecked());
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(List.of("101|" + year), rows("SELECT mmjj, aaaa FROM INFORMATION_PERSO_TYPE"));
    }

    @Test
    public void aModelTakesItsStyleFromAnEventThatIsNotAModel() {
        PersonalEvent style = model("Style", null, "#FF00AA00");
        style.setModele(false);
        PersonalEvent yoga = model("Yoga", "Yoga", null);
        // Yoga has no bar colour of its own; it points to the style event's id, so the green seen
        // on the 10th can only come from that event.
        yoga.setStyleModeleId(save(style));
        addDays(save(yoga), yyyymm * 100 + 10);
        assertTrue(pixels(currentMonthView(launchMain()), 10, 0xFF00AA00) > 5);
    }

    /**
     * Every DAO and database call here uses the Robolectric application as its context.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Only name, text and bar colour are set; everything else keeps what PersonalEvent(null)
     * gives. The tests rely on that being an enabled model, and turn it off with setEnabled(false)
     * or setModele(false).
     */
    private static PersonalEvent model(String name, String text, String barColor) {
        PersonalEvent event = new PersonalEvent(null);
        event.setName(name);
        event.setText(text);
        event.setBarColor(barColor);
        return event;
    }

    /**
     * The red here is the colour counted in the cell test.
     */
    private static PersonalEvent labelled(PersonalEvent event) {
        event.setBackgroundColor("#FFC80000");
        return event;
    }

    /**
     * Returns the new type's id narrowed to int, the form the tests pass in extras and compare
     * with result intents.
     */
    private static int save(PersonalEvent event) {
        return (int) InformationPersoDao.saveInformationPersoType(app(), event);
    }

    /**
     * Keys are yyyymmdd ints, so a date given twice collapses into one map entry and is saved
     * once.
     */
    private static void addDays(int typeId, int... dates) {
        Map<Integer, InformationPerso> days = new HashMap<>();
        for (int date : dates) {
            days.put(date, new InformationPerso(typeId));
        }
        InformationPersoDao.saveInformationPersos(app(), days);
    }

    /**
     * Each call opens a new helper, and try-with-resources closes the cursor and database. Columns
     * are joined with "|", and a SQL NULL is appended as the text "null". No rows gives an empty
     * list.
     */
    private static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = new DatabaseHelper(app()).getReadableDatabase(); Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.append(i > 0 ? "|" : "").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private static String date(int year, int month, int day) {
        return DateUtils.formatDateTime(app(), new GregorianCalendar(year, month - 1, day).getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE);
    }

    private static InformationPersoTypeListeActivity openModelsList(JusteUnCalendrierActivity main) {
        // menu_add opens a popup; the models entry is clicked in the latest popup window, which
        // must still be the one just shown.
        decor(main).findViewById(R.id.menu_add).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.evtMenuChoixModeles).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(15515, started.requestCode);
        // The list is built from the recorded intent, and idle() runs pending work so its rows
        // exist before the caller reads them.
        InformationPersoTypeListeActivity list = Robolectric.buildActivity(InformationPersoTypeListeActivity.class, started.intent).setup().get();
        idle();
        return list;
    }

    private static InformationPersoTypeEditActivity openEditor(Intent intent) {
        return Robolectric.buildActivity(InformationPersoTypeEditActivity.class, intent).setup().get();
    }

    private static void assertEditorOpened(ShadowActivity.IntentForResult started, int id) {
        assertEquals(InformationPersoTypeEditActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(15515, started.requestCode);
        // getIntExtra falls back to 0, so id 0 passes both when the extra is 0 and when it is
        // absent.
        assertEquals(id, started.intent.getIntExtra("ID_INFO_PERSO_TYPE", 0));
    }

    /**
     * Only visible TextViews count, in findAll's order, which is what lets the list assertion
     * check order and hidden buttons together.
     */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : findAll(root, TextView.class)) {
            if (view.getVisibility() == View.VISIBLE) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Clicks the first TextView whose text matches, then idles; it fails with an AssertionError if
     * none matches.
     */
    private static void clickText(Activity activity, String text) {
        for (TextView view : findAll(decor(activity), TextView.class)) {
            if (text.contentEquals(view.getText())) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /**
     * The first four SeekBars in found order are taken as alpha, red, green and blue, and alpha is
     * always 255.
     */
    private static void pickColor(Activity activity, int icon, int red, int green, int blue) {
        activity.findViewById(icon).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        List<SeekBar> bars = findAll(picker.getWindow().getDecorView(), SeekBar.class);
        int[] values = {255, red, green, blue};
        for (int i = 0; i < 4; i++) {
            bars.get(i).setProgress(values[i]);
        }
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void clickGlyph(FontChooserActivity chooser, String glyph) {
        for (GridView grid : findAll(decor(chooser), GridView.class)) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // Each cell is built by the adapter with a null convertView, so the click goes to
                // a fresh view, not one attached to the grid.
                TextView cell = (TextView) grid.getAdapter().getView(i, null, grid);
                if (glyph.contentEquals(cell.getText())) {
                    cell.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no glyph");
    }

    private static String selected(Activity activity, int spinner) {
        // Compares the selected item's toString, so month spinners are checked by their French
        // names.
        return ((Spinner) activity.findViewById(spinner)).getSelectedItem().toString();
    }

    private static MonthView currentMonthView(JusteUnCalendrierActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        MonthFragment fragment = ((MonthPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
        return findAll(fragment.getView(), MonthView.class).get(0);
    }

    private static int rowHeight(View view) {
        // The same truncated formula as the main-screen test, so taps and pixel rows match the
        // drawn row height.
        return (int) (view.getResources().getInteger(R.integer.heightCelluleDefault) * view.getResources().getDisplayMetrics().density);
    }

    private static void tapDay(MonthView month, int day) {
        // Aims at the middle of the day's row: with a row height of 100, the 10th is at y 950. The
        // x of 10 is in the first column.
        float y = (day - 0.5f) * rowHeight(month);
        month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        // DOWN then UP 50 ms later at the same point forms a tap; idle() then lets any dialog or
        // redraw it causes happen.
        month.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, y, 0));
        idle();
    }

    /** How many pixels of that colour the middle line of the day's row holds, as the month is drawn on screen. */
    private static int pixels(MonthView month, int day, int color) {
        Bitmap bitmap = Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing into an off-screen bitmap gives real pixels only because the class runs in
        // native graphics mode.
        month.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Matches the exact ARGB value, so anti-aliased or blended edge pixels are not
            // counted.
            count += bitmap.getPixel(x, (int) ((day - 0.5f) * rowHeight(month))) == color ? 1 : 0;
        }
        return count;
    }
}
