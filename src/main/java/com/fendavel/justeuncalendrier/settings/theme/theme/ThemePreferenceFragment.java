/*
 * Edits the settings of one calendar theme, kept in a SharedPreferences file of its own that is
 * chosen by the theme id in the fragment arguments. When that id is nonzero, populatePreferences
 * points the preference manager at the theme's file, inflates the preference XML into it, hands
 * the id to each theme detail preference and wires the reset, export and import buttons, each
 * behind a confirmation dialog. Reset wipes the file and rebuilds the screen the same way. When
 * isFootApp() is true, the pref_theme_detail_ferie entry is removed after each build through a
 * key-to-parent index of the preference tree. A change listener is registered on the theme's
 * preferences while the fragment is resumed.
 */
package com.fendavel.justeuncalendrier.settings.theme.theme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.settings.pref.PreferenceUtils;
import com.fendavel.justeuncalendrier.settings.pref.ThemeConstants;
import com.fendavel.justeuncalendrier.settings.pref.ThemeTransfer;
import com.fendavel.justeuncalendrier.settings.theme.detail.PreferenceThemeDetail;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ThemePreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Zero means no theme was passed; the screen is then left without preferences.
     */
    private int themeId = 0;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null) {
            themeId = bundle.getInt("themeId", 0);
        }
        // Only a nonzero id selects a theme file, so with 0 nothing is inflated and no button gets
        // a listener.
        if(themeId != 0) {
            populatePreferences();
        }
        Map<String, PreferenceGroup> screenIndex = indexPreferenceGroups();
        // The entry is removed only after populatePreferences has built the tree, because the
        // index sees only preferences that have already been added.
        if (com.fendavel.common.CalendarUtils.isFootApp()) {
            removePreferenceByKey(screenIndex, "pref_theme_detail_ferie");
        }
    }

    @SuppressWarnings("deprecation")
    private void populatePreferences() {
        // addPreferencesFromResource merges into the current screen, so the screen is dropped
        // first; otherwise a rebuild after reset would show every entry twice.
        setPreferenceScreen(null);
        try {
            PreferenceManager pm = getPreferenceManager();
            // The file name and mode must be set before inflating, because the inflated
            // preferences read and write the manager's SharedPreferences.
            // PreferenceUtils.getThemePrefsName gives each theme id its own file.
            pm.setSharedPreferencesName(PreferenceUtils.getThemePrefsName(themeId));
            pm.setSharedPreferencesMode(Context.MODE_PRIVATE);
            addPreferencesFromResource(R.xml.preferences_theme);
        } catch (Exception e) {
            // If inflation fails the method stops here, so no detail preference gets the id and no
            // button gets a listener.
            return;
        }
        // Each key in ThemeConstants.themeDetailKeys that exists on this screen gets the theme id
        // in its extras, and loadTheme is then called on it; keys missing from the screen are
        // skipped.
        for (int i = 0; i < ThemeConstants.themeDetailKeys.length; i++) {
            PreferenceThemeDetail themeDetailPref = (PreferenceThemeDetail) findPreference(ThemeConstants.themeDetailKeys[i]);
            if(themeDetailPref != null) {
                themeDetailPref.getExtras().putInt("themeId", themeId);
                themeDetailPref.loadTheme();
            }
        }
        setupResetButton();
        setupExportButton();
        setupImportButton();
    }

    /**
     * After the user confirms, the reset button clears every key of this theme's file and rebuilds
     * the screen from the emptied file.
     */
    private void setupResetButton() {
        findPreference("pref_reset_theme").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.pref_theme_confirm_delete)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getPreferenceManager().getSharedPreferences().edit().clear().apply();
                                // The rebuild recreates the whole tree, so the isFootApp() removal
                                // has to run again on a fresh index.
                                populatePreferences();
                                if (com.fendavel.common.CalendarUtils.isFootApp()) {
                                    removePreferenceByKey(indexPreferenceGroups(), "pref_theme_detail_ferie");
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.show();
                // Returning false lets the preference's default click handling go on after the
                // dialog is shown.
                return false;
            }
        });
    }

    /**
     * Export and import are wired only when their button exists in the inflated XML; each passes
     * the current theme id to ThemeTransfer once the user confirms.
     */
    private void setupExportButton() {
        Preference exportBtn = findPreference("pref_export_theme");
        if (exportBtn == null) return;
        exportBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.pref_theme_confirm_export)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // getActivity() is read when the user confirms, not when the
                                // listener is created.
                                ThemeTransfer.exportTheme(getActivity(), themeId);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.show();
                return false;
            }
        });
    }

    private void setupImportButton() {
        Preference importBtn = findPreference("pref_import_theme");
        if (importBtn == null) return;
        importBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.pref_theme_confirm_import)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Import targets the same theme id whose file this screen edits.
                                ThemeTransfer.importTheme(getActivity(), themeId);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.show();
                return false;
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume()
    {
        super.onResume();
        // The listener watches the file that CalendarUtils.getSecondaryPreferences returns for
        // this theme id, and stays registered only between onResume and onPause.
        CalendarUtils.getSecondaryPreferences(getActivity().getApplicationContext(), themeId).registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause()
    {
        super.onPause();
        try {
            // Any exception while unregistering is swallowed, so onPause still completes.
            CalendarUtils.getSecondaryPreferences(getActivity().getApplicationContext(), themeId).unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {}
    }

    /**
     * Changes are received, but no action is taken on them.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Looks up the key's parent group in the index and removes the preference from that group. Any
     * exception, as for a key missing from the index, is swallowed and nothing is removed.
     */
    private void removePreferenceByKey(Map<String, PreferenceGroup> screenIndex, String key) {
        try {
            PreferenceGroup group = screenIndex.get(key);
            @SuppressWarnings("deprecation")
            Preference preference = group.findPreference(key);
            if (group != null) {
                group.removePreference(preference);
            }
        } catch (Exception e) {
        }
    }

    // Maps every preference key to the group that contains it
    private Map<String, PreferenceGroup> indexPreferenceGroups()
    {
        Map<String, PreferenceGroup> groupIndex = new HashMap<String, PreferenceGroup>();

        // The walk is depth-first with an explicit stack. Each popped group has its direct
        // children recorded, and child groups are pushed to be scanned later, so nested screens
        // and categories are covered too.
        Stack<PreferenceGroup> indexStack = new Stack<PreferenceGroup>();

        @SuppressWarnings("deprecation")
        PreferenceScreen topScreen = getPreferenceScreen();
        indexStack.add(topScreen);

        while (!indexStack.isEmpty())
        {
            PreferenceGroup curGroup = indexStack.pop();
            final int pCount = curGroup.getPreferenceCount();

            for (int curIdx = 0; curIdx < pCount; curIdx++)
            {
                Preference curChild = curGroup.getPreference(curIdx);
                // A nested group is recorded under its own key, mapped to its parent. If two
                // preferences share a key, the one visited last wins.
                groupIndex.put(curChild.getKey(), curGroup);

                if (curChild instanceof PreferenceGroup)
                    indexStack.push((PreferenceGroup) curChild);
            }
        }

        return groupIndex;
    }
}
