/*
 * Shared theme constants: themeIds lists 2, 3 and 4, the default id 1 is outside that list, and
 * themeDetailKeys holds the theme detail preference keys.
 */
package com.fendavel.justeuncalendrier.settings.pref;

import java.util.Arrays;
import java.util.List;

public class ThemeConstants {
    public static List<Integer> themeIds = Arrays.asList(2, 3, 4);
    public static String[] themeDetailKeys = {"pref_theme_detail_day", "pref_theme_detail_today", "pref_theme_detail_ferie", "pref_theme_detail_weekend1", "pref_theme_detail_weekend2", "pref_theme_detail_month", "pref_theme_detail_header", "pref_theme_detail_app"};
    public static int defaultThemeId = 1;
}
