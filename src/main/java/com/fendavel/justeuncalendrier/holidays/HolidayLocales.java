/*
 * Decides which holidays, name days and daylight-saving changes the calendar shows, based on the
 * device locale and the stored preferences. getHolidays caches one array per year in
 * CalendarData's shared instance. The first call for a year builds the array from HolidayProvider
 * plus any downloaded calendars and stores it; later calls return the stored array. Each
 * preference lookup defaults to a locale check, so an unset preference follows the device language
 * while an explicit setting overrides it.
 */
package com.fendavel.justeuncalendrier.holidays;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.SparseArray;

import com.fendavel.justeuncalendrier.common.CalendarData;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.LabelledItem;
import com.fendavel.justeuncalendrier.settings.download.CalendarDownloadLoader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class HolidayLocales {

    /**
     * A cached array for the year is returned as is; otherwise a new one is filled, downloaded
     * calendars for instanceId are added, and the result is stored before it is returned.
     */
    public static SparseArray<LabelledItem> getHolidays(Context context, Locale l, int year, int instanceId) {
        SparseArray<LabelledItem> holidays = CalendarData.getExistingInstance().getEvents(year);
        if(holidays == null) {
            SparseArray<LabelledItem> array = new SparseArray<LabelledItem>();
            array = HolidayProvider.getHolidays(context.getResources(), array, year);
            CalendarDownloadLoader.loadDownloadedCalendars(context,array,null,year,instanceId);
            CalendarData.getExistingInstance().putEvents(year, array);
            holidays = array;
        }
        return holidays;
    }

    /**
     * Preferences are checked in a fixed order (Italian, Spanish, French) and the first enabled
     * one wins, so with both Italian and French enabled only Italian names are returned. If none
     * applies, an empty array is returned.
     */
    public static String[] getHolidayNames(Resources resources, SharedPreferences settings, Locale locale, int month) {
        if (settings.getBoolean("PREF_DISPLAY_FETES_IT", isItalian(locale))) {
            return ItalianHolidays.getItalianFetes(resources, month);
        } else if (settings.getBoolean("PREF_DISPLAY_FETES_ES", isSpanish(locale))) {
            return SpanishHolidays.getSpanishFetes(resources, month);
        } else if (settings.getBoolean("PREF_DISPLAY_FETES", isFrench(locale))) {
            return HolidayProvider.getFetes(resources, month);
        }
        return new String[]{};
    }

    /**
     * Enabled by default only for French locales; otherwise an empty array is returned.
     */
    public static SparseArray<LabelledItem> getDaylightChangeHolidays(Resources resources, SharedPreferences settings, Locale locale, int year) {
        if(settings.getBoolean("PREF_DISPLAY_FR_CHANGEMENT_HEURE", isFrench(locale))) {
            return HolidayProvider.getDaylightSavingChanges(resources, year);
        } else {
            return new SparseArray<LabelledItem>();
        }
    }

    /**
     * Will display vacations based on user preferences
     * @param settings
     * @param resources
     * @param calendarState
     */
    public static void loadDisplayOptions(Resources resources, SharedPreferences settings, Locale locale, CalendarState calendarState) {
        HolidayProvider.addVacations(settings, resources, locale, calendarState);
    }

    /**
     * Matches only the bare "it" language or exactly it_IT, because Locale.equals compares every
     * field; it_CH matches neither.
     */
    public static boolean isItalian(Locale l) {
        return l.equals(Locale.ITALIAN) || l.equals(Locale.ITALY);
    }

    /**
     * In the same way, only es or es_ES match; es_MX does not.
     */
    public static boolean isSpanish(Locale l) {
        return l.equals(new Locale("es", "")) || l.equals(new Locale("es", "ES"));
    }

    public static boolean isFrench(Locale l) {
        return l.equals(Locale.FRENCH) || l.equals(Locale.FRANCE);
    }

    /**
     * Requires exactly fr_FR, unlike isFrench, which also accepts bare fr.
     */
    public static boolean isFrance(Locale l) {
        return l.equals(Locale.FRANCE);
    }

    public static boolean isItaly(Locale l) {
        return l.equals(Locale.ITALY);
    }

    /**
     * Looks only at the country, so any language paired with ES matches, for example ca_ES.
     */
    public static boolean isSpainCountry(Locale l) {
        return l.getCountry() != null && l.getCountry().equals("ES");
    }

    /**
     * Keeps one locale per country code, the last one put when several share a code, and names
     * each country with getDisplayCountry in the default locale. Entries are sorted by code into a
     * LinkedHashMap so iteration keeps that order, for example "FR" followed by "IT".
     */
    public static Map<String, String> getCountryNames() {
        Locale[] locales = Locale.getAvailableLocales();
        Map<String, Locale> countries = new HashMap<String, Locale>();
        for (Locale locale : locales) {
            if(!TextUtils.isEmpty(locale.getCountry())) {
                countries.put(locale.getCountry(), locale);
            }
        }

        locales = countries.values().toArray(new Locale[0]);
        Arrays.sort(locales, (l1, l2) -> {
            if(l1.getCountry() == null) return -1;
            if(l1.getCountry() == null) return 1;
            return l1.getCountry().compareTo(l2.getCountry());
        });

        Map<String, String> countryNames = new LinkedHashMap<String, String>();
        for (Locale locale : locales) {
            if(!TextUtils.isEmpty(locale.getCountry())) {
                countryNames.put(locale.getCountry(), locale.getDisplayCountry());
            }
        }
        return countryNames;
    }
}
