/*
 * Returns the list of names stored for a given month in the Italian string resources.
 */
package com.fendavel.justeuncalendrier.holidays;

import android.content.res.Resources;

import com.fendavel.justeuncalendrier.pro.R;

public class ItalianHolidays {
    /**
     * Same lookup as HolidayProvider.getFetes but on the it-prefixed resources: the month is 0-11,
     * the string is split on ';', and any other month value gives an empty array.
     */
    public static String[] getItalianFetes(Resources r, int month) {
        if (0 == month) return r.getString(R.string.itFetes1).split(";");
        if (1 == month) return r.getString(R.string.itFetes2).split(";");
        if (2 == month) return r.getString(R.string.itFetes3).split(";");
        if (3 == month) return r.getString(R.string.itFetes4).split(";");
        if (4 == month) return r.getString(R.string.itFetes5).split(";");
        if (5 == month) return r.getString(R.string.itFetes6).split(";");
        if (6 == month) return r.getString(R.string.itFetes7).split(";");
        if (7 == month) return r.getString(R.string.itFetes8).split(";");
        if (8 == month) return r.getString(R.string.itFetes9).split(";");
        if (9 == month) return r.getString(R.string.itFetes10).split(";");
        if (10 == month) return r.getString(R.string.itFetes11).split(";");
        if (11 == month) return r.getString(R.string.itFetes12).split(";");
        return new String[0];
    }
}
