/*
 * Decides when the football data is fetched and how it is kept. downloadIfNeeded compares the
 * current time with the start of the last attempt and, when enough time has passed, starts a
 * FootDownloadTask. On success that task calls saveFile to write the text to private storage. Both
 * steps record their outcome as timestamps in shared preferences under the FootConfig keys.
 */
package com.fendavel.foot;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.fendavel.common.CalendarUtils;
import com.fendavel.common.ErrorEnum;

import java.io.FileOutputStream;

public class FootDataStore {

    /**
     * Always uses the first configured URL. execute hands the work to AsyncTask, so this call
     * returns at once.
     */
    public static void downloadFoot(Context context, boolean showToast) {

        String downloadUrl = FootConfig.downloadUrls[0];


        new FootDownloadTask(context, downloadUrl,showToast).execute();

    }

    /**
     * Null or empty data is skipped entirely: no file is written, no timestamp is recorded, and
     * null is returned.
     */
    public static ErrorEnum saveFile(Context context, String data) {

        ErrorEnum erreur = null;
        if (!TextUtils.isEmpty(data)) {

            // MODE_PRIVATE replaces any earlier file, so the loader always reads the latest full
            // download.
            try (FileOutputStream outputStream = context.openFileOutput(FootConfig.localFileName, Context.MODE_PRIVATE)) {
                // getBytes uses the default charset, the same one FootDataLoader's
                // InputStreamReader decodes with.
                outputStream.write(data.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
                erreur = ErrorEnum.DOWNLOAD_FILE_SAVE_INTERNAL_STORAGE;
                erreur.setException(e);
            }

            SharedPreferences preferences = com.fendavel.justeuncalendrier.common.CalendarUtils.getPreferences(context, 0);
            long timeEnd = CalendarUtils.dateToLong(null);

            if (erreur == null) {
                Log.d("FOOT", "File saved, size=" + data.length());
                // The done and fail keys here record the end of the save, unlike the task's keys,
                // which record its start.
                preferences.edit().putLong(FootConfig.saveFileDoneKey, timeEnd).apply();
            } else {
                Log.e("FOOT", "File save error, size=" + data.length());
                preferences.edit().putLong(FootConfig.saveFileFailKey, timeEnd).apply();
            }

        }
        return erreur;
    }

    /**
     * A zero stored start time means no download was ever started. Without force, a download needs
     * more than 240 minutes since the last start; with force, more than one. The start time is
     * written when the task begins, so a failed or running attempt also holds off the next one.
     */
    public static void downloadIfNeeded(Context context, boolean forceDownload) {

        long timeNow = CalendarUtils.dateToLong(null);

        SharedPreferences preferences = com.fendavel.justeuncalendrier.common.CalendarUtils.getPreferences(context, 0);
        long lastTimeDownloadStart = preferences.getLong(FootConfig.startDownloadKey, 0);
        long differenceMinutesDepuisLastDownload = CalendarUtils.minutesBetween(timeNow, lastTimeDownloadStart);

        if (lastTimeDownloadStart == 0) {
            Log.d("FOOT", "Download demandé : nouveau download");
            // forceDownload is passed as showToast, so only forced downloads report their outcome
            // in a toast.
            downloadFoot(context, forceDownload);
        } else if (!forceDownload && differenceMinutesDepuisLastDownload > (4 * 60)) {
            //4H
            Log.d("FOOT", "Download demandé : plus de 240 minutes passées depuis " + lastTimeDownloadStart + " (forceDownload=" + forceDownload + ")");
            downloadFoot(context, forceDownload);
        } else if (forceDownload && differenceMinutesDepuisLastDownload > 1) {
            Log.d("FOOT", "Download demandé : plus de 1 minutes passées depuis " + lastTimeDownloadStart + " (forceDownload=" + forceDownload + ")");
            downloadFoot(context, forceDownload);
        } else {
            Log.d("FOOT", "Pas de Download demandé : moins de 240 minutes passées depuis " + lastTimeDownloadStart + " (forceDownload=" + forceDownload + ", differenceMinutesDepuisLastDownload=" + differenceMinutesDepuisLastDownload + ")");
        }

    }
}
