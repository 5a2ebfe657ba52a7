/*
 * Shows a dialog of football matches in an expandable list, built as a SparseArray of buckets that
 * onActivityCreated hands to MatchListAdapter. The "type" argument picks the source. "NEXT_MATCH"
 * takes a parcelled event list and puts it in a single group whose header the adapter hides. Any
 * other type reads annee, mois and jour, looks that day up in the application's events map, keeps
 * only leagues chosen in the preferences and groups them by "country_league". onCreateView must
 * fill groups and listView before onActivityCreated reads them, and clicking any match dismisses
 * the dialog.
 */
package com.fendavel.foot.matchlist;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.fendavel.common.CalendarUtils;
import com.fendavel.foot.objet.FootEvenement;
import com.fendavel.foot.objet.FootEventBucket;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.pro.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Affiche un dialog avec les matchs a une date.
 * Les match sont groupes par ligue
 */
public class MatchDayDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Buckets are appended under keys 0 to n-1, so the adapter's group positions match these keys.
     */
    SparseArray<FootEventBucket> groups = new SparseArray<FootEventBucket>();
    /**
     * Set in onCreateView; onActivityCreated skips all list setup while it is still null.
     */
    ExpandableListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        String type = getArguments().getString("type");
        Bundle extras = getArguments();

        Context applicationContext = getActivity().getApplicationContext();

        int anneeInt;
        int moisInt;
        int jourInt;

        /* Rechercher les matchs */
        Map<Integer, Map<String, List<FootEvenement>>> listeMatches;

        // prefMode is a field initialised to MODE_PRIVATE when the instance is created, so it is
        // already set here.
        SharedPreferences prefs = com.fendavel.justeuncalendrier.common.CalendarUtils.getPreferences(applicationContext, prefMode);
        Set<String> ligues = prefs.getStringSet("pref_foot_liste_ligue", new HashSet<String>());

        int iDate;

        // The view is inflated without a parent, and the dialog attaches it when the fragment
        // returns it.
        View layout = inflater.inflate(R.layout.foot_dialog_detail_jour, null, false);
        listView = (ExpandableListView)layout.findViewById(R.id.footDetailJourExpandableListView);

        if("NEXT_MATCH".equals(type)) {
            ArrayList<FootEvenement> listeEvenement = extras.getParcelableArrayList("listeEvenement");
            String title = extras.getString("titre");

            // The title comes from the caller, which chose the singular or plural form by match
            // count.
            getDialog().setTitle(title);
            // This flag reaches the adapter as hideGroups, which collapses group headers to a
            // one-pixel height.
            isNextMatch = true;

            if(listeEvenement != null) {
                // Repartir en map
                Map<String, List<FootEvenement>> mEvent = new HashMap<String, List<FootEvenement>>();
                for (FootEvenement match : listeEvenement) {
                    List<FootEvenement> groupEvents;
                    // Un seul groupe : les entetes de groupe sont masquees
                    String key = null;
                    // HashMap accepts a null key, so every event lands in the same list and at
                    // most one group is created.
                    if(!mEvent.containsKey(key)) {
                        mEvent.put(key, new ArrayList<FootEvenement>());
                    }

                    groupEvents = mEvent.get(key);
                    groupEvents.add(match);
                }

                // A partir des listes creer les objets
                int i = 0;
                for (List<FootEvenement> footEvenements : mEvent.values()) {
                    if(footEvenements.isEmpty()) {
                        continue;
                    }

                    FootEventBucket bucket = new FootEventBucket();
                    // The single bucket copies the league and country of its first event; these
                    // values are not displayed while headers are hidden.
                    FootEvenement oneMatch = footEvenements.iterator().next();
                    bucket.leagueKey = oneMatch.leagueKey;
                    bucket.countryKey = oneMatch.countryKey;
                    bucket.events = footEvenements;

                    groups.append(i, bucket);
                    i++;
                }
            }
        } else {
            // Missing bundle keys read as 0.
            anneeInt = extras.getInt("annee");
            moisInt = extras.getInt("mois");
            jourInt = extras.getInt("jour");

            // Must produce the same day key used by getEvenements.
            iDate = CalendarUtils.toDateInt(anneeInt, moisInt, jourInt);

            // Rechercher les matchs
            listeMatches = ((GlobalDataApplication) applicationContext).getCalendarState(null).footData.getEvenements();

            int matches = 0;
            Map<String, List<FootEvenement>> jourResultat = listeMatches.get(iDate);

            if (jourResultat != null) {
                /* Creer le groupe de match par ligue */
                Map<String, FootEventBucket> groupeParCompetition = new HashMap<String, FootEventBucket>();
                FootEventBucket bucket;
                for (List<FootEvenement> footEvenements : jourResultat.values()) {
                    for (FootEvenement footEvenement : footEvenements) {
                        // Example: countryKey "FR" and leagueKey "L1" give "FR_L1", which must
                        // appear in pref_foot_liste_ligue for the event to be kept.
                        String clef = footEvenement.countryKey + "_" + footEvenement.leagueKey;
                        // Events of leagues that are not chosen are neither grouped nor counted.
                        if (!ligues.contains(clef)) {
                            continue;
                        }

                        if (groupeParCompetition.containsKey(clef)) {
                            bucket = groupeParCompetition.get(clef);
                        } else {
                            bucket = new FootEventBucket();
                            bucket.events = new ArrayList<FootEvenement>();
                            groupeParCompetition.put(clef, bucket);
                        }

                        // Every event in a bucket shares the same country and league key, so
                        // rewriting these fields changes nothing after the first event.
                        bucket.countryKey = footEvenement.countryKey;
                        bucket.leagueKey = footEvenement.leagueKey;
                        bucket.events.add(footEvenement);
                        // Only kept events are counted, and this count decides whether the title
                        // gets the "no event" prefix.
                        matches++;
                    }
                }

                // A partir des listes creer les objets
                int i = 0;
                // HashMap iteration order is not defined, so the league order in the dialog is not
                // fixed.
                for (FootEventBucket value : groupeParCompetition.values()) {
                    groups.append(i, value);
                    i++;
                }

            }


            // Titre
            // Si la date est non parsable on ne mettra pas de titre
            Date realDate = CalendarUtils.longToDate(iDate * 10000L + 1000000);
            // When the date cannot be built the dialog keeps no title.
            if (realDate != null) {
                // formatDateTime oblige d'avoir un long pour le milliseconde
                String dateFormatee = DateUtils.formatDateTime(applicationContext, realDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);

                // A day whose matches are all in unchosen leagues gets the same "no event" title
                // as an empty day.
                if (matches == 0) {
                    getDialog().setTitle(applicationContext.getResources().getString(R.string.foot_title_no_event_on) + " " + dateFormatee);
                } else {
                    getDialog().setTitle(dateFormatee);
                }
            }
        }

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // listView is null only when onCreateView did not run, and then the list gets no adapter.
        if(listView != null) {
            MatchListAdapter adapter = new MatchListAdapter(getActivity(), groups, isNextMatch);
            // Set the adapter
            listView.setAdapter(adapter);

            // Every group is expanded, so all matches are visible without tapping a header.
            for(int i=0; i < adapter.getGroupCount(); i++)
                listView.expandGroup(i);

            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Child clicks go to onItemClick, which dismisses the dialog; returning true
                    // marks the click as handled.
                    onItemClick(parent, v, childPosition, id);
                    return true;
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Any match tap closes the dialog, whatever the position.
        MatchDayDialogFragment.this.dismiss();
    }

    /**
     * Mode handed to getPreferences in onCreateView.
     */
    private int prefMode = Context.MODE_PRIVATE;
    /**
     * False by default, so only the "NEXT_MATCH" branch hides group headers.
     */
    private boolean isNextMatch;

}
