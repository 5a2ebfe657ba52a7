/*
 * Gives the first day of each of the twelve zodiac signs, mapped both to a one-letter code string
 * and to the string resource for the sign's name. Both maps use the same twelve keys, so one
 * start-day key finds both the code and the name.
 */
package com.fendavel.justeuncalendrier.common;

import com.fendavel.justeuncalendrier.pro.R;

import java.util.HashMap;
import java.util.Map;

public class ZodiacSigns {
    /**
     * Keys are month*100 + day with a one-based month, marking each sign's first day: 1023 is 23
     * October. No year, unlike CalendarData keys.
     */
    public static final Map<Integer, String> zodiacCodes = new HashMap<Integer, String>(){{
        // The CalendarData key for 23 October 2024 is 20240923, with a zero-based month. Its last
        // four digits would match 923, 23 September, so add 100 before looking up a key here.
        put(321, "u");
        put(421, "c");
        put(522, "o");
        put(622, "s");
        put(723, "m");
        put(823, "a");
        put(923, "k");
        put(1023, "e");
        put(1123, "g");
        put(1222, "q");
        put(121, "w");
        put(220, "i");
    }};

    /**
     * Each key here matches the key for the same sign in zodiacCodes.
     */
    public static final Map<Integer, Integer> zodiacNameIds = new HashMap<Integer, Integer>(){{
        put(321, R.string.zodiac_belier);
        put(421, R.string.zodiac_taureau);
        put(522, R.string.zodiac_gemeaux);
        put(622, R.string.zodiac_cancer);
        put(723, R.string.zodiac_lion);
        put(823, R.string.zodiac_vierge);
        put(923, R.string.zodiac_balance);
        put(1023, R.string.zodiac_scorpion);
        put(1123, R.string.zodiac_sagittaire);
        put(1222, R.string.zodiac_capricorne);
        put(121, R.string.zodiac_verseau);
        put(220, R.string.zodiac_poisson);
    }};
}
