/*
 * Loads dated periods from a string array resource into the reminder map of a CalendarState, keyed
 * by year and month, so that month drawing finds them; the map is changed in place.
 */
package com.fendavel.justeuncalendrier.common;

import android.content.res.Resources;

import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.EventRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventUtils {

    /**
     * Each item reads "d/m/yyyy;d/m/yyyy", both ends inclusive. The period is added under every
     * yyyymm key it overlaps; the zone takes the row after those already in the map.
     */
    public static void addZone(Resources r, int arrayResId, CalendarState state, int color) {
        Map<Integer, List<EventRange>> reminders = state.getReminders();
        // One past the highest row already present, so every period added in this call shares a
        // free row; an empty map gives row 0.
        int row = 0;
        for (List<EventRange> ranges : reminders.values()) {
            for (EventRange range : ranges) {
                row = Math.max(row, range.getRow() + 1);
            }
        }
        for (String item : r.getStringArray(arrayResId)) {
            final String[] vacations = item.split(";");
            final String[] firstDays = vacations[0].split("/");
            final String[] lastDays = vacations[1].split("/");
            // Date parts are combined into yyyymmdd, so "1/7/2025" gives 20250701.
            int start = Integer.parseInt(firstDays[2]) * 10000 + Integer.parseInt(firstDays[1]) * 100 + Integer.parseInt(firstDays[0]);
            int end = Integer.parseInt(lastDays[2]) * 10000 + Integer.parseInt(lastDays[1]) * 100 + Integer.parseInt(lastDays[0]);
            EventRange range = new EventRange(start, end, row, color);
            // Walks yyyymm keys from start/100 to end/100, and after December adds 89 to reach
            // January of the next year: 20251115 to 20260210 visits 202511, 202512, 202601 and
            // 202602.
            for (int month = start / 100; month <= end / 100; month = (month % 100 == 12) ? month + 89 : month + 1) {
                List<EventRange> list = reminders.get(month);
                if (list == null) {
                    list = new ArrayList<>();
                    reminders.put(month, list);
                }
                list.add(range);
            }
        }
    }
}
