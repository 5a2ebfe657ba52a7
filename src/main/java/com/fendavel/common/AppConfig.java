/*
 * Holds app-wide constants: the web-service and theme-download base URLs and the preference key
 * that marks the first launch.
 */
package com.fendavel.common;

public class AppConfig {

    public static String wsBaseUrl = "http://ws.calendar.example/";
    public static String themesBaseUrl = "http://calendar.example/dl/cal/themes/";
    public static String firstLaunchPrefKey = "PREF_NOT_FIRST_LAUNCH";

}
