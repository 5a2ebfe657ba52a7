/*
 * Adapter that shows downloadable calendars as title/detail rows and filters them by search text
 * and country codes. setItems sets both the full list and the displayed list. SearchFilter always
 * reads the full list and publishes its result into the displayed list, which getCount, getEntry
 * and getView use. The ArrayAdapter's own backing list does not drive the display, because
 * getCount and getItem are overridden. When a filter yields nothing, one informational row with
 * the "no calendar found" text is shown.
 */
package com.fendavel.justeuncalendrier.settings.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.fendavel.justeuncalendrier.pro.R;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Adapter utilisé pour afficher les calendriers téléchargeables
 */
class DownloadCalendarAdapter extends ArrayAdapter {

    /**
     * items is what the list displays; allItems is the unfiltered source the filter always starts
     * from.
     */
    private List<CalendarDescriptor> items;
    private List<CalendarDescriptor> allItems;

    private Context context;

    private Filter filter;

    public DownloadCalendarAdapter(Context context) {
        // Starts with an empty backing list; rows come from setItems instead.
        super(context, 0, new ArrayList());
        this.context = context;
    }


    /**
     * Return the view for a specific item in the list view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.preferences_download_calendar_search_item, parent, false);
        }

        // The entry may be the info row added by publishResults, which renders like any other.
        CalendarDescriptor calendrier = getEntry(position);

        TextView tvTitre = convertView.findViewById(R.id.item_dc_libelle);
        TextView tvDetail = convertView.findViewById(R.id.item_dc_detail);

        // Null texts are set to "" so a recycled row does not keep the previous item's text.
        if (calendrier.getLibelle() != null) {
            tvTitre.setText(calendrier.getLibelle());
        } else {
            tvTitre.setText("");
        }
        if (calendrier.getDetail() != null) {
            tvDetail.setText(calendrier.getDetail());
        } else {
            tvDetail.setText("");
        }

        return convertView;
    }


    public void setItems(List<CalendarDescriptor> items) {
        // Empties only the ArrayAdapter's own list; the displayed rows come from the fields below.
        clear();

        this.items = items;
        // Both fields point to the same list until a filter publishes a new one.
        allItems = items;
    }


    @Override
    public int getCount() {
        // Zero before setItems has been called.
        return items == null ? 0 : items.size();
    }

    public CalendarDescriptor getEntry(int position) {
        // No bounds check: position must be below getCount().
        return items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is derived from the descriptor's hashCode.
        return items.get(position).hashCode();
    }

    /**
     * Voir {@link #setItems(List)}
     * @param items contenu à afficher
     */
    @Deprecated
    @Override
    public void addAll(Collection items) {
        // Feeds only the ArrayAdapter's own list, which getCount ignores, so nothing new is
        // displayed.
        super.addAll(items);
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so every filter call goes through the same SearchFilter.
        if (filter == null) {
            filter = new SearchFilter();
        }
        return filter;
    }


    private class SearchFilter extends Filter {
        /**
         * Must match the separator DownloadCalendarActivity.applyFilter inserts.
         */
        static final String SEPARATEUR = "@@SEP@@";

        /**
         * attend une chaine comme
         * <code><recherche>@@SEP@@<filtre codes pays></code>,
         * par ex. "espagne@@SEP@@fr;es"
         *
         * @param constraint requête
         * @return résultat filtré selon les conditions données
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults out = new FilterResults();

            // A null or empty constraint shows the whole list.
            if (constraint != null && constraint.length() != 0) {

                // extraction des paramètres
                String[] split = constraint.toString().split(SEPARATEUR);
                String searchName = null;
                List<String> searchCountries = null;

                if (split.length >0) {
                    searchName = split[0];
                }
                if (split.length >1) {
                    String cc = split[1];
                    if (cc.length() != 0) {
                        // "fr;es" gives the codes fr and es.
                        String[] countryCodes = cc.split(";");
                        searchCountries = Arrays.asList(countryCodes);
                    }
                }

                // filtrage
                final List<CalendarDescriptor> results = new ArrayList<>();
                for (CalendarDescriptor calendrier : allItems) {
                    boolean ok = true;

                    // filtrage pays
                    if (searchCountries != null && ! searchCountries.isEmpty()) {
                        List<String> currentCountries = calendrier.getCountries();
                        if (currentCountries == null ||
                                (Collections.disjoint(currentCountries, searchCountries))) {
                            // aucun des paramètres n'est dans la liste
                            ok = false;
                        }
                    }

                    // filtrage nom/texte -> uniquement si 'ok'
                    if (ok) {
                        // An empty query (as in "@@SEP@@fr") matches every calendar, since any
                        // string contains "".
                        if (searchName != null) {
                            ok = false;
                            // par code ?
                            searchName = Normalizer.normalize(searchName.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
                            if (calendrier.getCode() != null) {
                                String source = calendrier.getCode();
                                // The code is compared as it is, without lowercasing.
                                if (source.contains(searchName)) {
                                    // trouvé
                                    ok = true;
                                }
                            }
                            if (!ok) {
                                // par libellé+détail : raffinage du txt source
                                String source = calendrier.getLibelle() != null ? calendrier.getLibelle().toLowerCase() : "";
                                if (calendrier.getDetail() != null) {
                                    source += " " + calendrier.getDetail().toLowerCase();
                                }

                                // normalisation avant filtrage
                                source = Normalizer.normalize(source, Normalizer.Form.NFD);
                                source = source.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

                                if ((source != null) && (source.toLowerCase().contains(searchName))) {
                                    ok = true;
                                }
                            }
                        }
                    }

                    if (ok) {
                        results.add(calendrier);
                    }
                }
                // The filtered list becomes a new list instance, separate from allItems.
                out.values = results;
                out.count = results.size();
            } else {
                out.values = allItems;
                out.count = allItems.size();
            }
            return out;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // protection contre crash : si results ou results.values est à null -> traiter comme si
            // aucun résultat trouvé
            if (results == null) {
                results = new Filter.FilterResults();
            }
            if (results.values == null) {
                results.values = new ArrayList<CalendarDescriptor>();
            }

            // No result: the info row is appended to the published list, so the user sees a
            // message instead of an empty list.
            if (results.count == 0) {
                items = (List<CalendarDescriptor>) results.values;

                // ajout d'une ligne d'info
                CalendarDescriptor noItemCal;
                // Info row built with empty outer strings and the "no calendar found" message.
                noItemCal = new CalendarDescriptor(
                                    "", context.getString(R.string.download_calendar_list_no_cal_found), "");
                items.add(noItemCal);
                notifyDataSetChanged();
            } else {
                items = (List<CalendarDescriptor>) results.values;
                notifyDataSetChanged();
            }
        }

    }
}
