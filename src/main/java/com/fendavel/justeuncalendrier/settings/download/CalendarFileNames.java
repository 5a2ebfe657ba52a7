/*
 * Local file names; "__CODE__" in the pattern is replaced by the calendar code.
 */
package com.fendavel.justeuncalendrier.settings.download;

public class CalendarFileNames {

    public static String CALENDAR_LIST_FILE="calendar_list.txt";

    public static String CALENDAR_FILE_PATTERN="calendar___CODE__.txt";

}
