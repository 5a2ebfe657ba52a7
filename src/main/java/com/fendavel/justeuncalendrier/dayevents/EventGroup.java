/*
 * Holds one list group for the day dialog: the shared comment used as its header title, and the
 * events under it.
 */
package com.fendavel.justeuncalendrier.dayevents;

import com.fendavel.justeuncalendrier.objet.CalendrierEvenement;

import java.util.ArrayList;
import java.util.List;

/**
 * Un groupe d'événements
 */
public class EventGroup {

    public String title;
    public List<CalendrierEvenement> events = new ArrayList<>();

}
