/*
 * Shows one day's events in a dialog, built from the arguments: an event list, a title, and year,
 * month and day values. If any of the three date values is missing it counts as 0, and the "add"
 * button is then hidden. The holiday name for the day is shown when month and day are known.
 * onCreateView groups the events by comment into the groups field. onActivityCreated then hands
 * groups to an EventListAdapter, so it relies on onCreateView having run first. Every group is
 * expanded, and an item click closes the dialog.
 */
package com.fendavel.justeuncalendrier.dayevents;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.holidays.HolidayLocales;
import com.fendavel.justeuncalendrier.menu.MenuHelper;
import com.fendavel.justeuncalendrier.objet.CalendrierEvenement;
import com.fendavel.justeuncalendrier.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Boite de dialogue du détail d'une journée
 * <p>
 * Dialog listing a day's events grouped by comment. The date comes from the arguments, with 0
 * meaning not given.
 */
public class DayDetailDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    ExpandableListView eventList;
    /**
     * The keys run 0, 1, 2… with no gaps, because the adapter reads a group with get(position) for
     * positions 0 to size-1.
     */
    SparseArray<EventGroup> groups = new SparseArray<EventGroup>();
    private int groupCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogPerso);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only non-empty groups advance this counter, so the SparseArray keys stay dense from 0.
        int groupIndex = 0;

        // récupération du bundle
        final Bundle bundle = getArguments();

        // création de la vue
        View view = inflater.inflate(R.layout.evt_dialog_detail_jour, null, false);
        eventList = view.findViewById(R.id.evtDetailJourExpandableListView);

        // récupération des informations du bundle
        ArrayList<CalendrierEvenement> listeEvenements = bundle.getParcelableArrayList("listeEvenement");
        String titre = bundle.getString("titre");
        // A 0 from any of these three reads means the value was absent from the arguments.
        final int annee = bundle.getInt("annee", 0);
        final int mois = bundle.getInt("mois", 0);
        final int jour = bundle.getInt("jour", 0);

        // Titre
        getDialog().setTitle(titre);

        // Si la liste contient plus d'un event, on affiche le popup entièrement (infos en bas)
        if (listeEvenements != null && listeEvenements.size() > 1) {
            // On ajoute une hauteur minimale de l'ordre d'un demi-écran
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The minimum is half the display height, for example 960 px on a 1920 px tall screen.
            view.setMinimumHeight((int) (size.y * 0.5));
        }

        // Bouton "ajouter un événement"
        Button boutonAjoutEvenement = view.findViewById(R.id.detail_jour_bt_add);
        // The button works only when year, month and day are all non-zero; otherwise no date could
        // be given to the add popup.
        if (0 != annee && 0 != mois && 0 != jour) {
            // The dialog is dismissed before the add popup opens, and the lambda captures the
            // three final date values.
            boutonAjoutEvenement.setOnClickListener(
                (v) -> {
                    // Fermeture du popup
                    dismiss();

                    // Ouverture d'un nouvel événement
                    MenuHelper.showAddPopup(getActivity(), getActivity().getActionBar().getCustomView(), annee, mois, jour, true);
                }
            );
        } else {
            // Si le jour n'est pas renseigné, le bouton "ajouter" n'a pas de sens
            boutonAjoutEvenement.setVisibility(View.GONE);
        }

        // Affichage de l'information sur la fête du jour
        try {
            // Any exception in this block, such as a failing preference or resource lookup, leaves
            // the TextView as the layout defines it.
            TextView infoFeteTextView = view.findViewById(R.id.detail_jour_info_fete);
            if (infoFeteTextView != null && mois != 0 && jour != 0) {
                SharedPreferences preferences = CalendarUtils.getPreferences(this.getActivity().getApplicationContext(), 0);
                Resources r = this.getActivity().getApplicationContext().getResources();
                Locale currentLocale = CalendarUtils.getCurrentLocale();
                // The month is passed as mois - 1, and the returned array is indexed by jour - 1,
                // so day 1 reads fetes[0].
                String[] fetes = HolidayLocales.getHolidayNames(r, preferences, currentLocale, mois - 1);
                String infoFete;
                // If the month has fewer names than the day number, for example 30 names and jour
                // 31, the text is set to null and shows empty.
                if (fetes.length >= jour) {
                    infoFete = fetes[jour - 1];
                } else {
                    infoFete = null;
                }
                infoFeteTextView.setText(infoFete);
                infoFeteTextView.setTextColor(Color.parseColor("#FF555555"));
                infoFeteTextView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Fête du jour non disponible : ignorée
        }

        // Ajout des événements dans la liste
        if (listeEvenements != null) {
            // Groupage des événements par commentaire
            Map<String, List<CalendrierEvenement>> eventsByCategory = new HashMap<>();
            // Events are grouped by their exact comment string, and a null comment is a valid
            // HashMap key, so all events without a comment share one group. The group order
            // follows HashMap iteration, not the input order.
            for (CalendrierEvenement evt : listeEvenements) {
                String comment = evt.getComment();
                if (!eventsByCategory.containsKey(comment)) {
                    eventsByCategory.put(comment, new ArrayList<>());
                }

                eventsByCategory.get(comment).add(evt);
            }

            for (List<CalendrierEvenement> eventsGroup : eventsByCategory.values()) {
                if (!eventsGroup.isEmpty()) {
                    EventGroup group = new EventGroup();
                    // The key itself is the comment shared by every event in the list, so the
                    // first event's comment equals it.
                    group.title = eventsGroup.iterator().next().getComment();
                    group.events = eventsGroup;
                    groups.append(groupIndex, group);

                    ++groupIndex;
                }
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // eventList is assigned in onCreateView; a null check covers the case where that view was
        // never created.
        if (eventList != null) {
            EventListAdapter adapter = new EventListAdapter(getActivity(), groups);
            eventList.setAdapter(adapter);

            // Ouvre tous les groupes
            for (int i=0; i<adapter.getGroupCount(); i++) {
                eventList.expandGroup(i);
            }

            eventList.setOnItemClickListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismiss();
    }

}
