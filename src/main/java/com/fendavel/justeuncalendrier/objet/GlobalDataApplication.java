/*
 * Application-wide store that creates one CalendarState per index on first request and then
 * returns that same instance for as long as the process lives.
 */
package com.fendavel.justeuncalendrier.objet;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class GlobalDataApplication extends Application
{
    Map<Integer, CalendarState> calendarStates = new HashMap<>();

    public CalendarState getCalendarState(Integer index) {
        if (calendarStates.get(index) == null) {
            calendarStates.put(index, new CalendarState());
        }
        return calendarStates.get(index);
    }
}
