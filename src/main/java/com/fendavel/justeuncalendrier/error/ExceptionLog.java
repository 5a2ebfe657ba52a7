/*
 * Saves the most recent exception to a private app file and reads it back. logException builds a
 * text block and passes it to writeFile. The block holds a timestamp, an optional comment, the
 * app's version name and code, and the stack trace. getLastException returns the file content
 * through readFile. Because the file is opened in MODE_PRIVATE, each write replaces the earlier
 * content, so only one exception is kept.
 */
package com.fendavel.justeuncalendrier.error;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ExceptionLog {
    /**
     * Write failures are only logged, so callers never get an IOException from saving.
     */
    private static void writeFile(final Context context, final String fichier, final String data) {
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fichier, context.MODE_PRIVATE))) {
            outputStreamWriter.write(data);
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Returns an empty string when the file is missing or unreadable. Otherwise each line is
     * re-joined with "\n", so non-empty content always ends with a newline.
     */
    private static String readFile(final Context context, final String fichier) {
        String result="";

        try {
            InputStream inputStream = context.openFileInput(fichier);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString).append("\n");
                }

                inputStream.close();
                result = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.d("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return result;
    }

    public static String getLastException(final Context context) {
        return readFile(context, "log_last_exception.txt");
    }

    /**
     * Overload with no comment; the header then holds only the timestamp and the version line.
     */
    public static void logException(final Context context, Exception e) {
        logException(context, e, null);
    }

    /**
     * The whole body is guarded, so a failure while building or saving the report is logged
     * instead of thrown back to the caller.
     */
    static public void logException(final Context context, Exception e, final String commentaire) {
        try {
            Calendar calendar = Calendar.getInstance();
            // The pattern gives a 14-digit timestamp with no separators, from year down to
            // seconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String date = sdf.format(calendar.getTime());

            // The comment line is added only when it is non-empty, so the header is the timestamp,
            // then the optional comment, then "versionName (versionCode)".
            date = !TextUtils.isEmpty(commentaire) ? date + "\n" + commentaire : date;

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            date += "\n" + pInfo.versionName + " (" + pInfo.versionCode + ")";

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The stack trace is printed into a StringWriter so it can be stored as text after the
            // header.
            e.printStackTrace(pw);

            ExceptionLog.writeFile(context, "log_last_exception.txt", date + "\n" + sw.toString());
            Log.e("ERRCAL", "last exception", e);
        }
        catch (Exception se) {
            Log.e("ERRCAL", "error saving last exception", se);
        }
    }
}
