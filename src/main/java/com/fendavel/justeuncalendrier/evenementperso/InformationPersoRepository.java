/*
 * Manages the cache of per-day personal event entries and the model map held in CalendarState,
 * filling them from InformationPersoDao. Entries sit in three nested maps: month (aaaamm), then
 * date (aaaammjj), then persoId, so a day holds at most one entry per persoId. loadInformations
 * fills the cache for a date range from stored entries and from recurring types. It then fetches
 * the models it lacks and calls loadModels. The put, remove, find and get helpers read and edit
 * the loaded cache, and applyModel switches the calendar into personal-event mode.
 */
package com.fendavel.justeuncalendrier.evenementperso;

import android.content.Context;
import android.util.Log;

import com.fendavel.common.database.InformationPersoDao;
import com.fendavel.common.database.InformationPersoTypeFilter;
import com.fendavel.common.enums.CalendrierModeEnum;
import com.fendavel.justeuncalendrier.JusteUnCalendrierActivity;
import com.fendavel.justeuncalendrier.error.ExceptionLog;
import com.fendavel.justeuncalendrier.objet.CalendarState;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InformationPersoRepository {
    /**
     * Uses the activity's global CalendarState; applyModel ignores a null state or model.
     */
    public static void applyModelFromActivity(JusteUnCalendrierActivity activity, PersonalEvent modele) {
        applyModel(activity.getGlobalData(), modele);
    }

    /**
     * The model and the EVENEMENT_PERSO mode are set together, so the mode never points at a stale
     * model; nothing changes if either argument is null.
     */
    public static void applyModel(CalendarState state, PersonalEvent modele) {
        if ( state != null && modele != null ) {
            state.setPersonalEvent(modele);
            state.setMode(CalendrierModeEnum.EVENEMENT_PERSO);
        }
    }

    /**
     * ensureDayMap runs first, so the chained get calls below cannot return null. The month and
     * day maps are created even when informationPerso is null. A second entry with the same
     * persoId replaces the first.
     */
    public static void putInformation(CalendarState state, int date, InformationPerso informationPerso) {
        ensureDayMap(state, date);

        // Dividing an aaaammjj date by 100 drops the two day digits, giving the aaaamm month key.
        int month = (date / 100);

        if ( informationPerso != null ) {
            state.getInformations().get(month).get(date).put(informationPerso.getPersoId(), informationPerso);
        }
    }

    /**
     * Like putInformation, this creates empty month and day maps for the date even when persoId is
     * null.
     */
    public static void removeInformation(CalendarState state, int date, Integer persoId) {
        ensureDayMap(state, date);

        int month = (date / 100);

        if ( persoId != null ) {
            state.getInformations().get(month).get(date).remove(persoId);
        }
    }

    /**
     * Flags every cached entry with this persoId as DELETING on all loaded days except
     * exceptedDate. Flagged entries stay in the maps; only their state changes.
     */
    public static void markDeleting(CalendarState state, int exceptedDate, Integer persoId) {
        if ( persoId != null ) {
            if ( state.getInformations() != null ) {
                for ( Map<Integer, Map<Integer, InformationPerso>> elementMap : state.getInformations().values() ) {
                    if ( elementMap != null ) {
                        for (Map.Entry<Integer, Map<Integer, InformationPerso>> entryElementMap : elementMap.entrySet()) {
                            if (entryElementMap != null) {
                                Integer elementMapDate = entryElementMap.getKey();

                                Map<Integer, InformationPerso> dayMap = entryElementMap.getValue();
                                for (Map.Entry<Integer, InformationPerso> dayEntry : dayMap.entrySet()) {
                                    // exceptedDate is boxed, so Integer.equals compares the values
                                    // rather than the references.
                                    if (elementMapDate != null && !elementMapDate.equals(exceptedDate)) {
                                        InformationPerso elementInfoPerso = dayEntry.getValue();
                                        if (elementInfoPerso != null) {
                                            if (persoId.equals(elementInfoPerso.getPersoId())) {
                                                elementInfoPerso.setState(InformationPerso.Etat.DELETING);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up by persoId first, then falls back to an entry whose parentTypeId equals persoId;
     * null if the day was never loaded.
     */
    public static InformationPerso findInformation(CalendarState state, int date, Integer persoId) {
        InformationPerso result = null;

        if ( state.getInformations() != null && persoId != null ) {
            int month = (date / 100);

            Map<Integer, Map<Integer, InformationPerso>> elementMap = state.getInformations().get(month);
            if ( elementMap != null ) {
                Map<Integer, InformationPerso> dayMap = elementMap.get(date);
                if ( dayMap != null ) {
                    result = dayMap.get(persoId);
                    if ( result == null ) {
                        for ( InformationPerso elementInfoPerso : dayMap.values() ) {
                            // If several entries share this parentTypeId, the first one in HashMap
                            // iteration order wins, and that order is not defined.
                            if ( persoId.equals(elementInfoPerso.getParentTypeId()) ) {
                                result = elementInfoPerso;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the live values view of the day's map, so a removal through it changes the cache.
     * The result is null, not an empty collection, when the month or day was never loaded.
     */
    public static Collection<InformationPerso> getInformations(CalendarState state, int date) {
        Collection<InformationPerso> result = null;

        if ( state.getInformations() != null ) {
            int month = (date / 100);

            Map<Integer, Map<Integer, InformationPerso>> elementMap = state.getInformations().get(month);
            if ( elementMap != null ) {
                Map<Integer, InformationPerso> dayMap = elementMap.get(date);
                if ( dayMap != null ) {
                    result = dayMap.values();
                }
            }
        }

        return result;
    }

    // Les dates aaaammjj sont regroupees par mois (aaaamm)
    private static void ensureDayMap(CalendarState state, int date) {
        // Each missing level is created lazily: first the outer map, then the month, then the day.
        if ( state.getInformations() == null ) {
            state.setInformations(new HashMap<Integer, Map<Integer, Map<Integer, InformationPerso>>>());
        }

        int month = (date / 100);

        Map<Integer, Map<Integer, InformationPerso>> elementMap = state.getInformations().get(month);
        if ( elementMap == null ) {
            elementMap = new HashMap<>();
            state.getInformations().put(month, elementMap);
        }

        Map<Integer, InformationPerso> dayMap = elementMap.get(date);
        if ( dayMap == null ) {
            dayMap = new HashMap<>();
            elementMap.put(date, dayMap);
        }
    }

    /**
     * The outer map is created even when a calendar is null, but nothing is loaded unless both
     * calendar bounds are given.
     */
    public static void loadInformations(Context context, Calendar calendarDebut, Calendar calendarFin, CalendarState state) {
        if ( state.getInformations() == null ) {
            state.setInformations(new HashMap<Integer, Map<Integer, Map<Integer, InformationPerso>>>());
        }

        if ( calendarDebut != null && calendarFin != null ) {
            int anneeDebut = calendarDebut.get(Calendar.YEAR);
            int anneeFin = calendarFin.get(Calendar.YEAR);

            // Calendar months start at zero, hence the +1. For example, month index 2 and day 7
            // give (2+1)*100+7 = 307, and adding year*10000 gives the aaaammjj value.
            int mmjjDebut = (calendarDebut.get(Calendar.MONTH) + 1) * 100 + calendarDebut.get(Calendar.DAY_OF_MONTH);
            int aaaammjjDebut = anneeDebut * 10000 + mmjjDebut;

            int mmjjFin = (calendarFin.get(Calendar.MONTH) + 1) * 100 + calendarFin.get(Calendar.DAY_OF_MONTH);
            int aaaammjjFin = anneeFin * 10000 + mmjjFin;

            // Sur plusieurs annees, on recherche toute l'annee
            int mmjjDebut1emeAnnee = anneeDebut < anneeFin ? 1 : mmjjDebut;
            // For a multi-year range the filter becomes 1 to 1231, which covers every month-day; a
            // single-year range keeps its exact start and end month-days.
            int mmjjFin1emeAnnee = anneeFin > anneeDebut ? 1231 : mmjjFin;
            // These copies are only used for the single-year filter below.
            int mmjjDebutAnneeSuivante = mmjjDebut;
            int mmjjFinAnneeSuivante = mmjjFin;

            Set<Integer> listeInfoPersoIdARechercher = new HashSet<>();

            try {
                // Stored entries in the range come back keyed by aaaammjj. Each entry is filed
                // under its month and day and replaces any cached entry with the same persoId.
                Map<Integer, List<InformationPerso>> elementMap = InformationPersoDao.findInformationPersoByDateRange(context, aaaammjjDebut, aaaammjjFin);
                if ( elementMap != null ) {
                    for ( Map.Entry<Integer, List<InformationPerso>> entryElementMap : elementMap.entrySet() ) {
                        List<InformationPerso> liste = entryElementMap.getValue();
                        if ( liste != null ) {
                            int date = entryElementMap.getKey();
                            int month = (date / 100);

                            Map<Integer, Map<Integer, InformationPerso>> elementMapMonth = state.getInformations().get(month);
                            if ( elementMapMonth == null ) {
                                elementMapMonth = new HashMap<>();
                                state.getInformations().put(month, elementMapMonth);
                            }

                            Map<Integer, InformationPerso> elementMapDay = elementMapMonth.get(date);
                            if ( elementMapDay == null ) {
                                elementMapDay = new HashMap<>();
                                elementMapMonth.put(date, elementMapDay);
                            }

                            for ( InformationPerso elementInformationPerso : liste ) {
                                if ( elementInformationPerso.getPersoId() != null ) {
                                    elementMapDay.put(elementInformationPerso.getPersoId(), elementInformationPerso);

                                    // Ids missing from the model map are queued for a second
                                    // query, except id 0. When the model map is still null, every
                                    // id is queued, including 0.
                                    if (state.getPersonalEvents() == null || (!state.getPersonalEvents().containsKey(elementInformationPerso.getPersoId()) && elementInformationPerso.getPersoId() != 0)) {
                                        listeInfoPersoIdARechercher.add(elementInformationPerso.getPersoId());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // A failure here is logged and saved through ExceptionLog, and loading then goes
                // on with the recurring types and models.
                Log.e("INFO_PERSO", "getListeInformationPerso from database", e);
                ExceptionLog.logException(context, e);
            }

            // Created here so the puts into the model map below cannot hit null.
            if ( state.getPersonalEvents() == null ) {
                state.setPersonalEvents(new HashMap<Integer, PersonalEvent>());
            }

            InformationPersoTypeFilter filtre = new InformationPersoTypeFilter();
            filtre.modeleOnly = false;

            if ( anneeDebut != anneeFin ) {
                filtre.mmjjMin = mmjjDebut1emeAnnee;
                filtre.mmjjMax = mmjjFin1emeAnnee;
            }
            else {
                filtre.mmjjMin = mmjjDebutAnneeSuivante;
                filtre.mmjjMax = mmjjFinAnneeSuivante;
            }

            Map<Integer, PersonalEvent> mapGeneriqueParDate = InformationPersoDao.findInformationPersoTypes(context, filtre);
            if ( mapGeneriqueParDate != null ) {
                // Each type with a month-day is placed on that day in every year from the start
                // year to the end year. For example, mmjj 307 over years y to y+1 gives
                // y*10000+307 and (y+1)*10000+307. With the whole-year filter, a
                // November-to-February range also gets entries outside the range, such as 601 in
                // both years. The loop increments anneeDebut, so its first value is gone
                // afterwards.
                while ( anneeDebut <= anneeFin ) {
                    for ( PersonalEvent generique : mapGeneriqueParDate.values() ) {
                        if ( generique.getMmjj() != null ) {

                            InformationPerso informationPerso = new InformationPerso(generique.getIndex());
                            int dateReelle = anneeDebut * 10000 + generique.getMmjj();

                            int month = (dateReelle / 100);

                            Map<Integer, Map<Integer, InformationPerso>> elementMapMonth = state.getInformations().get(month);
                            if ( elementMapMonth == null ) {
                                elementMapMonth = new HashMap<>();
                                state.getInformations().put(month, elementMapMonth);
                            }

                            Map<Integer, InformationPerso> elementMapDay = elementMapMonth.get(dateReelle);
                            if ( elementMapDay == null ) {
                                elementMapDay = new HashMap<>();
                                elementMapMonth.put(dateReelle, elementMapDay);
                            }

                            // The generated entry uses the type's index as its persoId, so it
                            // replaces a stored entry with that id on the same day.
                            elementMapDay.put(informationPerso.getPersoId(), informationPerso);

                            state.getPersonalEvents().put(generique.getIndex(), generique);
                        }
                    }

                    anneeDebut++;
                }
            }

            // The queue was built before the recurring types were added, so ids added since then
            // may be fetched again; putAll keeps the newer copy.
            if ( !listeInfoPersoIdARechercher.isEmpty() ) {
                InformationPersoTypeFilter filtreParIdType = new InformationPersoTypeFilter();
                filtreParIdType.modeleOnly = false;
                filtreParIdType.typeIds = listeInfoPersoIdARechercher;

                Map<Integer, PersonalEvent> mapPersoEventParId = InformationPersoDao.findInformationPersoTypes(context, filtreParIdType);
                if (mapPersoEventParId != null) {
                    Log.d("MODELE", mapPersoEventParId.size() + " modeles recuperes en 2eme temps");
                    state.getPersonalEvents().putAll(mapPersoEventParId);
                }
            }

            // Every load with both bounds ends by merging in all models and their style models.
            loadModels(context, state);
        }
    }

    /**
     * Merges every model into the state, then fetches models referenced through getStyleModeleId()
     * that the first query did not return.
     */
    public static void loadModels(Context context, CalendarState state) {
        // The state's own map is used directly, so the putAll calls below update CalendarState in
        // place.
        Map<Integer, PersonalEvent> modelMap = state.getPersonalEvents();

        if ( modelMap == null ) {
            modelMap = new HashMap<>();
            state.setPersonalEvents(modelMap);
        }

        Map<Integer, PersonalEvent> modeles = InformationPersoDao.findInformationPersoTypes(context, null);
        if ( modeles != null ) {
            Log.d("MODELE", modeles.size() + " modeles recuperes au total");
            modelMap.putAll(modeles);
        }

        // Only style ids missing from the full result are queued, so a style model that was
        // already returned is not fetched again.
        Set<Integer> listeIdTypeARechercher = new HashSet<>();
        for ( PersonalEvent modele : modeles.values() ) {
            // A styleModeleId is another model's id; 0 means none.
            if ( modele.getStyleModeleId() != null && modele.getStyleModeleId() != 0 && !modeles.containsKey(modele.getStyleModeleId()) ) {
                listeIdTypeARechercher.add(modele.getStyleModeleId());
            }
        }

        Log.d("MODELE", "nb listeIdTypeARechercher = " + listeIdTypeARechercher.size());

        // This runs as one follow-up query, so if a fetched style model refers to yet another
        // missing style, that one is not fetched.
        if ( !listeIdTypeARechercher.isEmpty() ) {
            InformationPersoTypeFilter typeFilter = new InformationPersoTypeFilter();
            typeFilter.modeleOnly = false;
            typeFilter.typeIds = listeIdTypeARechercher;
            modeles = InformationPersoDao.findInformationPersoTypes(context, typeFilter);
            if ( modeles != null ) {
                Log.d("MODELE", modeles.size() + " modeles recuperes pour les styles");
                modelMap.putAll(modeles);
            }
        }
    }
}
