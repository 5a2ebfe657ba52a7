/*
 * Static helpers that convert between Date, Calendar and the app's numeric date forms, format
 * dates for display, look up resources by name and check connectivity. Date-times travel as
 * yyyyMMddHHmm longs and days as yyyyMMdd-style ints. The ints from dateToDayInt and calendarToInt
 * use a zero-based month, while toDateInt keeps the month as given. Failed conversions return null
 * or 0 instead of throwing.
 */
package com.fendavel.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.format.DateUtils;

import com.fendavel.foot.FootConfig;
import com.fendavel.justeuncalendrier.settings.pref.ThemeConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CalendarUtils {

    /**
     * The two literals differ, so this always returns false and getDefaultThemeId always returns
     * ThemeConstants.defaultThemeId.
     */
    public static boolean isFootApp() {
        return "Calendrier".equals("Foot");
    }

    public static int getDefaultThemeId() {
        return isFootApp() ? FootConfig.defaultThemeId : ThemeConstants.defaultThemeId;
    }

    /**
     * Formats in the default time zone; a null date means now. For example, 15 March 2024 10:30
     * gives 202403151030.
     */
    public static long dateToLong(Date date) {
        if (date == null) {
            date = new Date();
        }
        return Long.valueOf(new SimpleDateFormat("yyyyMMddHHmm").format(date));
    }

    /**
     * Parses the digits as UTC, unlike longToLocalDate and the default-zone dateToLong, so a round
     * trip shifts by the zone offset. Returns null if parsing fails.
     */
    public static Date longToDate(long date) {
        Date d = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            d = format.parse("" + date);
        } catch (ParseException e) {
        }
        return d;
    }

    /**
     * Subtracting 100 makes the month zero-based to match calendarToInt: 15 March 2024 gives
     * 20240315 - 100 = 20240215. A null date throws inside the try, so the result is 0.
     */
    public static int dateToDayInt(Date date) {
        int day = 0;
        try {
            day = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(date));
            day = day - 100;
        } catch (Exception e) {
        }
        return day;
    }

    public static Integer calendarToInt(Calendar cal) {
        Integer date = 0;
        try {
            // Calendar.MONTH is zero-based, so 15 March 2024 gives 2024*10000 + 2*100 + 15 =
            // 20240215.
            date = (cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH));
        } catch (Exception e) {
            date = 0;
        }
        return date;
    }

    /**
     * Returns the absolute difference, so argument order does not matter. Both values are parsed
     * in the default zone, and if either fails to parse the result is 0. For example, 202403151030
     * and 202403151200 are 90 minutes apart.
     */
    public static long minutesBetween(long date_deb, long date_fin) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        long minutes = 0;
        Date d1, d2;
        try {
            d1 = format.parse("" + String.valueOf(date_deb));
            d2 = format.parse("" + String.valueOf(date_fin));
        } catch (ParseException e) {
            return minutes;
        }
        long diffInMillis = Math.abs(d2.getTime() - d1.getTime());
            minutes = TimeUnit.MILLISECONDS.toMinutes(diffInMillis);
        return minutes;
    }

    /**
     * The month is used as passed, with no zero-based shift, so compare results with calendarToInt
     * output only when the caller has already made that adjustment.
     */
    public static int toDateInt(int year, int month, int day) {
        return year*10000 + month*100 + day;
    }

    public static String formatDate(Context context, Date date) {
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE);
    }

    public static String formatTimestamp(Context context, long timestamp) {
        // The timestamp is in seconds, so it is scaled to milliseconds.
        return DateUtils.formatDateTime(context, timestamp*1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String formatTime(Context context, Date date) {
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * getIdentifier returns 0 for an unknown name, and getString then throws NotFoundException, so
     * a missing resource yields an empty string.
     */
    public static String getStringByName(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "string", context.getPackageName());
        String stored = "";

        try {
            stored = res.getString(id);
        } catch (Resources.NotFoundException e) {
        }

        return stored;
    }

    /**
     * Returns null when getDrawableId finds no resource (id 0) or when loading fails. On API 21
     * and later, the context theme is passed so themed attributes resolve.
     */
    public static Drawable getDrawableByName(Context context, String name) {
        Drawable drawable = null;
        int resId = getDrawableId(context,name);
        try {
            if (resId != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = context.getResources().getDrawable(resId, context.getTheme());
                } else {
                    drawable = context.getResources().getDrawable(resId);
                }
            }
        } catch (Exception e) {
            // ignore : no drawable found
        }
        return drawable;
    }

    public static int getDrawableId(Context context, String name) {
        // The name is lowercased first, because drawable resource names are lowercase.
        return context.getResources().getIdentifier(name.toLowerCase(), "drawable", context.getPackageName());
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check
        // if we are connected
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    public static Date longToLocalDate(long date) {
        Date d = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
            d = format.parse("" + date);
        } catch (ParseException e) {
        }
        return d;
    }

    /**
     * The time is dropped only when it formats as exactly "00:00", so a midnight value shows as a
     * date alone. The "12:00 AM" form is still appended. When both flags are false, the result is
     * an empty string.
     */
    public static String formatDateAndTime(Context context, Date dateTime, boolean withDate, boolean withTime) {
        String dateAndTime = "";
        if (withDate) {
            dateAndTime += formatDate(context,dateTime);
        }
        if (withTime) {
            String time = formatTime(context,dateTime);
            if (!"00:00".equals(time)) {
                dateAndTime += " " + time;
            }
        }
        return dateAndTime;
    }

    public static String toHexColor(int color) {
        // %08X prints the int as eight unsigned hex digits in ARGB order, so opaque green
        // 0xFF00FF00 gives "#FF00FF00".
        return String.format("#%08X",(0xFFFFFFFF & color));
    }

}
