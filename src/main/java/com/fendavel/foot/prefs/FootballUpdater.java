/*
 * Fills the football section of a calendar's settings screen from that calendar's shared
 * preferences. bindPreferences first shows the last download start and finish times. It then
 * prunes saved leagues to the selected countries and saved teams to the teams of the kept leagues,
 * writing a set back only when it shrank. It rereads the three sets and hands them to the country,
 * league and team binders, which build each multi-select list's entries and a summary of the
 * current choice. The team ids of each league come from the application's CalendarState football
 * data.
 */
package com.fendavel.foot.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.Toast;

import com.fendavel.common.CalendarUtils;
import com.fendavel.foot.FootConfig;
import com.fendavel.foot.format.FootLabels;
import com.fendavel.foot.objet.FootIdLabel;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.settings.main.MainPreferencesFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FootballUpdater {

    /**
     * Static, so every listener that bindPreferences installs shares one count, across calendars
     * and rebindings; it counts clicks toward the 15-click reset.
     */
    private static int clickCount = 0;

    /**
     * Each preference is looked up by key on the fragment and skipped when absent. Pruning runs
     * before the sets are reread, so the list binders see the pruned selection.
     */
    public static void bindPreferences(final Context context, int calendarId, MainPreferencesFragment fragment, Map<String, PreferenceGroup> groupes) {
        Preference preference;
        final SharedPreferences prefs = com.fendavel.justeuncalendrier.common.CalendarUtils.getPreferences(context, calendarId);
        try {
            Long storedTime = prefs.getLong(FootConfig.startDownloadKey, 0);
            // Zero means no download start was ever stored, and the summary and reset listener are
            // then left alone; a stored time that longToLocalDate cannot turn into a Date shows
            // the never string.
            if (storedTime != 0) {
                Date d = CalendarUtils.longToLocalDate(storedTime);
                String s;
                if (d != null)
                    s = DateUtils.formatDateTime(context, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
                else
                    s = context.getResources().getString(R.string.never);

                preference = fragment.findPreference("info_app_last_start_update");
                if (preference != null) {
                    preference.setSummary(s);
                    // Fifteen clicks reset the stored download start date
                    preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            clickCount++;
                            // The counter returns to 0 on the fifteenth click, so each further
                            // fifteen clicks reset the key again.
                            if (clickCount == 15) {
                                clickCount = 0;
                                prefs.edit().putLong(FootConfig.startDownloadKey, 0).apply();
                                Toast.makeText(context, "date last download reset", Toast.LENGTH_SHORT).show();
                            }
                            // Returning false leaves the click unhandled, so the preference's own
                            // click handling still runs.
                            return false;
                        }
                    });
                }
            }

            // The finish time follows the same display rule but has no reset gesture.
            storedTime = prefs.getLong(FootConfig.downloadDoneKey, 0);
            if (storedTime != 0) {
                Date d = CalendarUtils.longToLocalDate(storedTime);
                String s;
                if (d != null)
                    s = DateUtils.formatDateTime(context, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
                else
                    s = context.getResources().getString(R.string.never);

                preference = fragment.findPreference("info_app_last_done_update");
                if (preference != null)
                    preference.setSummary(s);
            }

            // A calendarId of 0 is passed as null to getCalendarState.
            CalendarState globalState = ((GlobalDataApplication)context.getApplicationContext()).getCalendarState((calendarId != 0) ? calendarId : null);

            Set<String> allPays = prefs.getStringSet("pref_foot_liste_pays", new HashSet<String>());
            Set<String> allLigue = prefs.getStringSet("pref_foot_liste_ligue", new HashSet<String>());
            Set<String> allTeams = prefs.getStringSet("pref_foot_liste_team", new HashSet<String>());

            Set<String> newLigues = new HashSet<>();
            Set<String> newTeams = new HashSet<>();

            if (allLigue != null) {
                // Keeps a league only while the country before its underscore is still selected:
                // with countries {a} and leagues {a_x, b_y}, only a_x survives.
                for (String pays : allPays) {
                    for (String ligue : allLigue) {
                        if (ligue.startsWith(pays + "_"))
                            newLigues.add(ligue);
                    }
                }
            }

            // Teams are checked against the pruned leagues, newLigues.
            // A non-numeric team value makes Integer.valueOf throw, which ends the pruning through
            // the catch below before anything is written.
            if (allLigue != null && allTeams != null) {
                for (String ligue : newLigues) {
                    Set<Integer> teamIds = globalState.footData.getIdsByKey().get(ligue);
                    if (teamIds != null) {
                        for (String team : allTeams) {
                            // A team listed under several kept leagues is added once, since
                            // newTeams is a set.
                            if (teamIds.contains(Integer.valueOf(team)))
                                newTeams.add(team);
                        }
                    }
                }
            }

            // newLigues only takes items from allLigue, so a smaller size means some leagues were
            // dropped; in the example above 1 differs from 2 and the pruned set is saved. The same
            // holds for teams below.
            if (newLigues.size() != allLigue.size()) {
                prefs.edit().putStringSet("pref_foot_liste_ligue", newLigues).apply();
            }

            if (newTeams.size() != allTeams.size()) {
                prefs.edit().putStringSet("pref_foot_liste_team", newTeams).apply();
            }
        }
        catch(Exception e) {
            // Any failure in the display or pruning steps is only logged; the binding below then
            // goes ahead with whatever the preferences hold.
            Log.e("FOOT", e.getMessage()+"-"+e.getStackTrace());
        }

        // apply updates the in-memory preferences at once, so these reads already return the
        // pruned sets.
        Set<String> pays = prefs.getStringSet("pref_foot_liste_pays", new HashSet<String>());
        Set<String> ligues = prefs.getStringSet("pref_foot_liste_ligue", new HashSet<String>());
        Set<String> teams = prefs.getStringSet("pref_foot_liste_team", new HashSet<String>());

        bindCountrySummary(context, calendarId, fragment, pays);
        bindLeagueSummary(context, calendarId, fragment, pays, ligues);
        bindTeamPreference(context, calendarId, fragment, ligues, teams);

        // The alarm checkboxes get football-specific titles and details.
        CheckBoxPreference pref_info_days = (CheckBoxPreference)fragment.findPreference("ALARM_NOTIFICATION_DAYS_IS_ACTIF");
        if (pref_info_days != null) {
            pref_info_days.setSummary(R.string.foot_pref_notification_number_days_detail);
            pref_info_days.setTitle(R.string.foot_pref_notification_number_days);
        }

        CheckBoxPreference pref_info_hours = (CheckBoxPreference)fragment.findPreference("ALARM_NOTIFICATION_HOURS_IS_ACTIF");
        if (pref_info_hours != null) {
            pref_info_hours.setSummary(R.string.foot_pref_notification_number_hours_detail);
            pref_info_hours.setTitle(R.string.foot_pref_notification_number_hours);
        }

    }

    /**
     * Offers every country key of FootConfig.leaguesByCountry. entries and entryValues both come
     * from iterating the same key set, which keeps each label paired with its key, and selected
     * names appear in that order.
     */
    public static void bindCountrySummary(Context context, int calendarId, MainPreferencesFragment fragment, Set<String> pays) {
        MultiSelectListPreference listPreferencePays = (MultiSelectListPreference) fragment.findPreference("pref_foot_liste_pays");
        if (listPreferencePays != null) {
            List<String> entries = new ArrayList<String>();
            List<String> entrieselected = new ArrayList<String>();
            Set<String> entryValues = FootConfig.leaguesByCountry.keySet();
            for (String ev : entryValues) {
                String lib = FootLabels.getCountryName(context, ev);
                entries.add(lib);
                if (pays.contains(ev))
                    entrieselected.add(lib);
            }
            listPreferencePays.setEntries(entries.toArray(new String[entries.size()]));
            listPreferencePays.setEntryValues(entryValues.toArray(new String[entryValues.size()]));

            // Cleared so the summary is rebuilt from the selection: none selected shows conf_pays_0, 1
            // to 3 show their names, and 4 or more show the count, e.g. conf_pays_X with 5.
            listPreferencePays.setSummary("");
            if (TextUtils.isEmpty(listPreferencePays.getSummary()))
                listPreferencePays.setSummary((entrieselected.isEmpty()) ? context.getResources().getString(R.string.conf_pays_0) :
                        (entrieselected.size() < 4) ?
                                TextUtils.join(", ", entrieselected) :
                                context.getResources().getString(R.string.conf_pays_X, entrieselected.size()));
        }
    }

    /**
     * Lists only the leagues of the given countries, each labelled with the full country name in
     * front.
     */
    public static void bindLeagueSummary(Context context, int calendarId, MainPreferencesFragment fragment, Set<String> pays, Set<String> ligues) {
        MultiSelectListPreference listPreferenceLigue = (MultiSelectListPreference) fragment.findPreference("pref_foot_liste_ligue");
        if (listPreferenceLigue == null) return;

        List<String> entryValues = new ArrayList<String>();
        List<String> entries = new ArrayList<String>();
        // With no country selected the list stays empty and the summary holds the no-country
        // message, so the summary block below is skipped.
        if (pays.isEmpty()) {
            listPreferenceLigue.setSummary(R.string.pref_foot_ligue_no_pays);
        }
        else {
            listPreferenceLigue.setSummary("");
            for (String codePays : pays) {
                List<String> liguesDuPays = FootConfig.leaguesByCountry.get(codePays);
                if (liguesDuPays != null) {
                    for (String lig : liguesDuPays) {
                        String keyLigue = FootLabels.joinKey(codePays, lig);
                        // entries holds the display labels and entryValues holds the stored
                        // keys.
                        entries.add(FootLabels.getLeagueLabel(context, keyLigue, true, false));
                        entryValues.add(keyLigue);
                    }
                }
            }
        }
        listPreferenceLigue.setEntries(entries.toArray(new String[entries.size()]));
        listPreferenceLigue.setEntryValues(entryValues.toArray(new String[entryValues.size()]));

        Resources resources = context.getResources();
        // Reached only when countries exist, since the summary was cleared above: none selected
        // shows conf_ligue_0 in red, one to three show full league labels, and four or more show
        // the count through conf_ligue_X.
        if (TextUtils.isEmpty(listPreferenceLigue.getSummary())) {
            Spannable s;
            if (ligues.isEmpty()) {
                s = new SpannableString(resources.getString(R.string.conf_ligue_0));
                s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
            }
            else if (ligues.size() < 4) {
                List<String> entrie = new ArrayList<String>();
                for (String ev : ligues) {
                    String lib = FootLabels.getLeagueLabel(context, ev, true, false);
                    entrie.add(lib);
                }
                s = new SpannableString(TextUtils.join(", ", entrie));
            }
            else {
                s = new SpannableString(resources.getString(R.string.conf_ligue_X, ligues.size()));
            }
            listPreferenceLigue.setSummary(s);
        }
    }

    /**
     * Builds the team choice from the teams of each selected league, with selected teams listed
     * first and each group sorted by label.
     */
    public static void bindTeamPreference(final Context context, int calendarId, MainPreferencesFragment fragment, Set<String> ligues, Set<String> teams) {
        CalendarState globalState = ((GlobalDataApplication)context.getApplicationContext()).getCalendarState((calendarId != 0) ? calendarId : null);

        Resources resources = context.getResources();

        MultiSelectListPreference listPreferenceTeam = (MultiSelectListPreference) fragment.findPreference("pref_foot_liste_team");
        if (listPreferenceTeam == null) return;

        List<FootIdLabel> teamsUnSelected = new ArrayList<FootIdLabel>();
        List<FootIdLabel> teamsSelected = new ArrayList<FootIdLabel>();
        Set<String> teamsSelectedLabel = new LinkedHashSet<String>();

        if (ligues.isEmpty())
            listPreferenceTeam.setSummary(R.string.pref_foot_team_no_ligue);
        else {
            listPreferenceTeam.setSummary("");
            for (String ligue : ligues) {
                // A league with no team ids in the football data adds nothing.
                Set<Integer> teamsLigue = globalState.footData.getIdsByKey().get(ligue);
                if (teamsLigue != null) {
                    for (Integer team : teamsLigue) {
                        String teamLabel = FootLabels.getTeamLabel(context, team);
                        // Each entry shows the short country and league names, then " : " and the
                        // team label; a team in two selected leagues yields two entries with the
                        // same value.
                        String labelObj = FootLabels.getLeagueLabel(context, ligue, true, true) + " : " + teamLabel;

                        FootIdLabel lib = new FootIdLabel(team, labelObj);
                        if (teams.contains(team.toString())) {
                            teamsSelected.add(lib);
                            // The LinkedHashSet keeps each selected team name once, in first-seen
                            // order, so a team selected under two leagues counts once in the
                            // summary.
                            teamsSelectedLabel.add(teamLabel);
                        }
                        else
                            teamsUnSelected.add(lib);
                    }
                }
            }
        }
        // Each group is sorted on its own before joining, so selected teams stay on top.
        FootLabels.sortTeams(teamsUnSelected);
        FootLabels.sortTeams(teamsSelected);

        List<FootIdLabel> teamsTotal = new ArrayList<FootIdLabel>();
        teamsTotal.addAll(teamsSelected);
        teamsTotal.addAll(teamsUnSelected);
        List<String> values = new ArrayList<String>();
        List<String> entries = new ArrayList<String>();
        for(FootIdLabel obj: teamsTotal) {
            values.add(String.valueOf(obj.id));
            entries.add(obj.label);
        }

        listPreferenceTeam.setEntries(entries.toArray(new String[entries.size()]));
        listPreferenceTeam.setEntryValues(values.toArray(new String[values.size()]));

        if (TextUtils.isEmpty(listPreferenceTeam.getSummary())) {
            Spannable s;
            // teamsSelected decides the empty case, while teamsSelectedLabel, which may be
            // smaller, gives the names and the count; with five selected names the count form
            // conf_team_X is used.
            if (teamsSelected.isEmpty()) {
                s = new SpannableString(resources.getString(R.string.conf_team_0));
                s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
            }
            else if (teamsSelectedLabel.size() < 4) {
                List<CharSequence> entrie = new ArrayList<CharSequence>();
                for (String ev : teamsSelectedLabel) {
                    entrie.add(ev);
                }
                s = new SpannableString(TextUtils.join(", ", entrie));
            }
            else {
                s = new SpannableString(resources.getString(R.string.conf_team_X, teamsSelectedLabel.size()));
            }
            listPreferenceTeam.setSummary(s);
        }

        // With no team to offer, a click shows a message dialog, and false still lets the normal
        // click handling run. Otherwise any listener left from an earlier binding is removed.
        if (teamsTotal.isEmpty()) {
            listPreferenceTeam.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getResources().getString(R.string.pref_foot_team_no_team_message));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return false;
                }
            });
        }
        else {
            listPreferenceTeam.setOnPreferenceClickListener(null);
        }

    }
}
