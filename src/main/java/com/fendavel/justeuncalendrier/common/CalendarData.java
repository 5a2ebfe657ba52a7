/*
 * Holds one shared, lazily built store of calendar data: the holiday days for each named zone and
 * the full and new moon days, all read from app resources, plus a cache of events for each day
 * that callers fill and clear. Every day is stored as a packed int, year*10000 + zero-based
 * month*100 + day. Build it with getInstance(Resources) before anything calls
 * getExistingInstance().
 */
package com.fendavel.justeuncalendrier.common;

import android.content.res.Resources;
import android.util.SparseArray;

import com.fendavel.justeuncalendrier.objet.LabelledItem;
import com.fendavel.justeuncalendrier.pro.R;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CalendarData {

    /**
     * The one shared object, set on the first getInstance call and never replaced afterwards.
     */
    private static CalendarData instance = null;
    /**
     * Outer key is a packed day; the inner array holds that day's events as callers supplied them.
     */
    private SparseArray<SparseArray<LabelledItem>> eventsByKey = new SparseArray<>();
    /**
     * Maps a zone label such as "A" or "Corse" to every packed day that falls inside one of that
     * zone's holiday periods.
     */
    private Map<String, Set<Integer>> vacationDaysByZone = new HashMap<>();
    /**
     * Each is empty when its resource string is malformed.
     */
    private Set<Integer> fullMoonDays;
    private Set<Integer> newMoonDays;

    private CalendarData(Resources res){
        loadZone("A", res.getStringArray(R.array.zoneAVacances));
        loadZone("B", res.getStringArray(R.array.zoneBVacances));
        loadZone("C", res.getStringArray(R.array.zoneCVacances));
        loadZone("Corse", res.getStringArray(R.array.zoneCorseVacances));
        loadZone("Mayotte", res.getStringArray(R.array.zoneMayotteVacances));
        loadZone("SPEM", res.getStringArray(R.array.zoneSPEMVacances));
        loadZone("Guadeloupe", res.getStringArray(R.array.zoneGuadeloupeVacances));
        loadZone("NC", res.getStringArray(R.array.zoneNCVacances));
        loadZone("WEF", res.getStringArray(R.array.zoneWEFVacances));
        loadZone("Guyane", res.getStringArray(R.array.zoneGuyaneVacances));
        loadZone("PF", res.getStringArray(R.array.zonePFVacances));
        loadZone("Martinique", res.getStringArray(R.array.zoneMartiniqueVacances));
        loadZone("Reunion", res.getStringArray(R.array.zoneReunionVacances));

        fullMoonDays = new HashSet<>();
        newMoonDays = new HashSet<>();
        // Parsing stops at the first entry that is not a number. Full-moon values read before that
        // entry are kept, and if the full-moon list fails, the new-moon set stays empty.
        try {
            String[] dataMoonFull = res.getString(R.string.moonfull).split(";");
            String[] dataMoonNew = res.getString(R.string.moonnew).split(";");
            for (String item : dataMoonFull) {
                fullMoonDays.add(Integer.valueOf(item));
            }
            for (String item : dataMoonNew) {
                newMoonDays.add(Integer.valueOf(item));
            }
        }catch (NumberFormatException ex){
            //Malformed moon data: keep what was read so far.
        }
    }

    /**
     * The Resources argument is only read on the first call; later calls return the existing
     * object.
     */
    public static CalendarData getInstance(Resources res){
        if(instance == null){
            instance = new CalendarData(res);
        }
        return instance;
    }

    /**
     * Returns null until getInstance has run once.
     */
    public static CalendarData getExistingInstance(){
        return instance;
    }

    /**
     * Each entry reads "d/m/yyyy;d/m/yyyy", a first and last day with a one-based month. Every day
     * from the first to the last, both included, is added to the zone's set.
     */
    private void loadZone(String zoneLabel, String[] data){
        Set<Integer> zone = new HashSet<>();
        for(String item : data){
            final String[] vacations = item.split(";");
            final String []firstDays = vacations[0].split("/");
            final String []lastDays = vacations[1].split("/");
            final int endDay = Integer.parseInt(lastDays[0]);
            final int endMonth = Integer.parseInt(lastDays[1]) - 1;
            final int endYear = Integer.parseInt(lastDays[2]);
            // GregorianCalendar months are zero-based, hence the minus one, matching endMonth.
            GregorianCalendar itCal = new GregorianCalendar(Integer.parseInt(firstDays[2]), Integer.parseInt(firstDays[1]) - 1,Integer.parseInt(firstDays[0]));
            // If the end day is not reached within 200 steps, only the first 200 days of that
            // period are stored.
            for(int i=0; i<200; i++){ //At most 200 days per period.
                final int itYear = itCal.get(GregorianCalendar.YEAR);
                final int itMonth = itCal.get(GregorianCalendar.MONTH);
                final int itDay = itCal.get(GregorianCalendar.DAY_OF_MONTH);
                // For example, 15 March 2024 packs to 2024*10000 + 2*100 + 15 = 20240215.
                zone.add(itYear*10000 + itMonth*100 + itDay);
                if(itYear == endYear && itMonth == endMonth && itDay == endDay){
                    break;
                }
                itCal.add(GregorianCalendar.DATE, 1);
            }
        }
        vacationDaysByZone.put(zoneLabel, zone);
    }

    /**
     * SparseArray.append is fastest when keys arrive in increasing order; for an existing key, the
     * new events replace the old ones.
     */
    public void putEvents(int packedDay, SparseArray<LabelledItem> events){
        eventsByKey.append(packedDay, events);
    }

    public SparseArray<LabelledItem> getEvents(int packedDay){
        return eventsByKey.get(packedDay);
    }

    public Set<Integer> getFullMoonDays(){
        return fullMoonDays;
    }

    public Set<Integer> getNewMoonDays(){
        return newMoonDays;
    }

    public void clearEvents(){
        eventsByKey.clear();
    }
}
