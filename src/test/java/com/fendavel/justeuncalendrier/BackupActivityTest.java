/*
 * Drives the backup screen end to end. It writes database files to the public Downloads directory,
 * lists candidate backups, restores one after confirmation, and checks what the main screen shows
 * afterwards. Personal events are saved straight through the DAO, dated TODAY, before the screen
 * opens. Each test also gets the AppTestSupport server and proxy.
 */
package com.fendavel.justeuncalendrier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.fendavel.common.database.InformationPersoDao;
import com.fendavel.justeuncalendrier.backup.BackupActivity;
import com.fendavel.justeuncalendrier.evenementperso.InformationPerso;
import com.fendavel.justeuncalendrier.evenementperso.InformationPersoRepository;
import com.fendavel.justeuncalendrier.evenementperso.PersonalEvent;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w411dp-h731dp")
public class BackupActivityTest extends AppTestSupport {
    /**
     * Today's key as yyyymmdd with a 1-based month, computed once when the class loads.
     */
    private static final int TODAY = todayKey();

    @Test
    public void exportsThenRestoresTheBackupAfterAnAutosave() throws Exception {
        saveEvent("Anniversaire Léa");
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        View allow = activity.findViewById(R.id.backup_bt_allow_write_external_storage);
        // Export stays hidden until writing to storage is allowed.
        assertEquals(View.GONE, activity.findViewById(R.id.backup_bt_export).getVisibility());
        allow.performClick();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // 101 is the request code the screen uses; it is checked so that the result delivered next
        // matches it.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The grant is delivered by calling the permission callback directly.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, allow.getVisibility());

        activity.findViewById(R.id.backup_bt_export).performClick();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File[] saved = downloads.listFiles();
        assertEquals(1, saved.length);
        // Exactly one file is exported. Its name carries an 8-digit and a 6-digit stamp and the
        // same 12 that the newer-database test expects in its error message.
        assertTrue(saved[0].getName(), saved[0].getName().matches("calendrier_\\d{8}_\\d{6}_12\\.backup"));
        assertEquals(activity.getString(R.string.backup_result_export_done) + " : \n" + saved[0].getAbsolutePath(), result(activity));

        // After the export the data changes: instances of type 1 are deleted and a second event
        // type is saved, so a restore must bring back the exported state.
        InformationPersoDao.deleteInformationPersosByType(activity, 1);
        saveEvent("Après la sauvegarde");
        activity.findViewById(R.id.backup_bt_import).performClick();
        // Only the exported file is offered.
        assertEquals(Collections.singletonList(saved[0].getName()), items());
        restoreChosen(0, saved[0].getName());
        // Before importing, the screen saves the current database under this suffix.
        File[] autosave = downloads.listFiles((dir, name) -> name.endsWith("_12_autosave_before_import.backup"));
        assertEquals(1, autosave.length);
        SQLiteDatabase before = SQLiteDatabase.openDatabase(autosave[0].getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The autosave holds both event types, which shows it was taken after the second save and
        // before the restore replaced the data.
        assertEquals(2, DatabaseUtils.queryNumEntries(before, "INFORMATION_PERSO_TYPE"));
        before.close();

        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(JusteUnCalendrierActivity.class.getName(), restart.getComponent().getClassName());
        // The restore restarts the main screen with CLEAR_TOP; the test launches it with that same
        // intent to reload the data.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Robolectric.buildActivity(JusteUnCalendrierActivity.class, restart).setup().visible();
        idle();
        CalendarState state = ((GlobalDataApplication) RuntimeEnvironment.getApplication()).getCalendarState(null);
        InformationPerso shown = InformationPersoRepository.getInformations(state, TODAY).iterator().next();
        // After the reload, today's single entry belongs to the exported event, not to the one
        // saved later.
        assertEquals("Anniversaire Léa", state.getPersonalEvents().get(shown.getPersoId()).getName());
        assertEquals(1, InformationPersoRepository.getInformations(state, TODAY).size());
    }

    @Test
    public void listsOnlyValidBackupsAndRefusesANewerDatabase() throws Exception {
        saveEvent("Actuel");
        // Granted up front, so the import button works at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        activity.findViewById(R.id.backup_bt_import).performClick();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // With no backup present, the message names the directory that was searched.
        assertEquals(activity.getString(R.string.backup_result_import_no_file, downloads.getAbsolutePath()), result(activity));

        File newer = new File(downloads, "b_newer.backup");
        Files.copy(activity.getDatabasePath("database.db").toPath(), newer.toPath());
        // A copy of the live database with a higher version and no instances, so restoring it
        // would clear today's entry.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(newer.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.setVersion(13);
        db.delete("INFORMATION_PERSO", null, null);
        db.close();
        // An empty database, a text file and a name ending in _autosave_before_import.backup are
        // all set out to be left off the list.
        SQLiteDatabase.openOrCreateDatabase(new File(downloads, "a_other.backup"), null).close();
        Files.write(new File(downloads, "c_notes.txt").toPath(), new byte[]{1});
        Files.copy(newer.toPath(), new File(downloads, "d_autosave_before_import.backup").toPath());

        activity.findViewById(R.id.backup_bt_import).performClick();
        // Of the four files only the versioned copy is listed, so empty databases, other
        // extensions and autosaves are excluded.
        assertEquals(Collections.singletonList("b_newer.backup"), items());
        restoreChosen(0, "b_newer.backup");
        // The restore is refused with both versions in the message, the file's 13 first, then 12.
        assertEquals(activity.getString(R.string.backup_result_import_error_version_db, 13, 12), result(activity));
        // No restart was started, so nothing was restored.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Today's instance survives, which it would not if the copy without instances had replaced
        // the database.
        assertEquals(1, InformationPersoDao.findInformationPersoByDateRange(activity, TODAY, TODAY).get(TODAY).size());
    }

    private static void saveEvent(String name) {
        // The type is saved before its index is read for the instance.
        PersonalEvent type = new PersonalEvent(null);
        type.setName(name);
        InformationPersoDao.saveInformationPersoType(RuntimeEnvironment.getApplication(), type);
        InformationPerso instance = new InformationPerso(type.getIndex());
        InformationPersoDao.saveInformationPersos(RuntimeEnvironment.getApplication(), Collections.singletonMap(TODAY, instance));
    }

    private static List<String> items() {
        idle();
        // Reads the choices of the most recent alert dialog, after the looper has let it show.
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = items[i].toString();
        }
        return Arrays.asList(names);
    }

    private static void restoreChosen(int position, String name) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation must name the picked file before its positive button is pressed.
        assertTrue(shadowOf(confirm).getMessage().toString().contains(name));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String result(BackupActivity activity) {
        idle();
        return ((TextView) activity.findViewById(R.id.backup_result)).getText().toString();
    }

    private static int todayKey() {
        Calendar today = new GregorianCalendar();
        // Calendar.MONTH is 0-based, hence the + 1: 5 March gives yyyy0305.
        return today.get(Calendar.YEAR) * 10000 + (today.get(Calendar.MONTH) + 1) * 100 + today.get(Calendar.DAY_OF_MONTH);
    }
}
