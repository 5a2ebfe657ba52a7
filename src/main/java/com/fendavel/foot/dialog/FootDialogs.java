/*
 * Provides the dialogs and the setup check that the calendar activity uses for the football
 * feature. One dialog starts event loading and then opens the preferences, one prompts when no
 * data download has been recorded, and one lists upcoming matches of followed teams. The setup
 * check rejects an empty country or league choice. These methods share state through the
 * preferences returned by getPreferences(context, 0): the download timestamp, the last-shown time
 * and the chosen teams, countries and leagues. Upcoming matches are read from the application's
 * calendar state, in a map keyed by day integer, then by a string key, to event lists. The matches
 * found are handed to MatchDayDialogFragment through a Bundle marked "NEXT_MATCH".
 */
package com.fendavel.foot.dialog;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.fendavel.common.CalendarUtils;
import com.fendavel.foot.FootConfig;
import com.fendavel.foot.FootDataLoader;
import com.fendavel.foot.format.FootLabels;
import com.fendavel.foot.matchlist.MatchDayDialogFragment;
import com.fendavel.foot.objet.FootEvenement;
import com.fendavel.justeuncalendrier.JusteUnCalendrierActivity;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.settings.main.PreferencesActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FootDialogs {
    /**
     * Affiche un dialog à la premiere config.
     */
    public static void showFirstLaunchDialog(final JusteUnCalendrierActivity activity, boolean hasInternet, CalendarState etat) {
        // Event loading is started before the dialog is built, so it does not wait for the user to
        // press OK; the meaning of the boolean flag lies in FootDataLoader.
        FootDataLoader.loadEvents(activity.getApplicationContext(), etat, true);

        Resources resources = activity.getResources();
        String message = resources.getString(R.string.foot_firstlaunch_dialog_txt1) + "\n" +
                resources.getString(R.string.foot_firstlaunch_dialog_txt2) + "\n" +
                resources.getString(R.string.foot_firstlaunch_dialog_txt3);

        // Internet availability is passed in by the caller and only decides whether an extra
        // warning paragraph is added.
        if(!hasInternet) {
            message += "\n\n"+resources.getString(R.string.foot_firstlaunch_dialog_no_internet);
        }

        // The two long arguments fill the format placeholders of this string resource.
        message += "\n\n"+resources.getString(R.string.foot_firstlaunch_dialog_info_notif, 2L, 2L);

        // The dialog is not cancelable, so the neutral OK button is the only way to close it, and
        // that button always leads to the preferences screen.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.foot_firstlaunch_dialog_title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(message)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, PreferencesActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing PreferencesActivity in the
                        // task, and the activity receives the result under request code 123112.
                        activity.startActivityForResult(intent, 123112);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Returns true at once when a download time is stored; otherwise it shows the prompt and
     * returns false without waiting for either button.
     */
    public static boolean showNeverDownloadedDialog(final JusteUnCalendrierActivity activity) {
        /* Verifier que l'on a jamais telecharge avant */
        SharedPreferences prefs = com.fendavel.justeuncalendrier.common.CalendarUtils.getPreferences(activity.getApplicationContext(), 0);
        // A missing key reads as 0, so zero is treated as never downloaded and any non-zero
        // timestamp as downloaded.
        final boolean hasDownloaded = prefs.getLong(FootConfig.downloadDoneKey, 0) != 0;
        if(!hasDownloaded) {
            // The network state only changes the message text and does not block the dialog.
            boolean network = CalendarUtils.isNetworkAvailable(activity);

            Resources resources = activity.getResources();
            String message = resources.getString(R.string.foot_data_never_dl_dialog_txt1) + "\n" +
                    resources.getString(R.string.foot_data_never_dl_dialog_txt2);
            if(!network) {
                message += "\n\n"+resources.getString(R.string.foot_data_never_dl_dialog_no_internet);
            }

            new AlertDialog.Builder(activity)
                    .setTitle(R.string.foot_data_never_dl_dialog_title)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(message)
                    .setPositiveButton(R.string.foot_data_never_dl_dialog_bt_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Recreating the activity reruns its startup path, which gives
                                    // the download another chance to run.
                                    activity.recreate();
                                }
                            }
                    )
                    .setNegativeButton(R.string.foot_data_never_dl_dialog_bt_cancel,
                            new DialogInterface.OnClickListener() {
                                // Cancel only dismisses the dialog, and the method has already
                                // returned false.
                                public void onClick(DialogInterface dialog, int whichButton) {
// Blank no-op.
                                }
                            }
                    )
                    .show();
        }
        return hasDownloaded;
    }

    /**
     * Returns false with a long toast when no country or no league is chosen; countries are
     * checked first, so at most one toast is shown per call.
     */
    public static boolean checkConfigured(JusteUnCalendrierActivity activity) {
        Context applicationContext = activity.getApplicationContext();
        SharedPreferences prefs = com.fendavel.justeuncalendrier.common.CalendarUtils.getPreferences(applicationContext, 0);
        // An absent preference falls back to an empty set, which counts as not configured.
        Set<String> pays = prefs.getStringSet("pref_foot_liste_pays", new HashSet<String>());

        if(pays.isEmpty()) {
            Toast.makeText(applicationContext, R.string.toast_config_no_pays, Toast.LENGTH_LONG).show();
            return false;
        }

        Set<String> ligues = prefs.getStringSet("pref_foot_liste_ligue", new HashSet<String>());
        if(ligues.isEmpty()) {
            Toast.makeText(applicationContext, R.string.toast_config_no_ligue, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Affiche un dialog avec les prochains matchs des equipes suivies.
     */
    public static void showUpcomingMatches(JusteUnCalendrierActivity activity) {
        // Scans at most 30 days of loaded events, starting today, for matches of followed teams
        // and opens a dialog with up to three of them.
        Context applicationContext = activity.getApplicationContext();
        SharedPreferences prefs = com.fendavel.justeuncalendrier.common.CalendarUtils.getPreferences(applicationContext, 0);
        long now = CalendarUtils.dateToLong(null);
        long lastShown = prefs.getLong(FootConfig.shownAtStartKey, 0);
        CalendarUtils.minutesBetween(now, lastShown);

        Set<String> sTeam = prefs.getStringSet("pref_foot_liste_team", new HashSet<String>());
        // With no followed team the method returns before storing the last-shown time.
        if(sTeam.isEmpty()) {
            // Aucune equipe
            return;
        }

        Map<Integer, Map<String, List<FootEvenement>>> matches = ((GlobalDataApplication)applicationContext).getCalendarState(null).footData.getEvenements();
        // With no loaded events it also returns before recording the display time, so only a real
        // scan updates shownAtStartKey.
        if(matches == null) {
            return;
        }

        // Memorise la date d'affichage
        prefs.edit().putLong(FootConfig.shownAtStartKey, now).apply();

        // The calendar starts at the current moment and is advanced one day per loop pass, so day
        // 0 is today.
        Calendar aujourdhui = Calendar.getInstance();
        List<String> matchLabelList = new ArrayList<String>();
        List<FootEvenement> matchList = new ArrayList<FootEvenement>();
        boolean found = false;
        int maxMatches = 3;
        int iMatchCount = 0;
        // Covers today plus the next 29 days; days with no entry in the map are skipped.
        for(int i=0; i<30; i++) { // 1 mois max
            // This integer must match the day keys of the events map, or every lookup misses.
            int iDate = CalendarUtils.calendarToInt(aujourdhui);
            Map<String, List<FootEvenement>> jourEvents = matches.get(iDate);
            if(jourEvents != null) {
                for(List<FootEvenement> footEventLeague : jourEvents.values()) {
                    for(FootEvenement footEvenement : footEventLeague) {
                        // Null entries in a league list are skipped rather than failing the label
                        // building.
                        if(footEvenement == null) {
                            continue;
                        }

                        // Team ids are compared as strings because the followed teams are stored
                        // as a string set.
                        String teamDom = String.valueOf(footEvenement.homeTeamId);
                        String teamExt = String.valueOf(footEvenement.awayTeamId);
                        // A match between two followed teams is still counted once.
                        if(sTeam.contains(teamDom) || sTeam.contains(teamExt)) {
                            iMatchCount++;
                            String matchLabel = FootLabels.getTeamLabel(applicationContext, footEvenement.homeTeamId)+" - "+FootLabels.getTeamLabel(applicationContext, footEvenement.awayTeamId);
                            String formattedDate = CalendarUtils.formatDateAndTime(applicationContext, footEvenement.date, true, true);
                            matchLabelList.add(matchLabel+" "+formattedDate);
                            matchList.add(footEvenement);
                            // Example: the third matching event sets found, which breaks the event
                            // loop, then the league loop and then the day loop, so the calendar is
                            // not advanced further.
                            if(iMatchCount >= maxMatches) {
                                // Assez de matchs trouves
                                found = true;
                                break;
                            }
                        }
                    }
                    if(found) {
                        break;
                    }
                }
            }

            if(found) {
                break;
            }

            // J+1
            aujourdhui.add(Calendar.DATE, 1);
        }

        // The label list grows in step with matchList, so its size is the number of matches found.
        final int matchCount = matchLabelList.size();
        if(matchCount != 0) {
            /* Texte */
            Resources res = applicationContext.getResources();

            String title = "";

            // One match selects the singular title resource and more than one selects the plural.
            if(matchCount == 1) {
                title += res.getString(R.string.foot_toast_info_match_a_venir_title);
            } else {
                title += res.getString(R.string.foot_toast_info_matchs_a_venir_title);
            }

            // A ClassCastException in this block is logged at debug level, and no dialog is shown.
            try {
                // On cree un fragment pour contenir une liste expandable
                FragmentManager fragmentManager = activity.getFragmentManager();
                MatchDayDialogFragment fragment = new MatchDayDialogFragment();

                Bundle bundle = new Bundle();
                // "NEXT_MATCH" makes the fragment use the event list from the bundle instead of
                // looking up a date.
                bundle.putString("type", "NEXT_MATCH");
                bundle.putString("titre", title);
                // The cast holds because matchList was created as an ArrayList, and the events
                // travel in the bundle as parcelables.
                bundle.putParcelableArrayList("listeEvenement", (java.util.ArrayList<? extends android.os.Parcelable>) matchList);
                fragment.setArguments(bundle);

                fragment.show(fragmentManager, "dialog");
            } catch (ClassCastException exception) {
                Log.d("FOOT", "Can't get the fragment manager with context before create FootDialogDetailJourFragment", exception);
            }
        }
    }
}
