/*
 * Helpers that build preference file names for each widget and read or remove preferences while
 * swallowing exceptions.
 */
package com.fendavel.justeuncalendrier.settings.pref;

import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import java.util.Map;

public class PreferenceUtils {
        /**
         * INVALID_APPWIDGET_ID uses the base name alone, and any other id is appended to it, so id
         * 12 gives the base name followed by 12 and each widget gets its own file.
         */
        public static String getPrefsName(int appWidgetId) {
                return (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID ? "JusteUnCalendrierPrefsPro" : ("JusteUnCalendrierPrefsPro" + appWidgetId));
        }
        
        /**
         * Same scheme with "_THEME" after the base name, followed by the widget id for a real
         * widget.
         */
        public static String getThemePrefsName(int appWidgetId) {
                return (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID ? ("JusteUnCalendrierPrefsPro" + "_THEME") : ("JusteUnCalendrierPrefsPro_THEME" + appWidgetId));
        }

        /**
         * Finds the group stored under key and removes the preference with that same key from it.
         * Any exception, including one from a missing group, is caught and ignored.
         */
        public static void removePreference(Map<String, PreferenceGroup> prefs, String key) {
                try {
                        PreferenceGroup group = prefs.get(key);
                        Preference pref = group.findPreference(key);
                        if(group != null) {
                                group.removePreference(pref);
                        }
                } catch(Exception e){

                }

        }

        /**
         * Returns defaultValue when the key is absent, and an empty string if getString throws,
         * for example when the stored value is not a String.
         */
        public static String getStringSafe(SharedPreferences prefs, String key, String defaultValue) {
                String value = "";

                try {
                        value = prefs.getString(key, defaultValue);
                } catch(Exception e) {
                }

                return value;
        }
}
