/*
 * Merges downloaded calendars into one year of calendar data. loadDownloadedCalendars reads the
 * codes checked for an instance, fetches each one synchronously through a CalendarDataScheduler
 * and hands the JSON to parseCalendarData. That method appends each date to a SparseArray in
 * normal mode. When no map is given and the calendar type is 2, it instead creates a single
 * PersonalEvent with a negative id and stores an InformationPerso for each day in the
 * CalendarState. The state's labels map, keyed by year, remembers which codes were already merged,
 * so the same code is merged only once per year. Per-calendar colour overrides live in the
 * instance-0 preferences.
 */
package com.fendavel.justeuncalendrier.settings.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.error.ExceptionLog;
import com.fendavel.justeuncalendrier.evenementperso.InformationPerso;
import com.fendavel.justeuncalendrier.evenementperso.InformationPersoRepository;
import com.fendavel.justeuncalendrier.evenementperso.PersonalEvent;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.LabelledItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarDownloadLoader {

    public static void loadDownloadedCalendars(Context context, SparseArray<LabelledItem> dataMap, CalendarState appState, int year, int instanceId) {
        // The checked codes come from the instance's own preferences, while saved colours are read
        // from the instance-0 preferences.
        SharedPreferences prefs = CalendarUtils.getPreferences(context, instanceId);
        SharedPreferences globalPrefs = CalendarUtils.getPreferences(context, 0);
        // An empty default set means no calendars are merged when nothing was checked.
        Set<String> downloadedCalCodes = prefs.getStringSet("DOWNLOADED_CAL_CODES_CHECKED", new HashSet<String>());
        for (String downloadedCalCode : downloadedCalCodes) {
            if (!TextUtils.isEmpty(downloadedCalCode)) {
                // Each code has its own try, so one failing download or parse is logged and the
                // remaining calendars are still processed.
                try {
                    DownloadScheduler scheduler = new CalendarDataScheduler();
                    scheduler.setKey(downloadedCalCode);
                    String dataJson = scheduler.downloadSync(context);
                    parseCalendarData(context, globalPrefs, dataMap, appState, year, downloadedCalCode, dataJson);
                } catch (Exception e) {
                    ExceptionLog.logException(context, e);
                }
            }
        }
    }

    /**
     * Parses one calendar's JSON for the requested year and does nothing when the JSON is empty.
     * appState may be null in normal mode, in which case no merge record is kept. A null dataMap
     * selects personal-event mode.
     */
    public static void parseCalendarData(Context context, SharedPreferences globalPrefs, SparseArray<LabelledItem> dataMap, CalendarState appState, int year, String downloadedCalCode, String dataJson) {
        if (!TextUtils.isEmpty(dataJson)) {
            long startTime = new Date().getTime();
            try {
                // ajout à la liste des calendriers téléchargés qui ont été intégrés pour cette année
                if (appState != null) {
                    if (appState.getLabels() == null) {
                        appState.setLabels(new HashMap<Integer, List<String>>());
                    }
                    // The code is recorded before the JSON is parsed, so it counts as merged for
                    // this year even if parsing then fails.
                    List<String> downloadedCalCodesForYear = appState.getLabels().get(year);
                    if (downloadedCalCodesForYear == null) {
                        downloadedCalCodesForYear = new ArrayList<>();
                        appState.getLabels().put(year, downloadedCalCodesForYear);
                    } else if (downloadedCalCodesForYear.contains(downloadedCalCode)) {
                        // already done
                        return;
                    }
                    downloadedCalCodesForYear.add(downloadedCalCode);
                }

                // The expected shape is an object with a "cal" object holding optional "type" and
                // "bgcolor", plus a "dates" array of entries with "mmjj" and optional "mmjj_end",
                // "yyyy" and "yyyy_end".
                JSONObject completeJsonData = new JSONObject(dataJson);
                JSONObject calJson = completeJsonData.getJSONObject("cal");
                int calendarType = 0;
                if (calJson.has("type")) {
                    calendarType = calJson.getInt("type");
                }
                String calendarBgColor = null;
                if (calJson.has("bgcolor")) {
                    calendarBgColor = calJson.getString("bgcolor");
                }
                JSONArray dates = completeJsonData.getJSONArray("dates");
                // one personal event for the calendar, shared by all its dates
                int persoId = 0;
                // Each date has its own try, so a malformed entry is logged and skipped without
                // losing the others.
                for (int d=0; d<dates.length(); d++) {
                    try {
                        JSONObject jsonData = dates.getJSONObject(d);
                        int mmjj = jsonData.getInt("mmjj");
                        int mmjjEnd = 0;
                        int yyyy = 0;
                        int yyyyEnd = 0;
                        if (jsonData.has("mmjj_end")) {
                            mmjjEnd = jsonData.getInt("mmjj_end");
                        }
                        if (jsonData.has("yyyy")) {
                            yyyy = jsonData.getInt("yyyy");
                            if (jsonData.has("yyyy_end")) {
                                yyyyEnd = jsonData.getInt("yyyy_end");
                            }
                            // A dated entry is kept only when the requested year equals its start
                            // or end year. With year 2024, yyyy 2023 and yyyy_end 2024 the entry
                            // is kept. Without "yyyy_end" the end year stays 0, so only the start
                            // year matches.
                            if (year != yyyy && year != yyyyEnd) {
                                // année non concernée
                                continue;
                            }
                        } else {
                            // date sans année : placée dans l'année demandée
                            yyyy = year;
                        }
                        if (dataMap != null) {
                            // normal calendar mode
                            dataMap.append(yyyy * 10000 + mmjj - 100, new LabelledItem(jsonData, calendarType));
                        } else {
                            // personal event
                            if (calendarType == 2) {
                                // persoId 0 means the event is not created yet. It is created on
                                // the first kept date, so a calendar with no dates in this year
                                // adds no event.
                                if (persoId == 0) {
                                    // findMinKey never returns more than 0, so the first calendar
                                    // gets -1, and existing keys {3, -2} give -3. This keeps
                                    // downloaded calendars below every existing id.
                                    persoId = findMinKey(appState.getPersonalEvents()) -1; // ajouter le calendrier avec un numéro de perso négatif
                                    PersonalEvent personalEvent = new PersonalEvent(persoId);
                                    // A saved colour of 0 means none was saved, so the colour from
                                    // the JSON is used.
                                    int previousSavedBgColor = getSavedBgColor(globalPrefs, downloadedCalCode);
                                    if (previousSavedBgColor != 0)
                                        personalEvent.setBarColorFromInt(previousSavedBgColor);
                                    else
                                        personalEvent.setBarColor(calendarBgColor);
                                    personalEvent.setModele(false);
                                    personalEvent.setDownloadedCalendarCode(downloadedCalCode);
                                    appState.getPersonalEvents().put(persoId, personalEvent);
                                }
                                boolean isSingleDate = true;
                                // A range needs both end fields to be non-zero and the start to be
                                // before the end. Otherwise the entry falls through to the
                                // single-date case.
                                if (yyyyEnd != 0 && mmjjEnd != 0) {
                                    int debut = yyyy * 10000 + mmjj;
                                    int fin = yyyyEnd * 10000 + mmjjEnd;
                                    if (debut < fin) {
                                        // selection des dates à placer dans le calendrier
                                        isSingleDate = false;
                                        // GregorianCalendar months are zero-based, so mmjj 1231
                                        // becomes month 11, day 31.
                                        Calendar cal = new GregorianCalendar(yyyy, mmjj/100 - 1, mmjj%100);
                                        int nbJours = 0;
                                        // The walk goes one day at a time and stops after 365 days
                                        // at most. Only days falling in the requested year are
                                        // stored.
                                        while (debut < fin && nbJours < 365) {
                                            int calYear = cal.get(Calendar.YEAR);
                                            if (calYear == year) {
                                                // debut also serves as the loop cursor and is
                                                // updated only for days within the requested year.
                                                // It adds 100 back to the zero-based month, so 31
                                                // December 2024 gives 20241231.
                                                debut = calYear * 10000 + cal.get(Calendar.MONTH) * 100 + 100 + cal.get(Calendar.DAY_OF_MONTH);
                                                InformationPerso infoPerso = new InformationPerso(persoId);
                                                infoPerso.setPersoId(persoId);
                                                InformationPersoRepository.putInformation(appState, debut, infoPerso);
                                            }
                                            cal.add(Calendar.DAY_OF_MONTH, 1);
                                            nbJours++;
                                        }
                                    }
                                }
                                // A single date is stored only when its start year is the
                                // requested year. This also covers entries without "yyyy", which
                                // were given the requested year.
                                if (isSingleDate) {
                                    if (yyyy == year) {
                                        InformationPerso infoPerso = new InformationPerso(persoId);
                                        infoPerso.setPersoId(persoId);
                                        InformationPersoRepository.putInformation(appState, yyyy * 10000 + mmjj, infoPerso);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        ExceptionLog.logException(context, e, "Parse json list dates calendar "+downloadedCalCode);
                    }
                }


            } catch (JSONException e) {
                ExceptionLog.logException(context, e, "Parse json list dates calendar "+downloadedCalCode);
            }
            // The timing is logged even when parsing failed.
            Log.i("CALENDAR", "Parse json list dates calendar "+downloadedCalCode+" calendar, year "+year+" in "+(new Date().getTime() - startTime)+" ms");
        }
    }

    /**
     * Returns the smallest key, or 0 when the map is null, empty or has only positive keys.
     */
    private static int findMinKey(Map<Integer, PersonalEvent> map) {
        int min = 0;
        if (map != null) {
            for (Integer key : map.keySet()) {
                min = key < min ? key : min;
            }
        }
        return min;
    }

    /**
     * Returns 0 when no colour was saved for the code, which parseCalendarData treats as no
     * override.
     */
    public static int getSavedBgColor(SharedPreferences prefs, String downloadedCalCode) {
        return prefs.getInt("downloaded_calendar_bgcolor_" + downloadedCalCode, 0);
    }

    /**
     * Uses the same per-code key that getSavedBgColor reads, so a saved colour replaces the JSON
     * colour the next time the calendar is merged.
     */
    public static void saveBgColor(SharedPreferences prefs, String downloadedCalCode, int persoIdBgColor) {
        prefs.edit().putInt("downloaded_calendar_bgcolor_" + downloadedCalCode, persoIdBgColor).apply();
    }

}
