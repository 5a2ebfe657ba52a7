/*
 * Turns football ids and keys into display text and resources. Team, country and league labels are
 * looked up as string resources by composed names, flags and team icons as drawables, and team
 * lists are sorted by label. League keys are a country and a league joined by an underscore, and
 * getLeagueLabel recovers the country from the part before the first one to put its name in front.
 */
package com.fendavel.foot.format;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.fendavel.common.CalendarUtils;
import com.fendavel.foot.objet.FootIdLabel;

import java.text.Normalizer;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FootLabels {

    public static String joinKey(String country, String league) {
        return country + "_" + league;
    }

    /**
     * Falls back to the team number as text when no team_libelle_ string exists: getIdentifier
     * then gives 0 and getString throws, so team 42 shows as "42".
     */
    public static String getTeamLabel(Context context, int team) {
        Resources resources = context.getResources();
        String lib;
        int id = resources.getIdentifier("team_libelle_" + team, "string", context.getPackageName());
        try {
            lib = resources.getString(id);
        } catch (Resources.NotFoundException e) {
            lib = ""+team;
        }

        return lib;
    }

    public static void sortTeams(List<FootIdLabel> teams) {
        Collections.sort(teams, new Comparator<FootIdLabel>() {
            @Override
            public int compare(FootIdLabel o1, FootIdLabel o2) {
                // Entries that are null or have a null label sort before all others and compare
                // equal to each other.
                if (o1 == null || o1.label == null)
                    return (o2 == null || o2.label == null) ? 0 : -1;
                if (o2 == null || o2.label == null)
                    return 1;

                // Compare labels with accents stripped
                String decomposed1 = Normalizer.normalize(o1.label, Normalizer.Form.NFD);
                String label1 = decomposed1.replaceAll("[^\\p{ASCII}]", "");
                String decomposed2 = Normalizer.normalize(o2.label, Normalizer.Form.NFD);
                String label2 = decomposed2.replaceAll("[^\\p{ASCII}]", "");
                // The comparison is case-sensitive, so uppercase letters sort before lowercase;
                // "Étoile" becomes "Etoile" and sorts before "Everton" because 't' precedes 'v'.
                return label1.compareTo(label2);
            }
        });
    }

    public static String getCountryName(Context context, String country) {
        return CalendarUtils.getStringByName(context, "pays_" + country);
    }

    public static String getCountryShortName(Context context, String country) {
        return CalendarUtils.getStringByName(context, "pays_s_" + country);
    }

    public static String getLeagueLabel(Context context, String league, boolean full, boolean shortForm) {
        // For key "ab_cd", full with shortForm gives the pays_s_ab name, a space and the
        // ligue_s_ab_cd string; full alone uses pays_ab and ligue_ab_cd; without full only the
        // league string is returned, short or long according to shortForm.
        String[] leagueSplit = league.split("_");
        String country = leagueSplit[0];
        String label = full ? shortForm ? getCountryShortName(context, country) + " " : getCountryName(context, country) + " " : "";
        label += CalendarUtils.getStringByName(context, (shortForm) ? "ligue_s_" + league : "ligue_" + league);
        return label;
    }

    public static Drawable getCountryFlag(Context context, String country) {
        if (country == null)
            return null;
        // Only the flag lookup lowercases the country code; the name lookups use it as given.
        return CalendarUtils.getDrawableByName(context, "pays_" + country.toLowerCase());
    }

    public static int getTeamIconRes(Context context, int teamId) {
        return CalendarUtils.getDrawableId(context, "m" + teamId);
    }
}
