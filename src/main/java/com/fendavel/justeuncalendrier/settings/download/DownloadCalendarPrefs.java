/*
 * Drives the settings screen for downloadable calendars and keeps two string sets in
 * SharedPreferences: "DOWNLOADED_CAL_CODES" in the preferences for id 0, and
 * "DOWNLOADED_CAL_CODES_CHECKED" in each widget's preferences. bindPreferences hooks the search
 * button, which opens DownloadCalendarActivity, and the existing-calendars sub-screen, and both
 * lead to populateDownloadedCalendars. That method merges the stored codes with descriptors parsed
 * from the calendar list JSON to build one checkbox row per code. Toggling a row, removing it with
 * a long press or changing its colour writes back to those preferences. startDownload and
 * showCalendarList fetch the downloadable list and show it in the activity's adapter, and
 * markCalendarDownloaded and refreshDownloadedCalendars add codes or fetch their data again.
 */
package com.fendavel.justeuncalendrier.settings.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.fendavel.common.ErrorEnum;
import com.fendavel.foot.FootConfig;
import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.settings.main.MainPreferencesFragment;
import com.fendavel.justeuncalendrier.settings.main.PreferencesActivity;
import com.fendavel.justeuncalendrier.widget2.ColorLongPressPreference;
import com.fendavel.justeuncalendrier.widget2.LongPressCheckBoxPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadCalendarPrefs {

    public static void bindPreferences(MainPreferencesFragment fragment) {
        Preference downloadCalendarsBt = fragment.findPreference("pref_download_calendars_search");
        final PreferenceScreen preferenceScreenExistingCals =
                (PreferenceScreen) fragment.findPreference("pref_screen_download_calendars");
        if (downloadCalendarsBt != null) {
            // The download screen only opens when the host is a PreferencesActivity, since
            // startForResult and its result callback live there; the listener returns false in
            // every case.
            downloadCalendarsBt.setOnPreferenceClickListener(preference -> {
                if (fragment.getActivity() instanceof PreferencesActivity) {
                    final Intent intent = new Intent(fragment.getActivity(), DownloadCalendarActivity.class);
                    // The widget id travels as the standard app widget extra, so the download
                    // screen can tell which widget it works for.
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, fragment.widgetId);
                    // request code of the download screen
                    ((PreferencesActivity) fragment.getActivity()).startForResult(intent,
                            516165,
                            intent1 -> {
                                // Rebuilding the rows when the download screen returns makes newly
                                // downloaded calendars appear without reopening the sub-screen.
                                if (preferenceScreenExistingCals != null) {
                                    populateDownloadedCalendars(fragment.getActivity(), fragment.widgetId, preferenceScreenExistingCals);
                                }
                            });
                }
                return false;
            });
        }
        Activity activity = fragment.getActivity();
        activity.getApplicationContext().setTheme(android.R.style.Theme_Black_NoTitleBar);

        if (preferenceScreenExistingCals != null) {
            // The rows are rebuilt every time the sub-screen is clicked, so they reflect the
            // current preferences, and returning true marks the click as handled.
            preferenceScreenExistingCals.setOnPreferenceClickListener(preference -> {
                populateDownloadedCalendars(fragment.getActivity(), fragment.widgetId, preferenceScreenExistingCals);
                return true;
            });
        }
    }

    /**
     * Rebuilds one row per stored code, taking the code list from the shared id-0 preferences and
     * the checked state from this widget's preferences. It reads the calendar list through
     * downloadSync on the calling thread before parsing it.
     */
    private static void populateDownloadedCalendars(Activity activity, int widgetId, PreferenceScreen preferenceScreenExistingCals) {
        Context context = activity.getApplicationContext();
        SharedPreferences widgetPref = CalendarUtils.getPreferences(context, 0);
        SharedPreferences widgetDrawPref = CalendarUtils.getPreferences(context, widgetId);
        Set<String> downloadedCals = widgetPref.getStringSet("DOWNLOADED_CAL_CODES",
                new HashSet<>());
        Set<String> checkedCalCodes = getCheckedCodes(widgetDrawPref);
        String calendarListJson = new CalendarListScheduler().downloadSync(context);
        // An empty list JSON adds one warning category, and the check on its key keeps repeated
        // opens from adding it twice; rows are still built, using the bare codes.
        if (TextUtils.isEmpty(calendarListJson)) {
            if (preferenceScreenExistingCals.findPreference("pref_error_list_calendar_file_not_yet_dl") == null) {
                final PreferenceCategory msg = new PreferenceCategory(context);
                msg.setKey("pref_error_list_calendar_file_not_yet_dl");
                msg.setTitle(R.string.download_calendar_list_calendar_file_not_yet_dl);
                preferenceScreenExistingCals.addPreference(msg);
            }
        }
        final Map<String, CalendarDescriptor> map = parseCalendarList(context, calendarListJson);
        List<Preference> commonPrefs = new ArrayList<>();
        for (String downloadedCal : downloadedCals) {
            if (TextUtils.isEmpty(downloadedCal)) {
                continue;
            }
            final String downloadedCalCode = downloadedCal;
            // The row key comes from the code, so code "fr" gives "pref_key_downloaded_cal_fr".
            // Any existing row with that key is removed first so that a rebuild does not duplicate
            // rows.
            final String prefKey = "pref_key_downloaded_cal_" + downloadedCal;
            Preference preference = preferenceScreenExistingCals.findPreference(prefKey);
            if (preference != null) {
                preferenceScreenExistingCals.removePreference(preference);
            }
            final String title;
            String summary = "";
            final String libelle;
            int type = 0;
            String bgColor = null;
            // A known code takes its descriptor's libelle as the title and gets the summary
            // "detail\ncode", or just "code" when the detail is empty. An unknown code, or a
            // missing list, uses the code as the title and leaves the summary empty.
            if (!TextUtils.isEmpty(calendarListJson) && map != null) {
                CalendarDescriptor cal = map.get(downloadedCal);
                if (cal != null) {
                    title = cal.getLibelle();
                    libelle = cal.getLibelle();
                    if (!TextUtils.isEmpty(cal.getDetail())) {
                        summary += cal.getDetail();
                    }
                    if (!TextUtils.isEmpty(summary)) {
                        summary += "\n";
                    }
                    summary += downloadedCal;
                    type = cal.getType();
                    bgColor = cal.getBgColor();
                } else {
                    title = downloadedCal;
                    libelle = downloadedCal;
                }
            } else {
                title = downloadedCal;
                libelle = downloadedCal;
            }
            // The last download time is read from the id-0 preferences under a key built from the
            // code and FootConfig.downloadDoneKey. A value of 0 means there is none, and then no
            // date line is appended.
            final String downloadCalDate = "calendar_data__"
                    + downloadedCal + "_" + FootConfig.downloadDoneKey;
            long downloadDateInMillis = CalendarUtils.getPreferences(
                    context, 0).getLong(downloadCalDate, 0);
            if (downloadDateInMillis != 0) {
                Date date = com.fendavel.common.CalendarUtils.longToLocalDate(downloadDateInMillis);
                if (date != null) {
                    String dateStr = DateUtils.formatDateTime(context, date.getTime(),
                            DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE);
                    summary += "\n" + context.getString(R.string.item_dc_date_last_dl) + " : " + dateStr;
                }
            }
            final CheckBoxPreference cbPref;
            // type 2: calendar with a single, user-editable colour
            if (2 == type) {
                ColorLongPressPreference colorPref = new ColorLongPressPreference(activity);
                int colorValue = CalendarUtils.parseColorString(bgColor);
                int savedBg = CalendarDownloadLoader.getSavedBgColor(widgetPref, downloadedCal);
                if (savedBg != 0) {
                    colorValue = savedBg;
                }
                colorPref.setCurrentColor(colorValue);
                cbPref = colorPref;
            } else {
                cbPref = new LongPressCheckBoxPreference(context);
            }
            cbPref.setTitle(title);
            cbPref.setSummary(summary);
            // setPersistent(false) stops the framework from storing the checkbox under its own
            // key. The checked state lives only in the widget's checked-codes set.
            cbPref.setChecked(checkedCalCodes.contains(downloadedCal));
            cbPref.setKey(prefKey);
            cbPref.setPersistent(false);

            cbPref.setOnPreferenceChangeListener((changedPref, newValue) -> {
                // A new value that is not a Boolean counts as unchecked.
                Boolean checked = newValue instanceof Boolean ?
                        (Boolean) newValue : false;
                // The set is copied before it is changed, because Android forbids modifying the
                // instance returned by getStringSet.
                Set<String> checkedCals = new HashSet<>(getCheckedCodes(widgetDrawPref));
                if (Boolean.TRUE.equals(checked)) {
                    if (!checkedCals.contains(downloadedCalCode)) {
                        checkedCals.add(downloadedCalCode);
                    }
                } else {
                    checkedCals.remove(downloadedCalCode);
                }
                widgetDrawPref.edit().putStringSet("DOWNLOADED_CAL_CODES_CHECKED", checkedCals)
                        .apply();
                // The calendar data is reset only after the new checked set has been written.
                CalendarUtils.resetCalendarDataFromActivity(activity);
                return true;
            });
            // Both row types share the same long-press removal flow, and colour rows also save
            // each colour change into the id-0 preferences under their code.
            if (cbPref instanceof LongPressCheckBoxPreference) {
                ((LongPressCheckBoxPreference) cbPref).setLongPressListener(pressedPref -> {
                    confirmRemoveCalendar(activity, preferenceScreenExistingCals, cbPref, libelle, downloadedCalCode);
                    return true;
                });
            } else if (cbPref instanceof ColorLongPressPreference) {
                ((ColorLongPressPreference) cbPref).setLongPressListener(pressedPref -> {
                    confirmRemoveCalendar(activity, preferenceScreenExistingCals, cbPref, libelle, downloadedCalCode);
                    return true;
                });
                ((ColorLongPressPreference) cbPref).setColorChangeListener((changedPref, newValue) -> {
                    CalendarDownloadLoader.saveBgColor(widgetPref, downloadedCalCode, newValue);
                    return true;
                });
            }
            commonPrefs.add(cbPref);
        }
        // Rows are sorted by title, ignoring case, with null titles first; for example the titles
        // "b", "A" and null end up ordered as null, "A", "b".
        Collections.sort(commonPrefs, (o1, o2) -> {
            if (o1.getTitle() == null) {
                return o2.getTitle() == null ? 0 : -1;
            }
            return o2.getTitle() == null ? 1 :
                    o1.getTitle().toString().toLowerCase()
                            .compareTo(o2.getTitle().toString().toLowerCase());
        });
        for (Preference preference : commonPrefs) {
            preferenceScreenExistingCals.addPreference(preference);
        }
        // The category title depends on whether the stored set is empty. The set still counts as
        // not empty when it holds only empty codes that were skipped above.
        Preference existingCalsCategory = preferenceScreenExistingCals.findPreference("pref_download_calendars_category_existing_cal");
        if (downloadedCals.isEmpty()) {
            existingCalsCategory.setTitle(R.string.pref_download_calendars_category_existing_no_cal);
        } else {
            existingCalsCategory.setTitle(R.string.pref_download_calendars_category_existing_cal);
        }
    }

    /**
     * Returns the stored checked set, or a new empty set when none is saved; callers copy it
     * before changing it.
     */
    public static Set<String> getCheckedCodes(SharedPreferences preferences) {
        return preferences.getStringSet("DOWNLOADED_CAL_CODES_CHECKED",
                new HashSet<>());
    }

    /**
     * Only the positive button removes the calendar, and the cancel button just closes the dialog.
     */
    private static void confirmRemoveCalendar(Activity activity, PreferenceScreen preferenceScreen, Preference cbPref, String libelle, String downloadedCalCode) {
        Context context = activity.getApplicationContext();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.download_calendar_remove_cal_dialog_title)
                .setIcon(R.drawable.ic_file_download_black_24dp)
                .setMessage(context.getString(R.string.download_calendar_existing_item_remove_question, libelle))
                .setPositiveButton(R.string.download_calendar_existing_item_remove_bt_ok, (dialog, which) -> {
                    removeCalendar(activity, preferenceScreen, cbPref, downloadedCalCode);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                }).show();
    }

    /**
     * Removes the code from both sets in the id-0 preferences, saves each set with its own edit,
     * resets the calendar data and then drops the row. When cbPref is null, no row is removed.
     */
    private static void removeCalendar(Activity activity, PreferenceScreen preferenceScreen, Preference cbPref, String downloadedCalCode) {
        SharedPreferences pref = CalendarUtils.getPreferences(activity, 0);
        Set<String> cals = new HashSet<>(pref.getStringSet("DOWNLOADED_CAL_CODES",
                new HashSet<>()));
        Set<String> checkedCals = new HashSet<>(pref.getStringSet("DOWNLOADED_CAL_CODES_CHECKED",
                new HashSet<>()));
        cals.remove(downloadedCalCode);
        checkedCals.remove(downloadedCalCode);
        pref.edit().putStringSet("DOWNLOADED_CAL_CODES", cals)
                .apply();
        pref.edit().putStringSet("DOWNLOADED_CAL_CODES_CHECKED", checkedCals)
                .apply();
        CalendarUtils.resetCalendarDataFromActivity(activity);
        if (cbPref != null) {
            preferenceScreen.removePreference(cbPref);
        }
    }

    /**
     * Sets up a listener for the list download and calls downloadIfDue with isForcing. When that
     * call returns true without network, it shows the no-internet error. The list from
     * downloadSync is always shown straight away, and onSuccess shows the list again when a
     * download finishes.
     */
    public static void startDownload(DownloadCalendarAdapter adapter, DownloadCalendarActivity activity,
                               boolean isForcing) {
        CalendarListScheduler scheduler = new CalendarListScheduler();
        final boolean isNetworkAvailable = com.fendavel.common.CalendarUtils.isNetworkAvailable(activity);

        scheduler.setListener(new CalendarDownloadTask.DownloadListener() {
            @Override
            public void onFinished() {
                // The "started" message only appears for a forced download.
                if (isForcing) {
                    activity.showDownloadState(activity.getString(R.string.download_calendar_download_started));
                }
            }

            @Override
            public void onSuccess(String key, String result) {
                // On affiche la liste des calendriers téléchargeables
                showCalendarList(activity, result, adapter);
                if (isForcing) {
                    activity.showDownloadState(activity.getString(R.string.download_calendar_download_completed));
                }
            }

            @Override
            public void onError(String key, ErrorEnum error) {
                activity.showError(error);
            }

        });
        if (scheduler.downloadIfDue(activity, isForcing,
                isForcing,
                isNetworkAvailable)) {
            if (!isNetworkAvailable) {
                activity.showError(ErrorEnum.DOWNLOAD_FILE_NO_INTERNET);
            }
        }

        // On affiche la liste des calendriers téléchargeables
        showCalendarList(activity,
                scheduler.downloadSync(activity), adapter);


    }

    /**
     * An empty result leaves the adapter untouched. A non-empty result that parses to no calendars
     * is replaced by a single placeholder entry, keyed by the empty code, that carries the "no
     * calendar found" text.
     */
    private static void showCalendarList(DownloadCalendarActivity activity, String result,
                                         DownloadCalendarAdapter adapter) {
        if (!TextUtils.isEmpty(result)) {
            final Map<String, CalendarDescriptor> map = parseCalendarList(activity.getApplicationContext(), result);
            if (map.isEmpty()) {
                CalendarDescriptor descriptor = new CalendarDescriptor("",
                        activity.getString(R.string.download_calendar_list_no_cal_found),
                        "");
                map.put("", descriptor);
            }
            List<CalendarDescriptor> list = new ArrayList<>(map.values());
            Collections.sort(list, (calA, calB) -> {
                if (calA.getLibelle() == null) {
                    return calB.getLibelle() == null ? 0 : -1;
                }
                return calB.getLibelle() == null ? 1 :
                        calA.getLibelle().toLowerCase().compareTo(calB.getLibelle().toLowerCase());
            });
            // The adapter and the country list are updated through runOnUiThread, because views
            // may only be touched on the UI thread, whichever thread delivered the result.
            activity.runOnUiThread(() -> {
                adapter.setItems(new ArrayList<>(list));
                adapter.notifyDataSetChanged();
                activity.updateCountries(list);
            });
        }
    }

    /**
     * Reads the top-level "list" array and maps each entry to a descriptor keyed by its code. A
     * malformed entry is logged and skipped, and a malformed or empty root yields an empty map,
     * never null. When two entries share a code, the later one wins.
     */
    public static Map<String, CalendarDescriptor> parseCalendarList(Context context, String result) {
        long t0 = new Date().getTime();
        Map<String, CalendarDescriptor> map = new HashMap<>();
        try {
            JSONObject root = new JSONObject(result);
            JSONArray list = root.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                try {
                    JSONObject descriptor = list.getJSONObject(i);
                    final CalendarDescriptor calendarDescriptor = new CalendarDescriptor(context, descriptor);
                    map.put(calendarDescriptor.getCode(), calendarDescriptor);
                } catch (JSONException e) {
                    Log.d("CALENDAR", "Parse json list calendar", e);
                }
            }
        } catch (JSONException e) {
            Log.d("CALENDAR", "Parse json list calendar", e);
        }

        Log.i("CALENDAR", "Parse json list calendar in " + (new Date().getTime() - t0) + " ms");
        return map;
    }

    /**
     * Does nothing unless forcing. Otherwise each code in the id-0 set gets its own data scheduler
     * run.
     */
    public static void refreshDownloadedCalendars(Context context, boolean isForcing) {
        if (isForcing) {
            SharedPreferences pref = CalendarUtils.getPreferences(context, 0);
            Set<String> cals = pref.getStringSet("DOWNLOADED_CAL_CODES",
                    new HashSet<>());
            for (String cal : cals) {
                refreshCalendar(context, cal, isForcing);
            }
        }
    }

    private static void refreshCalendar(Context context, String cal, boolean isForcing) {
        DownloadScheduler scheduler = new CalendarDataScheduler();
        scheduler.setKey(cal);
        // isForcing goes in the last argument position, where startDownload passes network
        // availability, and both earlier flags are false.
        scheduler.downloadIfDue(context, false, false, isForcing);
    }


    /**
     * Adds the code to the shared downloaded set and to the widget's checked set, writing each set
     * only when the code was missing. Returns true for any non-empty code, even if both sets
     * already held it, and false for a null or empty code.
     */
    public static boolean markCalendarDownloaded(Activity activity, String code, int widgetId) {
        boolean changed = false;
        if (!TextUtils.isEmpty(code)) {
            SharedPreferences pref = CalendarUtils.getPreferences(activity, 0);
            Set<String> cals = new HashSet<>(pref.getStringSet("DOWNLOADED_CAL_CODES",
                    new HashSet<>()));
            if (!cals.contains(code)) {
                cals.add(code);
                pref.edit().putStringSet("DOWNLOADED_CAL_CODES", cals).apply();
            }

            pref = CalendarUtils.getPreferences(activity, widgetId);
            Set<String> checkedCals = new HashSet<>(pref.getStringSet("DOWNLOADED_CAL_CODES_CHECKED",
                    new HashSet<>()));
            if (!checkedCals.contains(code)) {
                checkedCals.add(code);
                pref.edit().putStringSet("DOWNLOADED_CAL_CODES_CHECKED", checkedCals).apply();
            }

            changed = true;
        }
        return changed;
    }
}
