/*
 * Builds the dated labels a calendar shows: holidays and observances for one year, the Sundays
 * when clock time changes, per-month lists of names, and school-vacation zones chosen in the
 * preferences. getHolidays and getDaylightSavingChanges each return a new SparseArray keyed by an
 * int that packs year, month and day. The two methods use different month bases, so each map must
 * be decoded by its own rule. Every movable date in getHolidays is derived from one integer Easter
 * computation. addVacations returns nothing; it writes into the CalendarState it is given, and
 * does nothing once the migration preference is set.
 */
package com.fendavel.justeuncalendrier.holidays;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.SparseArray;

import com.fendavel.justeuncalendrier.common.EventUtils;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.LabelledItem;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.settings.colorpreference.ColorCheckboxPreference;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class HolidayProvider {

    /**
     * Keys are year*10000 + month(0-11)*100 + day, so 14 July 2011 is 20110614. Entries are
     * appended in the order written, not in key order. SparseArray.append falls back to put when a
     * key is not larger than the last one, so a movable date that lands on a key already present
     * replaces the earlier label.
     */
    public static SparseArray<LabelledItem> getHolidays(Resources resources, SparseArray<LabelledItem> holidays, int year) {
        SparseArray<LabelledItem> result = new SparseArray<>();
        //ints of the form: year month day, month from 0 to 11: 20110019 = 19 January 2011
        result.append(10000*year+0+1, new LabelledItem(resources.getString(R.string.jour_ferie_0101), true));
        result.append(10000*year+400+1, new LabelledItem(resources.getString(R.string.jour_ferie_0105), true));
        result.append(10000*year+400+8, new LabelledItem(resources.getString(R.string.jour_ferie_0805), true));
        result.append(10000*year+600+14, new LabelledItem(resources.getString(R.string.jour_ferie_1407), true));
        result.append(10000*year+700+15, new LabelledItem(resources.getString(R.string.jour_ferie_1508), true));
        result.append(10000*year+1000+1, new LabelledItem(resources.getString(R.string.jour_ferie_0111), true));
        result.append(10000*year+1000+11, new LabelledItem(resources.getString(R.string.jour_ferie_1111), true));
        result.append(10000*year+1100+25, new LabelledItem(resources.getString(R.string.jour_ferie_2512), true));

        //calcul de la date de Pâques, uniquement avec des opérations entières
        int g = year%19;
        // Integer form of the Gregorian Easter computation: g is the year's place in the 19-year
        // cycle and c the century, and after the corrections d is Easter Sunday's month (3 or 4)
        // and e its day. Traced for 2024: g=10, c=20, k=4, i=4, j=1, paques=3, d=3, e=31, so
        // Easter Sunday is 31 March.
        int c = year/100;
        int k = (c-(c/4)-((c*8+13)/25)+19*g+15)%30;
        int i = k - (k/28)*(1-(k/28)*(29/(k+1))*((21-g)/11));
        int j = (year+(year/4)+i+2-c+(c/4))%7;
        int paques = i-j;
        int d = 3 + (paques+40)/44;
        int e = paques+28-31*(d/4);

        // Day e+1 is Easter Monday. The lenient GregorianCalendar rolls an out-of-range day over,
        // so in 2024 (month index 2, e=31) day 32 becomes 1 April.
        Calendar cal = new GregorianCalendar(year, d-1, e+1); //mois : entre 0 et 11
        result.append(10000*year+cal.get(Calendar.MONTH)*100+cal.get(Calendar.DAY_OF_MONTH), new LabelledItem(resources.getString(R.string.lundiPaques), true));

        //palmiers
        Calendar calRameaux = (Calendar) cal.clone();
        // Offsets are counted from Easter Monday, not Sunday: -8 gives the Sunday one week before
        // Easter.
        calRameaux.add(Calendar.DAY_OF_MONTH, -8);
        result.append(10000*year+calRameaux.get(Calendar.MONTH)*100+calRameaux.get(Calendar.DAY_OF_MONTH), new LabelledItem(resources.getString(R.string.rameaux), false));

        //mardi gras
        Calendar calMardiGras = (Calendar) cal.clone();
        // -48 from the Monday is the Tuesday 47 days before Easter Sunday, which is 13 February in
        // 2024.
        calMardiGras.add(Calendar.DAY_OF_MONTH, -48);
        result.append(10000*year+calMardiGras.get(Calendar.MONTH)*100+calMardiGras.get(Calendar.DAY_OF_MONTH), new LabelledItem(resources.getString(R.string.jour_mardi_gras), false));

        //carême
        Calendar calCareme = (Calendar) cal.clone();
        // -43 from the Monday is the Sunday 42 days before Easter Sunday, which is 18 February in
        // 2024.
        calCareme.add(Calendar.DAY_OF_MONTH, -43);
        result.append(10000*year+calCareme.get(Calendar.MONTH)*100+calCareme.get(Calendar.DAY_OF_MONTH), new LabelledItem(resources.getString(R.string.jour_careme), false));

        //jour de l'Ascension : 39 jours après PAQUES (= Pâques + 5 semaines + 4 jours)
        Calendar calAscension = new GregorianCalendar(year, d-1, e+1);
        // This is rebuilt from d and e rather than cloned, but it gives the same Easter Monday.
        // +38 lands on the Thursday 39 days after Easter Sunday, which is 9 May in 2024.
        calAscension.add(Calendar.DAY_OF_MONTH, +38);
        result.append(10000*year+calAscension.get(Calendar.MONTH)*100+calAscension.get(Calendar.DAY_OF_MONTH), new LabelledItem(resources.getString(R.string.ascension), true));

        //lundi de PENTECOTE : 50 jours après Pâques
        Calendar calPenthecote = new GregorianCalendar(year, d-1, e+1);
        // +49 from Easter Monday is the Monday 50 days after Easter Sunday, which is 20 May in
        // 2024.
        calPenthecote.add(Calendar.DAY_OF_MONTH, +49);
        result.append(10000*year+calPenthecote.get(Calendar.MONTH)*100+calPenthecote.get(Calendar.DAY_OF_MONTH), new LabelledItem(resources.getString(R.string.lundiPentecote), true));

        //fête des mères : dernier dimanche de mai, sauf si c'est Pentecote, alors ça se décale d'un dimanche
        Calendar calMother = new GregorianCalendar(year, 5-1, 31);
        // Walking back from 31 May always stops between 25 and 31 May.
        while (Calendar.SUNDAY != calMother.get(Calendar.DAY_OF_WEEK)) {
            //tant que vous n'êtes pas Dimanche
            calMother.add(Calendar.DAY_OF_MONTH, -1);
        }
        //dimanche de Pentecôte : la veille du lundi de Pentecôte
        Calendar calDimanchePentecote = (Calendar) calPenthecote.clone();
        // This is only used for the Mother's Day check below.
        calDimanchePentecote.add(Calendar.DAY_OF_MONTH, -1);
        // Only month*100+day is compared, because both calendars are in the same year. If the last
        // Sunday of May is Pentecost Sunday, adding 7 days gives the first Sunday of June. In 2024
        // the last Sunday is 26 May and Pentecost Sunday is 19 May, so nothing shifts.
        if (calMother.get(Calendar.MONTH)*100+calMother.get(Calendar.DAY_OF_MONTH) == calDimanchePentecote.get(Calendar.MONTH)*100+calDimanchePentecote.get(Calendar.DAY_OF_MONTH)) {
            calMother.add(Calendar.DAY_OF_MONTH, +7);
        }
        result.append(10000*year+calMother.get(Calendar.MONTH)*100+calMother.get(Calendar.DAY_OF_MONTH), new LabelledItem(resources.getString(R.string.feteDesMeres), false));

        //fête des pères : troisième dimanche de juin
        Calendar calPere = new GregorianCalendar(year, 6-1, 15);
        // Walking forward from 15 June stops on the first Sunday from 15 to 21 June, which is
        // always the third Sunday; in 2024 that is 16 June.
        while (Calendar.SUNDAY != calPere.get(Calendar.DAY_OF_WEEK)) {
            //tant que vous n'êtes pas Dimanche
            calPere.add(Calendar.DAY_OF_MONTH, +1);
        }
        result.append(10000*year+calPere.get(Calendar.MONTH)*100+calPere.get(Calendar.DAY_OF_MONTH), new LabelledItem(resources.getString(R.string.feteDesPeres), false));

        // Season entries exist only from 2016 on and use the 0-11 month scheme, so 200 is March
        // and 500 is June. Each starts on a default day, and only the years listed below shift it
        // by one. For example, 2024 gives a summer key of 20240520.
        if (year >= 2016) {
            //équinoxe de printemps le 20 mars
            int printempsDate = 10000 * year + 200 + 20;
            //solstice d'été le 20 ou 21 juin
            int etedate = 10000 * year + 500 + 21;
            //équinoxe d'automne le 22 ou 23 septembre
            int automneDate = 10000 * year + 800 + 22;
            //solstice d'hiver le 21 ou 22 décembre
            int hiverDate = 10000 * year + 1100 + 21;

            if (year == 2016 || year == 2020 || year == 2024) {
                //en 2016, 2020 et 2024 l'été est le 20 juin
                etedate -= 1;
            }
            if (year == 2018 || year == 2019 || year == 2022 || year == 2023) {
                //en 2018, 2019, 2022 et 2023 l'automne est le 23 septembre
                automneDate += 1;
            }
            if (year == 2019 || year == 2023) {
                //en 2019 et 2023 l'hiver est le 22 décembre
                hiverDate += 1;
            }
            // These are appended last, so a season key that matches an earlier entry replaces its
            // label.
            result.append(printempsDate, new LabelledItem(resources.getString(R.string.printemps), false));
            result.append(etedate, new LabelledItem(resources.getString(R.string.ete), false));
            result.append(automneDate, new LabelledItem(resources.getString(R.string.automne), false));
            result.append(hiverDate, new LabelledItem(resources.getString(R.string.hiver), false));
        }

        return result;
    }

    /**
     * The month is 0-11, as in getHolidays. That month's resource string is split on ';' into one
     * entry per item, and any other month value gives an empty array. String.split drops trailing
     * empty strings, so a final ';' adds no entry.
     */
    public static String[] getFetes(Resources r, int month) {
        if (0 == month) return r.getString(R.string.fetes1).split(";");
        if (1 == month) return r.getString(R.string.fetes2).split(";");
        if (2 == month) return r.getString(R.string.fetes3).split(";");
        if (3 == month) return r.getString(R.string.fetes4).split(";");
        if (4 == month) return r.getString(R.string.fetes5).split(";");
        if (5 == month) return r.getString(R.string.fetes6).split(";");
        if (6 == month) return r.getString(R.string.fetes7).split(";");
        if (7 == month) return r.getString(R.string.fetes8).split(";");
        if (8 == month) return r.getString(R.string.fetes9).split(";");
        if (9 == month) return r.getString(R.string.fetes10).split(";");
        if (10 == month) return r.getString(R.string.fetes11).split(";");
        if (11 == month) return r.getString(R.string.fetes12).split(";");
        return new String[0];
    }

    /**
     * Keys here use month 1-12 (1+MONTH), unlike getHolidays. The last Sunday of March 2024, which
     * is 31 March, becomes 20240331, not 20240231. The two entries fall in different months, so
     * put never overwrites one with the other.
     */
    public static SparseArray<LabelledItem> getDaylightSavingChanges(Resources r, int year) {
        SparseArray<LabelledItem> labelledItems = new SparseArray<>();

        //dernier dimanche de mars
        Calendar cal = new GregorianCalendar(year, 3-1, 31);
        // Walking back from the 31st stops on the month's last Sunday, which falls between the
        // 25th and the 31st.
        while (Calendar.SUNDAY != cal.get(Calendar.DAY_OF_WEEK)) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        LabelledItem changement = new LabelledItem(r.getString(R.string.changement_heure_plus_un), false);
        labelledItems.put(year*10000+(1+cal.get(Calendar.MONTH))*100+cal.get(Calendar.DAY_OF_MONTH), changement);

        //dernier dimanche d'octobre
        cal = new GregorianCalendar(year, 10-1, 31);
        // The same walk for October gives 27 October in 2024.
        while (Calendar.SUNDAY != cal.get(Calendar.DAY_OF_WEEK)) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        changement = new LabelledItem(r.getString(R.string.changement_heure_moins_un), false);
        labelledItems.put(year*10000+(1+cal.get(Calendar.MONTH))*100+cal.get(Calendar.DAY_OF_MONTH), changement);

        return labelledItems;
    }

    /**
     * Runs only while the migration flag is false or absent. It first replaces the reminders in
     * calendarState with an empty map, so earlier reminders are dropped even if no zone is
     * enabled. Zones C, B and A default to shown when HolidayLocales.isFrench reports the device
     * locale as French, and all others default to hidden. Each shown zone is added in the order
     * written, with its stored colour or else a default from the resources.
     */
    public static void addVacations(SharedPreferences mSharedPreferences, Resources r, Locale deviceLocale, CalendarState calendarState) {
        if (!mSharedPreferences.getBoolean("migration_vacances_to_calendrier", false)) {
            calendarState.setReminders(new HashMap<>());
            if (mSharedPreferences.getBoolean("PREF_DISPLAY_VACANCES_ZONE_C", HolidayLocales.isFrench(deviceLocale))) {
                // The colour key is derived from the display key. Color.parseColor throws
                // IllegalArgumentException if the resource does not hold a valid colour string.
                int color = mSharedPreferences.getInt(ColorCheckboxPreference.colorKeyFor("PREF_DISPLAY_VACANCES_ZONE_C"), Color.parseColor(r.getString(R.string.colorVacancesZoneC)));
                EventUtils.addZone(r, R.array.zoneCVacances, calendarState, color);
            }
            if (mSharedPreferences.getBoolean("PREF_DISPLAY_VACANCES_ZONE_B", HolidayLocales.isFrench(deviceLocale))) {
                int color = mSharedPreferences.getInt(ColorCheckboxPreference.colorKeyFor("PREF_DISPLAY_VACANCES_ZONE_B"), Color.parseColor(r.getString(R.string.colorVacancesZoneB)));
                EventUtils.addZone(r, R.array.zoneBVacances, calendarState, color);
            }
            if (mSharedPreferences.getBoolean("PREF_DISPLAY_VACANCES_ZONE_A", HolidayLocales.isFrench(deviceLocale))) {
                int color = mSharedPreferences.getInt(ColorCheckboxPreference.colorKeyFor("PREF_DISPLAY_VACANCES_ZONE_A"), Color.parseColor(r.getString(R.string.colorVacancesZoneA)));
                EventUtils.addZone(r, R.array.zoneAVacances, calendarState, color);
            }
            // Parsed once and used as the default colour for every zone below, even when none of
            // them is shown.
            int autreZoneColor = Color.parseColor(r.getString(R.string.colorVacancesZoneAutre));
            if (mSharedPreferences.getBoolean("PREF_DISPLAY_VACANCES_ZONE_CORSE", false)) {
                int color = mSharedPreferences.getInt(ColorCheckboxPreference.colorKeyFor("PREF_DISPLAY_VACANCES_ZONE_CORSE"), autreZoneColor);
                EventUtils.addZone(r, R.array.zoneCorseVacances, calendarState, color);
            }
            if (mSharedPreferences.getBoolean("PREF_DISPLAY_VACANCES_ZONE_GUADELOUPE", false)) {
                int color = mSharedPreferences.getInt(ColorCheckboxPreference.colorKeyFor("PREF_DISPLAY_VACANCES_ZONE_GUADELOUPE"), autreZoneColor);
                EventUtils.addZone(r, R.array.zoneGuadeloupeVacances, calendarState, color);
            }
            if (mSharedPreferences.getBoolean("PREF_DISPLAY_VACANCES_ZONE_GUYANE", false)) {
                int color = mSharedPreferences.getInt(ColorCheckboxPreference.colorKeyFor("PREF_DISPLAY_VACANCES_ZONE_GUYANE"), autreZoneColor);
                EventUtils.addZone(r, R.array.zoneGuyaneVacances, calendarState, color);
            }
            if (mSharedPreferences.getBoolean("PREF_DISPLAY_VACANCES_ZONE_MARTINIQUE", false)) {
                int color = mSharedPreferences.getInt(ColorCheckboxPreference.colorKeyFor("PREF_DISPLAY_VACANCES_ZONE_MARTINIQUE"), autreZoneColor);
                EventUtils.addZone(r, R.array.zoneMartiniqueVacances, calendarState, color);
            }
            if (mSharedPreferences.getBoolean("PREF_DISPLAY_VACANCES_ZONE_MAYOTTE", false)) {
                int color = mSharedPreferences.getInt(ColorCheckboxPreference.colorKeyFor("PREF_DISPLAY_VACANCES_ZONE_MAYOTTE"), autreZoneColor);
                EventUtils.addZone(r, R.array.zoneMayotteVacances, calendarState, color);
            }
            if (mSharedPreferences.getBoolean("PREF_DISPLAY_VACANCES_ZONE_NC", false)) {
                int color = mSharedPreferences.getInt(ColorCheckboxPreference.colorKeyFor("PREF_DISPLAY_VACANCES_ZONE_NC"), autreZoneColor);
                EventUtils.addZone(r, R.array.zoneNCVacances, calendarState, color);
            }
            if (mSharedPreferences.getBoolean("PREF_DISPLAY_VACANCES_ZONE_PF", false)) {
                int color = mSharedPreferences.getInt(ColorCheckboxPreference.colorKeyFor("PREF_DISPLAY_VACANCES_ZONE_PF"), autreZoneColor);
                EventUtils.addZone(r, R.array.zonePFVacances, calendarState, color);
            }
            if (mSharedPreferences.getBoolean("PREF_DISPLAY_VACANCES_ZONE_REUNION", false)) {
                int color = mSharedPreferences.getInt(ColorCheckboxPreference.colorKeyFor("PREF_DISPLAY_VACANCES_ZONE_REUNION"), autreZoneColor);
                EventUtils.addZone(r, R.array.zoneReunionVacances, calendarState, color);
            }
            if (mSharedPreferences.getBoolean("PREF_DISPLAY_VACANCES_ZONE_SPEM", false)) {
                int color = mSharedPreferences.getInt(ColorCheckboxPreference.colorKeyFor("PREF_DISPLAY_VACANCES_ZONE_SPEM"), autreZoneColor);
                EventUtils.addZone(r, R.array.zoneSPEMVacances, calendarState, color);
            }
            if (mSharedPreferences.getBoolean("PREF_DISPLAY_VACANCES_ZONE_WF", false)) {
                int color = mSharedPreferences.getInt(ColorCheckboxPreference.colorKeyFor("PREF_DISPLAY_VACANCES_ZONE_WF"), autreZoneColor);
                EventUtils.addZone(r, R.array.zoneWEFVacances, calendarState, color);
            }
        }
    }
}
