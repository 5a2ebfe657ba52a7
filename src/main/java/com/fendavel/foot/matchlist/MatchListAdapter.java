/*
 * Adapts the fragment's buckets to an ExpandableListView, with one group header per league and one
 * row per match. Rows are built in code on every call and show the two team icons, the names in
 * bold for followed teams and a date line. How that date is formatted depends on hideGroups and on
 * whether the match is under 15 days from the adapter's creation time. Headers are inflated from a
 * layout and show the league label and country flag, or shrink to one pixel when hideGroups is
 * set.
 */
package com.fendavel.foot.matchlist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendavel.common.CalendarUtils;
import com.fendavel.foot.format.FootLabels;
import com.fendavel.foot.objet.FootEvenement;
import com.fendavel.foot.objet.FootEventBucket;
import com.fendavel.justeuncalendrier.pro.R;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class MatchListAdapter extends BaseExpandableListAdapter {
    /**
     * The fragment's SparseArray is held directly; positions are used as keys, which holds because
     * the fragment appends keys 0 to n-1.
     */
    private final SparseArray<FootEventBucket> groups;
    public LayoutInflater inflater;
    private final boolean hideGroups;
    public Activity activity;

    /**
     * Captured once when the adapter is built, so the near-date test is measured from that moment
     * and not from the time a row is drawn.
     */
    private Date today = new Date();

    public MatchListAdapter(Activity act, SparseArray<FootEventBucket> groups, boolean hideGroups) {
        activity = act;
        this.groups = groups;
        inflater = act.getLayoutInflater();
        this.hideGroups = hideGroups;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).events.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // All ids are 0, which fits hasStableIds returning false.
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                                boolean isLastChild, View convertView, ViewGroup parent) {
        Context applicationContext = activity.getApplicationContext();

        final FootEvenement match = (FootEvenement) getChild(groupPosition, childPosition);


        String team1 = FootLabels.getTeamLabel(activity.getApplicationContext(), match.homeTeamId);
        String team2 = FootLabels.getTeamLabel(activity.getApplicationContext(), match.awayTeamId);

        // toDays truncates toward zero: 14 days and 23 hours gives 14, so proche is true, and 15
        // days gives false; past matches give a negative value and also count as near.
        long diff = TimeUnit.MILLISECONDS.toDays(match.date.getTime() - today.getTime());
        boolean proche = diff < 15;

        // The followed teams are read from the preferences for each row drawn.
        Set<String> sTeam = com.fendavel.justeuncalendrier.common.CalendarUtils.getPreferences(applicationContext, 0).getStringSet("pref_foot_liste_team", new HashSet<String>());

        // convertView is ignored, so every call builds a new row tree.
        LinearLayout llh = new LinearLayout(applicationContext);
        llh.setGravity(Gravity.CENTER_VERTICAL);
        llh.setOrientation(LinearLayout.HORIZONTAL);
        llh.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        int teamIcon1 = FootLabels.getTeamIconRes(applicationContext, match.homeTeamId);
        ImageView imageTeam1 = new ImageView(applicationContext);
        // Icons are sized to 50 by 50 pixels.
        imageTeam1.setLayoutParams(new LinearLayout.LayoutParams(50, 50));
        // A resource id of 0 means no icon, and the empty ImageView still keeps the text column
        // aligned.
        if(0 != teamIcon1) {
            imageTeam1.setImageResource(teamIcon1);
        }
        llh.addView(imageTeam1);

        int teamIcon2 = FootLabels.getTeamIconRes(applicationContext, match.awayTeamId);
        ImageView imageTeam2 = new ImageView(applicationContext);
        imageTeam2.setLayoutParams(new LinearLayout.LayoutParams(50, 50));
        if(0 != teamIcon2) {
            imageTeam2.setImageResource(teamIcon2);
        }
        llh.addView(imageTeam2);

        LinearLayout llv = new LinearLayout(applicationContext);
        llv.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 lets the text column take the width left after the two icons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(10, 0, 0, 0);
        llv.setLayoutParams(params);

        LinearLayout llh2 = new LinearLayout(applicationContext);
        llh2.setOrientation(LinearLayout.HORIZONTAL);

        TextView textEquipeDom = new TextView(applicationContext);
        textEquipeDom.setText(team1);
        // Followed teams are shown in bold at size 16, and the other team keeps the default style.
        if(sTeam.contains(String.valueOf(match.homeTeamId))) {
            // Perso en gras
            textEquipeDom.setTypeface(null, Typeface.BOLD);
            textEquipeDom.setTextSize(16);
        }
        llh2.addView(textEquipeDom);

        TextView textVs = new TextView(applicationContext);
        textVs.setText(" - ");

        llh2.addView(textVs);

        TextView textEquipeExt = new TextView(applicationContext);
        textEquipeExt.setText(team2);
        if(sTeam.contains(String.valueOf(match.awayTeamId))) {
            // Perso en gras
            textEquipeExt.setTypeface(null, Typeface.BOLD);
            textEquipeExt.setTextSize(16);
        }
        llh2.addView(textEquipeExt);



        LinearLayout llh3 = new LinearLayout(applicationContext);
        llh3.setOrientation(LinearLayout.HORIZONTAL);
        TextView textTemps = new TextView(applicationContext);
        // An empty view placed before the date text on the bottom line.
        textTemps.setLayoutParams(new LinearLayout.LayoutParams(0,0,1));
        textTemps.setWidth(30);
        llh3.addView(textTemps);

        TextView textEvenement = new TextView(applicationContext);
        // Weekday name, then the date and time from formatDateAndTime, driven by hideGroups and
        // proche, with that second part lowercased.
        textEvenement.setText(DateUtils.formatDateTime(applicationContext, match.date.getTime(), DateUtils.FORMAT_SHOW_WEEKDAY) + " " + CalendarUtils.formatDateAndTime(applicationContext, match.date, hideGroups, proche).toLowerCase());
        llh3.addView(textEvenement);


        llv.addView(llh2);
        llv.addView(llh3);

        llh.addView(llv);


        return llh;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group's child count is the size of its bucket's event list.
        return groups.get(groupPosition).events.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // The SparseArray size is the group count, which the fragment also uses to expand every
        // group.
        return groups.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                                View convertView, ViewGroup parent) {
        View v = convertView;

        // Header views are reused when the list supplies one.
        if(v == null) {
            v = inflater.inflate(R.layout.foot_dialog_list_match_group, null);
        }

        // Hidden headers get a height of 1, so the single group header is effectively invisible.
        if(hideGroups) {
            v.setLayoutParams(new AbsListView.LayoutParams(0, 0));
            v.getLayoutParams().height = 1;
        } else {
            FootEventBucket group = (FootEventBucket) getGroup(groupPosition);
            // The league key is "country_league". Example: country "A" and league "B" give "A_B",
            // the same form stored in pref_foot_liste_ligue.
            String leagueLabel = FootLabels.getLeagueLabel(parent.getContext(), group.countryKey+"_"+group.leagueKey, false, true);
            // The cast requires foot_dialog_list_match_group to have a CheckedTextView as its
            // root.
            CheckedTextView ctv = (CheckedTextView)v;
            ctv.setText(leagueLabel);
            // The checked state mirrors expansion, so the indicator follows open and closed
            // groups.
            ctv.setChecked(isExpanded);

            // Image pays
            Drawable paysFlag = FootLabels.getCountryFlag(parent.getContext(), group.countryKey);
            // setCompoundDrawables uses the drawable's own bounds, so they are set to 60 by 40
            // first; without a flag the header shows text only.
            if(paysFlag != null) {
                paysFlag.setBounds(0, 0, 60, 40);
                ctv.setCompoundDrawables(paysFlag, null, null, null);
                ctv.setCompoundDrawablePadding(10);
            }
        }

        return v;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children must be selectable for the fragment's child click listener to receive taps.
        return true;
    }
}
