/*
 * Feeds the day dialog's expandable list from a SparseArray of EventGroup, indexed by group
 * position. Group headers are inflated from a layout, and a header is collapsed to zero height
 * when its title is empty. Each child row is built in code on every call, ignoring convertView. A
 * row combines a color square or a styled picto, a title, the date range and a one-line HTML
 * description. For "info_perso" events, the title and style come from the PersonalEvent entries
 * held in the application's CalendarState, possibly redirected through a style model, and may gain
 * age and remaining-days suffixes. Releasing a touch on a row opens either the personal event
 * editor or the event itself.
 */
package com.fendavel.justeuncalendrier.dayevents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendavel.common.FontStyler;
import com.fendavel.justeuncalendrier.common.CalendarIntents;
import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.evenementperso.InformationPersoTypeEditActivity;
import com.fendavel.justeuncalendrier.evenementperso.PersonalEvent;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.CalendrierEvenement;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.pro.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class EventListAdapter extends BaseExpandableListAdapter {

    public Activity activity;
    /**
     * Indexed by position with get(), so keys must be 0 to size-1. A missing key yields null, and
     * the events lookups would then throw a NullPointerException.
     */
    private final SparseArray<EventGroup> groups;
    public LayoutInflater inflater;

    public EventListAdapter(Activity activity, SparseArray<EventGroup> groups) {
        this.activity = activity;
        this.groups = groups;
        inflater = activity.getLayoutInflater();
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
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The application context builds every view here, and it is later cast to
        // GlobalDataApplication to reach the CalendarState.
        final Context context = activity.getApplicationContext();
        final CalendrierEvenement evt = (CalendrierEvenement) getChild(groupPosition, childPosition);

        // Formatage de la date
        final String dateText = CalendarUtils.formatEventDateRange(context, evt);

        // A pixel value used for padding and margins throughout the row; it also sets the minimum
        // row height below.
        final int padding = 10;
        final LinearLayout outerLayout = new LinearLayout(context);
        outerLayout.setPadding(padding, 0, padding, 0);
        outerLayout.setGravity(Gravity.CENTER_VERTICAL);
        outerLayout.setOrientation(LinearLayout.VERTICAL);
        outerLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Ligne principale (couleur, titre, date)
        LinearLayout mainLineLayout = new LinearLayout(context);
        mainLineLayout.setGravity(Gravity.CENTER_VERTICAL);
        mainLineLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLineLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Bandeau de couleur
        final LinearLayout colorLayout = new LinearLayout(context);
        colorLayout.setGravity(Gravity.CENTER_VERTICAL);
        colorLayout.setOrientation(LinearLayout.VERTICAL);
        colorLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        final View colorView = new View(context);
        // The color square is 50 by 50 pixels.
        colorView.setLayoutParams(new LinearLayout.LayoutParams(50, 50));
        colorLayout.addView(colorView);
        mainLineLayout.addView(colorLayout);
        // The color column is hidden at the end unless one of the branches below sets a background
        // color.
        boolean colorDisplayed = false;

        String title = null; // Titre
        String detailText = null; // Description

        // Info perso
        if ("info_perso".equals(evt.getKey())) {
            CalendarState calendarState = ((GlobalDataApplication) context).getCalendarState(null);
            if (calendarState != null && calendarState.getPersonalEvents() != null) {
                // The event id goes through Integer.valueOf; this lookup sits outside any try,
                // unlike the one in the touch handler.
                PersonalEvent personalEvent = calendarState.getPersonalEvents().get(Integer.valueOf(evt.getEventId()));
                if (personalEvent != null) {
                    if (!TextUtils.isEmpty(personalEvent.getText())) {
                        // A non-empty text takes precedence over the name.
                        title = personalEvent.getText();
                    } else {
                        title = personalEvent.getName();
                    }

                    // Récupération des settings de l'événement
                    PersonalEvent eventInfo = resolveEventInfo(calendarState, Integer.valueOf(evt.getEventId()));
                    if (eventInfo != null) {
                        // The fallback to the style entry's text, then its name, applies only when
                        // the stored entry gave an empty title.
                        if (TextUtils.isEmpty(title)) {
                            if (!TextUtils.isEmpty(eventInfo.getText())) {
                                title = eventInfo.getText();
                            } else {
                                title = eventInfo.getName();
                            }
                        }

                        // A picto takes priority over the color square. Its TextView is added
                        // after the color column, so it sits between the column and the title.
                        if (!TextUtils.isEmpty(eventInfo.getPicto())) {
                            // Texte stylé de l'événement
                            TextView eventPicto = new TextView(context);
                            eventPicto.setPadding(padding, padding, padding, padding);
                            FontStyler.applyStyle(context, eventPicto, eventInfo, 30, Color.BLACK);
                            mainLineLayout.addView(eventPicto);
                        } else if (!TextUtils.isEmpty(title)) {
                            // Simple titre, couleur unie: on affiche la bande
                            if (eventInfo.parseBackgroundColor() != 0) {
                                colorView.setBackgroundColor(eventInfo.parseBackgroundColor());
                                colorDisplayed = true;
                            }
                        }

                        // Ajout de l'âge
                        if (eventInfo.isShowAge() && personalEvent.getYearOrigin() != null && personalEvent.getYearOrigin() != 0) {
                            if (evt.getStartDate() != null) {
                                Calendar calendarEvent = new GregorianCalendar();
                                calendarEvent.setTime(evt.getStartDate());

                                // Age à l'événement
                                int age = calendarEvent.get(Calendar.YEAR) - personalEvent.getYearOrigin();
                                if (age > 0) {
                                    title += " - " + age + " " + context.getString(age == 1 ? R.string.age_annee : R.string.age_annees);
                                }
                            }
                        }

                        // Ajout du nbs de jours restants
                        if (eventInfo.isShowRemainingTime() && evt.getStartDate() != null) {
                            // Remise à zero de la date du jour
                            Calendar calendar = new GregorianCalendar();
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            long timeAujourdhui = calendar.getTimeInMillis();

                            // Calcul du nombre de jours restants
                            calendar.setTime(evt.getStartDate());
                            long timeEvent = calendar.getTimeInMillis();
                            long diff = timeEvent - timeAujourdhui;
                            // toDays truncates, so an event 36 hours after today's midnight counts
                            // as 1 day. An event later today, say 23 hours after midnight, counts
                            // 0 and adds nothing, as do past events. The day string is appended
                            // with no space after the number.
                            long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
                            if (diffDays > 0) {
                                title += " - " + diffDays + context.getString(diffDays == 1 ? R.string.remain_day : R.string.remain_days);
                            }
                        }
                    }
                }
            }
        } else { // Event normal
            title = evt.getTitle();

            // Catégorie (couleur)
            if (!TextUtils.isEmpty(evt.getTitle()) && evt.getColor() != 0) {
                colorView.setBackgroundColor(evt.getColor());
                colorDisplayed = true;
            }
        }

        // Description
        detailText = evt.getDetail();

        if (!colorDisplayed) {
            colorLayout.setVisibility(View.GONE);
        }

        // Titre layout
        LinearLayout subjectLayout = new LinearLayout(context);
        subjectLayout.setOrientation(LinearLayout.HORIZONTAL);

        // The weight of 1 lets the title take the remaining width, which pushes the date block to
        // the right end.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(padding, 0, 0, 0);
        subjectLayout.setLayoutParams(params);

        mainLineLayout.addView(subjectLayout);

        // Titre TextView
        TextView subject = new TextView(context);
        // An empty title is replaced by the "untitled" string, shown in gray instead of black.
        if (TextUtils.isEmpty(title)) {
            subject.setTextColor(Color.GRAY);
            title = context.getString(R.string.popin_evenement_sans_titre);
        } else {
            subject.setTextColor(Color.BLACK);
        }
        subject.setText(title);
        subject.setGravity(Gravity.CENTER_VERTICAL);
        subjectLayout.addView(subject);

        // Affichage de la date
        if (!TextUtils.isEmpty(dateText)) {
            LinearLayout dateLayout = new LinearLayout(context);
            dateLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView espace = new TextView(context);
            // A weighted spacer with a width of 70 px keeps the date apart from the title.
            espace.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1f));
            espace.setWidth(70);
            dateLayout.addView(espace);
            TextView dateTextView = new TextView(context);
            dateTextView.setText(dateText);
            dateTextView.setTextColor(Color.DKGRAY);
            dateLayout.addView(dateTextView);

            mainLineLayout.addView(dateLayout);
        }

        // Description
        LinearLayout descriptionLayout = null;
        TextView descriptionText = null;

        if (!TextUtils.isEmpty(detailText)) {
            // S'il y a des sauts de ligne en HTML, on les remplace par des espaces
            detailText = detailText.replace("<br>", " ");

            // Suppression des retours à la ligne et espaces de début et de fin
            detailText = detailText.trim();

            // Suppression du souligné de début
            detailText = detailText.replaceAll("^_+", "");

            // Suppression du slash de fin
            detailText = detailText.replaceAll("/+$", "");

            // Parsing de la description en HTML
            Spanned spanned;
            // API 24 and above use the compact mode flag; older versions use the single-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(detailText, Html.FROM_HTML_MODE_COMPACT);
            } else {
                spanned = Html.fromHtml(detailText);
            }

            descriptionLayout = new LinearLayout(context);
            descriptionLayout.setOrientation(LinearLayout.HORIZONTAL);

            descriptionText = new TextView(context);
            descriptionText.setText(spanned);
            // The description is limited to one line, with an ellipsis at the end when the text is
            // longer.
            descriptionText.setLines(1);
            descriptionText.setEllipsize(TextUtils.TruncateAt.END);
            descriptionText.setTextColor(Color.parseColor("#FF888888"));
        }

        // Gives a minimum row height of 4 × 10 × 4 = 160 px.
        outerLayout.setMinimumHeight(4 * padding * 4);
        outerLayout.setClickable(true);

        outerLayout.setOnTouchListener(
                (v, event) -> {
                    // on change le background de l'item
                    int action = event.getAction();
                    // The row is highlighted while the finger is down or moving; any other action,
                    // including UP and CANCEL, resets it to transparent.
                    if (action == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_MOVE == action) {
                        v.setBackgroundColor(Color.parseColor(context.getResources().getString(R.string.colorItemSelected)));
                    } else {
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }

                    // Ouverture de l'événement au relâchement
                    if (MotionEvent.ACTION_UP == action) {
                        if ("info_perso".equals(evt.getKey())) {
                            // Edition d'un événement
                            try {
                                // If this conversion fails, the catch below swallows the error and
                                // no activity is started.
                                Integer idInfoPersoType = Integer.valueOf(evt.getEventId());
                                Intent intent = new Intent(activity, InformationPersoTypeEditActivity.class);
                                intent.putExtra("ID_INFO_PERSO_TYPE", idInfoPersoType);
                                if (evt.getStartDate() != null) {
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(evt.getStartDate());
                                    intent.putExtra("annee", calendar.get(Calendar.YEAR));
                                    // Calendar.MONTH counts from 0, so March (2) is sent as 3.
                                    intent.putExtra("mois", calendar.get(Calendar.MONTH) + 1);
                                    intent.putExtra("jour", calendar.get(Calendar.DAY_OF_MONTH));
                                }
                                // The result comes back to the hosting activity's onActivityResult
                                // with request code 123456.
                                activity.startActivityForResult(intent, 123456);
                            } catch (Exception e) {
                                // erreur de conversion
                            }
                        } else {
                            // Ouverture de l'event
                            CalendarIntents.openEvent(activity, evt);
                        }
                    }

                    // Returning false leaves the touch unconsumed, so the view's default handling
                    // still runs after this listener.
                    return false;
                }
        );

        // Ligne principale
        outerLayout.addView(mainLineLayout);

        // Description
        if (descriptionLayout != null && descriptionText != null) {
            outerLayout.addView(descriptionText);
        }

        return outerLayout;
    }

    /**
     * Follows the styleModeleId of the stored entry one step to another entry. If that entry is
     * absent, the original entry is returned. The caller must ensure that getPersonalEvents is not
     * null.
     */
    private PersonalEvent resolveEventInfo(CalendarState calendarState, Integer eventId) {
        // Only one step of redirection is followed: if the style model itself has a style model,
        // that second one is not looked up.
        PersonalEvent eventInfo = calendarState.getPersonalEvents().get(eventId);
        if (eventInfo != null && eventInfo.getStyleModeleId() != null) {
            PersonalEvent styleModele = calendarState.getPersonalEvents().get(eventInfo.getStyleModeleId());
            if (styleModele != null) {
                return styleModele;
            }
        }

        return eventInfo;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).events.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.evt_dialog_list_evt_group, null);
        } else {
            view = convertView;
        }

        EventGroup group = (EventGroup) getGroup(groupPosition);
        CheckedTextView textView = (CheckedTextView) view;
        // Sets the title color and lifts any height limit left from reuse, so a header with a
        // title is always visible.
        if (!TextUtils.isEmpty(group.title)) {
            textView.setText(group.title);
            textView.setTextColor(Color.BLACK);
            // a header reused from a group without title is zero high until this
            textView.setMaxHeight(Integer.MAX_VALUE);
        } else {
            // A null or empty title, such as the group of events without a comment, hides the
            // header by giving it zero height.
            textView.setHeight(0);
        }

        // The checked state mirrors whether the group is expanded.
        textView.setChecked(isExpanded);
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable; each row handles its own touches in the listener set in
        // getChildView.
        return false;
    }

}
