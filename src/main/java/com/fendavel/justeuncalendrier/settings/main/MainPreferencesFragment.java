/*
 * Builds the settings screen for either the whole app or one widget; the widget id picks the
 * shared-preferences file behind it. onCreate inflates the XML and maps each preference to its
 * parent group. It then removes entries that don't apply to the foot variant, to a widget, to the
 * calendar permission state or to migrated holiday data, and fills the calendar list from the
 * calendar provider. onResume registers the fragment as a change listener and refreshes summaries,
 * notification titles and the theme list; onPause unregisters and pushes the new settings to the
 * in-app calendar or to the widget.
 */
package com.fendavel.justeuncalendrier.settings.main;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.CalendarContract;
import android.text.InputFilter;
import android.util.Log;
import android.widget.EditText;

import com.fendavel.common.AnalyticsTracker;
import com.fendavel.common.CalendarUtils;
import com.fendavel.foot.prefs.FootballUpdater;
import com.fendavel.justeuncalendrier.common.filter.InputRangeFilter;
import com.fendavel.justeuncalendrier.common.PermissionUtils;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.settings.pref.PreferenceUtils;
import com.fendavel.justeuncalendrier.settings.download.DownloadCalendarPrefs;
import com.fendavel.justeuncalendrier.settings.theme.liste.PreferenceChoixTheme;
import com.fendavel.justeuncalendrier.widget.Widget;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class MainPreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Stays invalid when the fragment edits app-level settings. Otherwise it names the widget
     * whose own preferences file is edited, and it decides which entries are hidden and what
     * onPause refreshes.
     */
    public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID; //0 = AppWidgetManager.INVALID_APPWIDGET_ID

    /**
     * Maps each preference key to its direct parent group, so PreferenceUtils.removePreference and
     * FootballUpdater can detach a preference from the right group. Built once from the full tree
     * before any removal.
     */
    private Map<String, PreferenceGroup> preferenceGroups;

    /**
     * Order matters: the widget id must be known before the preferences file is named, and the
     * file must be named before the XML is inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isFootApp = CalendarUtils.isFootApp();

        final Bundle bundle = getArguments();
        if (null != bundle) {
            widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Name and mode are set before addPreferencesFromResource so the inflated preferences read
        // from and write to this widget's (or the app's) file. If any of this throws, onCreate
        // returns early with an empty screen and no group map.
        try {
            PreferenceManager prefMgr = getPreferenceManager();
            prefMgr.setSharedPreferencesName(PreferenceUtils.getPrefsName(widgetId));
            prefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);

            addPreferencesFromResource(R.xml.preferences);
        } catch (Exception e) {
            return;
        }

        // Collected before any removal, while every preference is still in the tree, so each later
        // removal can find its parent.
        if (null == preferenceGroups) {
            preferenceGroups = collectPreferenceGroups();
        }

        //sub-component preferences
        if (AppWidgetManager.INVALID_APPWIDGET_ID != widgetId) {
            PreferenceUtils.removePreference(preferenceGroups, "pref_screen_notification");
            PreferenceUtils.removePreference(preferenceGroups, "pref_is_mode_calendrier_vertical");
        }

        // The foot variant drops calendar, display and holiday entries, then binds its own
        // football preferences.
        if (isFootApp) {
            PreferenceUtils.removePreference(preferenceGroups, "pref_largeur_bande_verticale");
            PreferenceUtils.removePreference(preferenceGroups, "pref_screen_par_pays");
            PreferenceUtils.removePreference(preferenceGroups, "pref_screen_infos_aff");
            PreferenceUtils.removePreference(preferenceGroups, "pref_calendar_list");
            PreferenceUtils.removePreference(preferenceGroups, "pref_display_mode_agenda");
            PreferenceUtils.removePreference(preferenceGroups, "PREF_DISPLAY_FR_CHANGEMENT_HEURE");
            PreferenceUtils.removePreference(preferenceGroups, "pref_display_evt_bg_full_cellule");
            PreferenceUtils.removePreference(preferenceGroups, "pref_calendar_no_permission");
            PreferenceUtils.removePreference(preferenceGroups, "pref_calendar_no_found");
            PreferenceUtils.removePreference(preferenceGroups, "pref_group_calendar");
            PreferenceUtils.removePreference(preferenceGroups, "pref_is_mode_calendrier_vertical");

            updateFootPreferences();
        } else {
            // The non-foot variant drops the football group and the two update-info entries.
            PreferenceUtils.removePreference(preferenceGroups, "pref_group_foot");

            PreferenceUtils.removePreference(preferenceGroups, "info_app_last_start_update");
            PreferenceUtils.removePreference(preferenceGroups, "info_app_last_done_update");


            boolean hasCalendars = false;
            Cursor curCalendars = null;
            // Exactly one of the two calendar hints is removed here. Without permission, the "no
            // permission" hint stays; with permission, the "no calendar found" hint stays until
            // calendars are found below.
            if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CALENDAR)) {
                PreferenceUtils.removePreference(preferenceGroups, "pref_calendar_no_permission");
                Uri uri = CalendarContract.Calendars.CONTENT_URI;
                // Column order matters: index 0 (_ID) becomes the stored value and index 2
                // (CALENDAR_DISPLAY_NAME) the shown label in the loop below.
                String[] projection = new String[]{
                        CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.ACCOUNT_NAME,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                        CalendarContract.Calendars.NAME,
                        CalendarContract.Calendars.CALENDAR_COLOR,
                };
                // Submit the query
                curCalendars = getActivity().getContentResolver().query(uri, projection, null, null, null);
                // A null cursor or zero rows both count as having no calendars.
                hasCalendars = (null != curCalendars) && (0 != curCalendars.getCount());
            } else {
                PreferenceUtils.removePreference(preferenceGroups, "pref_calendar_no_found");
            }
            // Each calendar row becomes one choice: a row with _ID 3 and display name "Work" adds
            // the label "Work" with the stored value "3". With no calendars, the list is removed
            // and only the hint left over from the permission branch remains.
            if (hasCalendars && (null != curCalendars)) {
                List<CharSequence> entries = new ArrayList<>();
                List<CharSequence> values = new ArrayList<>();

                MultiSelectListPreference multiSelectListPref = (MultiSelectListPreference) findPreference("pref_calendar_list");
                while (curCalendars.moveToNext()) {
                    entries.add(curCalendars.getString(2));
                    values.add(curCalendars.getString(0));
                }
                multiSelectListPref.setEntries(entries.toArray(new CharSequence[entries.size()]));
                multiSelectListPref.setEntryValues(values.toArray(new CharSequence[values.size()]));

                PreferenceUtils.removePreference(preferenceGroups, "pref_calendar_no_found");
            } else {
                PreferenceUtils.removePreference(preferenceGroups, "pref_calendar_list");
            }
            // Closed after both branches, whether or not rows were read.
            if (null != curCalendars) {
                curCalendars.close();
            }

            // The migration flag is read from the preferences with id 0, not from this widget's
            // file. Once set, every holiday-zone switch and both holiday groups are hidden.
            boolean isVacancesMigrated = com.fendavel.justeuncalendrier.common.CalendarUtils.getPreferences(getActivity().getApplicationContext(), 0).getBoolean("migration_vacances_to_calendrier", false);
            if (isVacancesMigrated) {
                PreferenceUtils.removePreference(preferenceGroups, "PREF_DISPLAY_VACANCES_ZONE_A");
                PreferenceUtils.removePreference(preferenceGroups, "PREF_DISPLAY_VACANCES_ZONE_B");
                PreferenceUtils.removePreference(preferenceGroups, "PREF_DISPLAY_VACANCES_ZONE_C");
                PreferenceUtils.removePreference(preferenceGroups, "PREF_DISPLAY_VACANCES_ZONE_CORSE");
                PreferenceUtils.removePreference(preferenceGroups, "PREF_DISPLAY_VACANCES_ZONE_GUADELOUPE");
                PreferenceUtils.removePreference(preferenceGroups, "PREF_DISPLAY_VACANCES_ZONE_GUYANE");
                PreferenceUtils.removePreference(preferenceGroups, "PREF_DISPLAY_VACANCES_ZONE_MARTINIQUE");
                PreferenceUtils.removePreference(preferenceGroups, "PREF_DISPLAY_VACANCES_ZONE_MAYOTTE");
                PreferenceUtils.removePreference(preferenceGroups, "PREF_DISPLAY_VACANCES_ZONE_NC");
                PreferenceUtils.removePreference(preferenceGroups, "PREF_DISPLAY_VACANCES_ZONE_PF");
                PreferenceUtils.removePreference(preferenceGroups, "PREF_DISPLAY_VACANCES_ZONE_REUNION");
                PreferenceUtils.removePreference(preferenceGroups, "PREF_DISPLAY_VACANCES_ZONE_SPEM");
                PreferenceUtils.removePreference(preferenceGroups, "PREF_DISPLAY_VACANCES_ZONE_WF");

                PreferenceUtils.removePreference(preferenceGroups, "pref_group_vacances");
                PreferenceUtils.removePreference(preferenceGroups, "PREF_GROUP_DOM");
            }
        }

        DownloadCalendarPrefs.bindPreferences(this);

        // The widget id travels in the theme preference's extras bundle; onResume writes it again
        // before rebuilding the list.
        PreferenceChoixTheme preferenceChoixTheme = (PreferenceChoixTheme) findPreference("pref_choix_theme");
        if (null != preferenceChoixTheme) {
            preferenceChoixTheme.getExtras().putInt("widgetId", widgetId);
        }

        // Opens the store page from the app_market_uri string. If no activity can handle the URI,
        // the exception is swallowed and the tracking event after startActivity is skipped.
        // Returning false leaves the default click handling in place.
        Preference linkPreference = findPreference("pref_open_playstore");
        linkPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    final String marketUri = getResources().getString(R.string.app_market_uri);

                    Uri uri = Uri.parse(marketUri);
                    final Intent intentWeb = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intentWeb);

                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    tracker.trackEvent("click", "playstore");
                } catch (ActivityNotFoundException anfe) {
                }
                return false;
            }
        });


        // The hint survives only when calendar permission is missing (and not in the foot
        // variant). Request code 100 is the one PreferencesActivity.onRequestPermissionsResult
        // checks before relaunching the screen.
        Preference permissionNo = findPreference("pref_calendar_no_permission");
        if (null != permissionNo) {
            permissionNo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    PermissionUtils.requestPermission(getActivity(), Manifest.permission.READ_CALENDAR, 100);


                    return false;
                }
            });
        }

        updateVersionSummary(getActivity().getApplicationContext(), this);
    }

    /**
     * Sets the summary to "versionName (versionCode)", for example "2.1 (45)". Any failure while
     * reading the package info leaves the summary as it was.
     */
    private static void updateVersionSummary(final Context context, final MainPreferencesFragment prefCalendarFragment) {
        Preference pref = prefCalendarFragment.findPreference("info_app_version");
        if (null != pref) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String version = pInfo.versionName;
                int versionCode = pInfo.versionCode;
                pref.setSummary(version + " (" + versionCode + ")");
            } catch (Exception e) {
            }
        }

    }

    /**
     * Fires only between onResume and onPause, where the listener is registered. The isAdded check
     * skips calls made while the fragment is not attached, since getResources would need an
     * activity. After refreshing the changed key's summary, it rebinds foot preferences and
     * notification titles in the same cases as onResume, then tracks the key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (isAdded()) {
            updatePreferenceSummary(getResources(), prefs, key);


            boolean isFootApp = CalendarUtils.isFootApp();
            if (isFootApp) {
                updateFootPreferences();
            }

            if (isFootApp || (AppWidgetManager.INVALID_APPWIDGET_ID == widgetId)) {
                updateNotificationSummaries();
            }

            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            tracker.trackEvent("preference", key);
        }

    }

    private void updateFootPreferences() {
        FootballUpdater.bindPreferences(getActivity(), widgetId, this, preferenceGroups);
    }

    /**
     * Keys with no preference on screen (removed above or absent from the XML) are ignored.
     * Boolean switches default to true here, except the vertical mode, which defaults to false.
     * Each switch shows its _true or _false text; for example, a stored false for
     * PREF_DISPLAY_FETES selects pref_general_detail_afficher_fetes_false.
     */
    private void updatePreferenceSummary(final Resources resources, final SharedPreferences prefs, final String key) {
        Preference pref = findPreference(key);
        if (null == pref) {
            return;
        }

        if (key.equals("PREF_DISPLAY_VACANCES_ZONE_A")) {
            boolean enabled = prefs.getBoolean(key, true);
            String summary;
            if (enabled) {
                summary = resources.getString(R.string.pref_vacances_detail_zone_a_true);
            } else {
                summary = resources.getString(R.string.pref_vacances_detail_zone_a_false);
            }
            pref.setSummary(summary);
        } else if (key.equals("PREF_DISPLAY_VACANCES_ZONE_B")) {
            boolean enabled = prefs.getBoolean(key, true);
            String summary;
            if (enabled) {
                summary = resources.getString(R.string.pref_vacances_detail_zone_b_true);
            } else {
                summary = resources.getString(R.string.pref_vacances_detail_zone_b_false);
            }
            pref.setSummary(summary);
        } else if (key.equals("PREF_DISPLAY_VACANCES_ZONE_C")) {
            boolean enabled = prefs.getBoolean(key, true);
            String summary;
            if (enabled) {
                summary = resources.getString(R.string.pref_vacances_detail_zone_c_true);
            } else {
                summary = resources.getString(R.string.pref_vacances_detail_zone_c_false);
            }
            pref.setSummary(summary);
        } else if (key.equals("PREF_DISPLAY_FETES")) {
            boolean enabled = prefs.getBoolean(key, true);
            String summary;
            if (enabled) {
                summary = resources.getString(R.string.pref_general_detail_afficher_fetes_true);
            } else {
                summary = resources.getString(R.string.pref_general_detail_afficher_fetes_false);
            }
            pref.setSummary(summary);
        } else if (key.equals("PREF_DISPLAY_JOURS_FERIES")) {
            boolean enabled = prefs.getBoolean(key, true);
            String summary;
            if (enabled) {
                summary = resources.getString(R.string.pref_general_detail_afficher_feries_true);
            } else {
                summary = resources.getString(R.string.pref_general_detail_afficher_feries_false);
            }
            pref.setSummary(summary);
        } else if (key.equals("PREF_DISPLAY_JOURS_SPECIAUX")) {
            boolean enabled = prefs.getBoolean(key, true);
            String summary;
            if (enabled) {
                summary = resources.getString(R.string.pref_general_detail_afficher_speciaux_true);
            } else {
                summary = resources.getString(R.string.pref_general_detail_afficher_speciaux_false);
            }
            pref.setSummary(summary);

        } else if (key.equals("PREF_DISPLAY_NUM_WEEK")) {
            boolean enabled = prefs.getBoolean(key, true);
            String summary;
            if (enabled) {
                summary = resources.getString(R.string.pref_general_detail_afficher_num_week_true);
            } else {
                summary = resources.getString(R.string.pref_general_detail_afficher_num_week_false);
            }
            pref.setSummary(summary);
        } else if (key.equals("PREF_DISPLAY_QUANTIEME")) {
            boolean enabled = prefs.getBoolean(key, true);
            String summary;
            if (enabled) {
                summary = resources.getString(R.string.pref_general_detail_afficher_quantieme_true);
            } else {
                summary = resources.getString(R.string.pref_general_detail_afficher_quantieme_false);
            }
            pref.setSummary(summary);
        } else if (key.equals("pref_display_mode_agenda")) {
            boolean enabled = prefs.getBoolean(key, true);
            String summary;
            if (enabled) {
                summary = resources.getString(R.string.pref_general_detail_afficher_mode_agenda_true);
            } else {
                summary = resources.getString(R.string.pref_general_detail_afficher_mode_agenda_false);
            }
            pref.setSummary(summary);
        } else if (key.equals("pref_display_evt_bg_full_cellule")) {
            boolean enabled = prefs.getBoolean(key, true);
            String summary;
            if (enabled) {
                summary = resources.getString(R.string.pref_general_detail_afficher_evt_bg_full_cellule_true);
            } else {
                summary = resources.getString(R.string.pref_general_detail_afficher_evt_bg_full_cellule_false);
            }
            pref.setSummary(summary);
        } else if (key.equals("PREF_DISPLAY_MOON")) {
            boolean enabled = prefs.getBoolean(key, true);
            String summary;
            if (enabled) {
                summary = resources.getString(R.string.pref_general_detail_afficher_moon_true);
            } else {
                summary = resources.getString(R.string.pref_general_detail_afficher_moon_false);
            }
            pref.setSummary(summary);
        } else if (key.equals("PREF_DISPLAY_FR_CHANGEMENT_HEURE")) {
            boolean enabled = prefs.getBoolean(key, true);
            String summary;
            if (enabled) {
                summary = resources.getString(R.string.pref_general_detail_changement_heure_true);
            } else {
                summary = resources.getString(R.string.pref_general_detail_changement_heure_false);
            }
            pref.setSummary(summary);
        } else if (key.equals("PREF_FOOT_AFF_LIGUE")) {
            boolean enabled = prefs.getBoolean(key, true);
            String summary;
            if (enabled) {
                summary = resources.getString(R.string.pref_foot_detail_afficher_ligue_true);
            } else {
                summary = resources.getString(R.string.pref_foot_detail_afficher_ligue_false);
            }
            pref.setSummary(summary);
        } else if (key.equals("PREF_DISPLAY_ZODIAC")) {
            // Stored as a list value, not a boolean: "true" and "true_texte" pick their own texts,
            // and anything else, including the default "false", shows the hidden text.
            String enabled = prefs.getString(key, "false");
            String summary;
            if ("true".equals(enabled)) {
                summary = resources.getString(R.string.pref_zodiac_detail_true);
            } else if ("true_texte".equals(enabled)) {
                summary = resources.getString(R.string.pref_zodiac_detail_true_texte);
            } else {
                summary = resources.getString(R.string.pref_zodiac_detail_masquer);
            }
            pref.setSummary(summary);
        } else if (key.equals("PREF_DISPLAY_NOTIF_ON")) {
            // Only "all", "evt_synchro" and "info_perso" count as notifications on. Any other
            // value disables the four alarm preferences through setAlarmPrefsEnabled.
            boolean isActive = false;
            String enabled = prefs.getString(key, "false");
            String summary;
            if ("all".equals(enabled)) {
                isActive = true;
                summary = resources.getString(R.string.pref_notif_on_detail_all);
            } else if ("evt_synchro".equals(enabled)) {
                isActive = true;
                summary = resources.getString(R.string.pref_notif_on_detail_evt_synchro);
            } else if ("info_perso".equals(enabled)) {
                isActive = true;
                summary = resources.getString(R.string.pref_notif_on_detail_info_perso);
            } else {
                summary = resources.getString(R.string.pref_notif_on_detail_false);
            }
            pref.setSummary(summary);
            setAlarmPrefsEnabled(isActive);
        } else if (key.equals("pref_is_mode_calendrier_vertical")) {
            // Besides the summary, the icon switches between the vertical and horizontal swap
            // arrows.
            boolean isVertical = prefs.getBoolean(key, false);
            String summary;
            if (isVertical) {
                summary = resources.getString(R.string.pref_is_mode_calendrier_vertical_true);
                pref.setIcon(R.drawable.ic_swap_vert_white_24dp);
            } else {
                summary = resources.getString(R.string.pref_is_mode_calendrier_vertical_false);
                pref.setIcon(R.drawable.ic_swap_horiz_white_24dp);
            }
            pref.setSummary(summary);
        }
    }

    /**
     * Enables or greys out the four alarm preferences together, only outside the foot variant. Any
     * that were removed (as on widget screens) are skipped, and failures are swallowed.
     */
    private void setAlarmPrefsEnabled(boolean isActive) {
        if (!CalendarUtils.isFootApp()) {
            try {
                Preference alarmJ1 = findPreference("ALARM_NOTIFICATION_DAYS_IS_ACTIF");
                if (null != alarmJ1) {
                    alarmJ1.setEnabled(isActive);
                }
                Preference alarmJ2 = findPreference("ALARM_NOTIFICATION_NUMBER_DAYS");
                if (null != alarmJ2) {
                    alarmJ2.setEnabled(isActive);
                }

                Preference alarmH1 = findPreference("ALARM_NOTIFICATION_HOURS_IS_ACTIF");
                if (null != alarmH1) {
                    alarmH1.setEnabled(isActive);
                }
                Preference alarmH2 = findPreference("ALARM_NOTIFICATION_NUMBER_HOURS");
                if (null != alarmH2) {
                    alarmH2.setEnabled(isActive);
                }
            } catch (Exception e) {
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is registered on the preferences for the same widget id, and onPause
        // unregisters it on the same object.
        SharedPreferences prefs = com.fendavel.justeuncalendrier.common.CalendarUtils.getPreferences(getActivity().getApplicationContext(), widgetId);
        prefs.registerOnSharedPreferenceChangeListener(this);

        final Resources resources = getResources();

        // getAll returns only keys that have a stored value, so preferences never written keep the
        // summary from the XML.
        Map<String, ?> allPrefs = prefs.getAll();
        if (null != allPrefs) {
            for (final Map.Entry<String, ?> keyAndValues : allPrefs.entrySet()) {
                final String key = keyAndValues.getKey();
                updatePreferenceSummary(resources, prefs, key);
            }
        }

        Log.d("onResumeonResume", "onResumeonResume");
        PreferenceChoixTheme preferenceChoixTheme = (PreferenceChoixTheme) findPreference("pref_choix_theme");
        if (null != preferenceChoixTheme) {
            preferenceChoixTheme.getExtras().putInt("widgetId", widgetId);
            preferenceChoixTheme.rebuildList();
        }

        // The foot variant rebinds its football entries; the other variant retitles the holiday
        // group with its last-update date.
        boolean isFootApp = CalendarUtils.isFootApp();
        if (isFootApp) {
            updateFootPreferences();
        } else {
            updateVacancesTitle();
        }

        if (isFootApp || (AppWidgetManager.INVALID_APPWIDGET_ID == widgetId)) {
            updateNotificationSummaries();
        }
    }

    /**
     * Rewrites the titles of the hour and day notification delays from the stored values. Both "is
     * active" flags and both counts default to true and "2" when unset. The casts assume both keys
     * are EditTextPreference in the XML.
     */
    private void updateNotificationSummaries() {
        SharedPreferences preferences = com.fendavel.justeuncalendrier.common.CalendarUtils.getPreferences(getActivity(), widgetId);
        boolean isHoursActif = preferences.getBoolean("ALARM_NOTIFICATION_HOURS_IS_ACTIF", true);
        boolean isDaysActif = preferences.getBoolean("ALARM_NOTIFICATION_DAYS_IS_ACTIF", true);

        String numberHoursValue;
        Preference notificationNumberHoursPref = findPreference("ALARM_NOTIFICATION_NUMBER_HOURS");
        if (null != notificationNumberHoursPref) {
            final EditText editText = ((EditTextPreference) notificationNumberHoursPref).getEditText();
            // Limits typing to the range built from "1" and "48" hours; the day field below uses
            // "1" to "14".
            editText.setFilters(new InputFilter[]{new InputRangeFilter("1", "48")});

            if (isHoursActif) {
                try {
                    // A count above 1 uses the formatted titleX text with the number, so a stored
                    // "6" gives titleX with 6; "1" or less uses title0. A non-numeric value throws
                    // before setSummary, so the title and summary stay as they were and the error
                    // is only logged.
                    numberHoursValue = preferences.getString("ALARM_NOTIFICATION_NUMBER_HOURS", 2 + "");
                    long number = Long.valueOf(numberHoursValue);
                    notificationNumberHoursPref.setSummary(R.string.pref_notification_number_hours_value_summary);
                    String titleValue;
                    if (number > 1) {
                        titleValue = getString(R.string.pref_notification_number_hours_value_titleX, number);
                    } else {
                        titleValue = getString(R.string.pref_notification_number_hours_value_title0);
                    }
                    notificationNumberHoursPref.setTitle(titleValue);
                } catch (Exception e) {
                    Log.d("NOTIF", "pref notif", e);
                }
            } else {
                // When the delay is inactive, the title shows the disabled text and the summary is
                // emptied.
                notificationNumberHoursPref.setTitle(R.string.pref_notification_number_hours_value_disabled);
                notificationNumberHoursPref.setSummary("");
            }
        }

        String numberDaysValue;
        Preference notificationNumberDaysPref = findPreference("ALARM_NOTIFICATION_NUMBER_DAYS");
        if (null != notificationNumberDaysPref) {
            final EditText editText2 = ((EditTextPreference) notificationNumberDaysPref).getEditText();

            editText2.setFilters(new InputFilter[]{new InputRangeFilter("1", "14")});

            if (isDaysActif) {
                try {
                    numberDaysValue = preferences.getString("ALARM_NOTIFICATION_NUMBER_DAYS", 2 + "");
                    long number = Long.valueOf(numberDaysValue);
                    notificationNumberDaysPref.setSummary(R.string.pref_notification_number_days_value_summary);
                    String titleValue;
                    if (number > 1) {
                        titleValue = getString(R.string.pref_notification_number_days_value_titleX, number);
                    } else {
                        titleValue = getString(R.string.pref_notification_number_days_value_title0);
                    }
                    notificationNumberDaysPref.setTitle(titleValue);
                } catch (Exception e) {
                    Log.d("NOTIF", "pref notif", e);
                }
            } else {
                notificationNumberDaysPref.setTitle(R.string.pref_notification_number_days_value_disabled);
                notificationNumberDaysPref.setSummary("");
            }
        }
    }

    private void updateVacancesTitle() {
        final Preference vacancesCategory = findPreference("pref_group_vacances");
        if (null != vacancesCategory) {
            final Resources resources = getResources();
            // Title is built as group name, " - ", the update label, a space, then the date string
            // resource.
            String title = resources.getString(R.string.pref_group_vacances) + " - " + resources.getString(R.string.pref_group_vacances_maj) + " " + resources.getString(R.string.franceDateDerniereMajVacances);
            vacancesCategory.setTitle(title);
        }
    }

    /**
     * Leaving the screen applies the edits. App-level settings refresh the calendar adapters held
     * by the application object; a widget's settings send it an APPWIDGET_UPDATE broadcast. Any
     * failure is swallowed.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            Activity activity = getActivity();
            Context context = activity.getApplicationContext();
            com.fendavel.justeuncalendrier.common.CalendarUtils.getPreferences(context, widgetId).unregisterOnSharedPreferenceChangeListener(this);

            if (AppWidgetManager.INVALID_APPWIDGET_ID == widgetId) {
                GlobalDataApplication globalData = (GlobalDataApplication) context.getApplicationContext();
                globalData.getCalendarState(null).getViewController().refreshAdapters();
            } else {
                Intent intentWidget = new Intent(context, Widget.class);
                intentWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intentWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // The data URI is built from the current date text and the widget id, so each
                // broadcast intent carries distinct data.
                intentWidget.setData(Uri.fromParts("" + new Date(), String.valueOf(widgetId), null));
                context.sendBroadcast(intentWidget);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Walks the preference tree depth first with an explicit stack, starting at the root screen.
     * Each child's key maps to its direct parent, and nested groups are pushed so their children
     * are mapped too. If category X contains Y, the map holds X→root and Y→X. When a key appears
     * twice, the last parent visited wins.
     */
    private Map<String, PreferenceGroup> collectPreferenceGroups() {
        Map<String, PreferenceGroup> groups = new HashMap<>();

        Stack<PreferenceGroup> groupsStack = new Stack<>();
        final PreferenceScreen rootScreen = getPreferenceScreen();

        groupsStack.add(rootScreen);
        while (!groupsStack.isEmpty()) {
            final PreferenceGroup current = groupsStack.pop();

            for (int i = 0, n = current.getPreferenceCount(); i < n; ++i) {
                final Preference currentChild = current.getPreference(i);
                groups.put(currentChild.getKey(), current);

                if (currentChild instanceof PreferenceGroup) {
                    groupsStack.push((PreferenceGroup) currentChild);
                }
            }
        }
        return groups;
    }

}
