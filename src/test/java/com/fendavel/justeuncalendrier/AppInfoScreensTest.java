/*
 * Robolectric tests of the settings screen's links and of the last-error and licence screens. They
 * run in French on a fixed screen size, so strings and layout are predictable. The class does not
 * extend AppTestSupport, so no local server or proxy is set up. It still uses that class's static
 * helpers from the same package.
 */
package com.fendavel.justeuncalendrier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import com.fendavel.justeuncalendrier.error.ExceptionLog;
import com.fendavel.justeuncalendrier.error.LastExceptionActivity;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.settings.licences.LicencesActivity;
import com.fendavel.justeuncalendrier.settings.main.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The qualifiers select French resources and a 411 by 731 dp screen; the licence text checked
 * below is the French one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w411dp-h731dp")
public class AppInfoScreensTest {

    @Test
    public void settingsEntriesStartTheBackupErrorLogAndLicencesScreens() {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().visible().get();
        AppTestSupport.idle();
        // The first ListView of the settings window holds the preference rows.
        ListView list = AppTestSupport.findAll(AppTestSupport.decor(settings), ListView.class).get(0);
        List<String> titles = Arrays.asList(settings.getString(R.string.xml_backup), settings.getString(R.string.xml_last_exception), settings.getString(R.string.xml_licences));
        List<String> started = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only preference rows whose title matches one of the three strings are clicked. Each
            // click must start exactly one activity, which is read back straight away.
            if (item instanceof Preference && titles.contains(String.valueOf(((Preference) item).getTitle()))) {
                list.performItemClick(null, i, i);
                started.add(shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
            }
        }
        // The expected order is the order of the rows in the list; BackupActivity is named by its
        // class string.
        assertEquals(Arrays.asList("com.fendavel.justeuncalendrier.backup.BackupActivity", LastExceptionActivity.class.getName(), LicencesActivity.class.getName()), started);
    }

    @Test
    public void lastExceptionIsShownAndCopied() {
        Context context = RuntimeEnvironment.getApplication();
        TextView empty = Robolectric.buildActivity(LastExceptionActivity.class).setup().get().findViewById(R.id.last_exception_text_view_contenu);
        // With nothing logged, the screen shows the no-data message.
        assertEquals(context.getString(R.string.last_exception_no_data), empty.getText().toString());

        ExceptionLog.logException(context, new IllegalStateException("premier"));
        // Two errors are logged, and only the later one, with its extra "Restore" tag, must be
        // shown.
        ExceptionLog.logException(context, new IllegalArgumentException("dernier"), "Restore");
        LastExceptionActivity activity = Robolectric.buildActivity(LastExceptionActivity.class).setup().get();
        String shown = ((TextView) activity.findViewById(R.id.last_exception_text_view_contenu)).getText().toString();
        String[] lines = shown.split("\n");
        // The first line is a 14-digit stamp. Then come the tag, a fixed third line, and the
        // exception's toString.
        assertTrue(lines[0], lines[0].matches("\\d{14}"));
        assertEquals("Restore", lines[1]);
        assertEquals("1.0 (1)", lines[2]);
        assertEquals("java.lang.IllegalArgumentException: dernier", lines[3]);
        // Proves the earlier exception was replaced, not appended.
        assertFalse(shown.contains("premier"));

        activity.findViewById(R.id.last_exception_text_view_bt_copier).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts exactly the displayed text on the clipboard and confirms with a
        // toast.
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(context.getString(R.string.last_exception_copiee), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licencesScreenShowsTheBundledText() {
        LicencesActivity activity = Robolectric.buildActivity(LicencesActivity.class).setup().get();
        String shown = ((TextView) activity.findViewById(R.id.preferences_licences_text_view)).getText().toString();
        // Checks the start and one entry of the bundled French licence text.
        assertTrue(shown, shown.startsWith("Bibliothèques et ressources utilisées\n\nAndroid Support Library"));
        assertTrue(shown, shown.contains("Polices DejaVu"));
    }
}
