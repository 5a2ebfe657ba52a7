/*
 * Fetches a zip from the given URL on a background thread and joins the bytes of every entry into
 * one string. It checks that the string starts with START and ends with END, then hands it to
 * FootDataStore.saveFile. The start time is written to preferences first, then the same time again
 * under the done or fail key. When showToast is set, the outcome is shown on the main thread after
 * a one-second delay.
 */
package com.fendavel.foot;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fendavel.common.AnalyticsTracker;
import com.fendavel.common.CalendarUtils;
import com.fendavel.common.ErrorEnum;
import com.fendavel.justeuncalendrier.pro.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.zip.ZipInputStream;

public class FootDownloadTask extends AsyncTask<String, Void, String> {
    private final Context context;
    private final String url;
    private final boolean showToast;

    public FootDownloadTask(Context context, String url,boolean showToast) {
        this.url = url;
        this.context = context;
        this.showToast = showToast;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        // Runs on the worker thread. The returned text is passed to onPostExecute.
        return downloadFile(params);
    }

    protected String downloadFile(String... params) {
        long timeStart = CalendarUtils.dateToLong(null);
        SharedPreferences preferences = com.fendavel.justeuncalendrier.common.CalendarUtils.getPreferences(context, 0);
        // Written before any network work, so downloadIfNeeded sees this attempt even if it later
        // fails or is still running.
        preferences.edit().putLong(FootConfig.startDownloadKey, timeStart).apply();

        long start = new Date().getTime();
        ErrorEnum erreur = null;
        String data = "";
        try {
            URL url = new URL(this.url);

            // Every entry goes into the same buffer, so a zip holding several files yields their
            // contents back to back.
            ByteArrayOutputStream unzipped = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];

            try (ZipInputStream zipStream = new ZipInputStream(url.openStream())) {
                while (zipStream.getNextEntry() != null) {


                    int count = 0;
                    // read returns -1 at the end of the current entry, which moves on to
                    // getNextEntry.
                    while ((count = zipStream.read(buffer, 0, buffer.length)) >= 0) {
                        // lecture du fichier contenu dans le ZIP
                        unzipped.write(buffer, 0, count);
                    }

                }
            }
            // trim drops surrounding whitespace, so a trailing newline does not break the END
            // check.
            data = unzipped.toString().trim();


        } catch (MalformedURLException e) {
            // Caught before the general case, since MalformedURLException is itself an IOException
            // and would otherwise land in the generic branch.
            erreur = ErrorEnum.DOWNLOAD_FILE_MALFORMEDURLEXCEPTION;
            erreur.setException(e);
            e.printStackTrace();
        } catch (Exception e) {
            erreur = ErrorEnum.DOWNLOAD_FILE_EXCEPTION;
            erreur.setException(e);
            e.printStackTrace();
        }

        // After a network failure data is still empty and both checks are skipped, which keeps the
        // earlier error.
        if (erreur == null && !data.startsWith("START")) {
            erreur = ErrorEnum.DOWNLOAD_FILE_INCORRECT_VALIDATION;
            String dataStart = data;
            // Text longer than 20 characters is logged as its first 19; shorter text is logged
            // whole.
            if (data.length() > 20) {
                dataStart = data.substring(0, 19);
            }

            Log.d("FOOT", "début fichier (" + data.length() + "o) = " + dataStart);
        }

        if (erreur == null && !data.endsWith("END")) {
            erreur = ErrorEnum.DOWNLOAD_FILE_INCORRECT_VALIDATION_END;
            String dataEnd = data;
            if (data.length() > 20) {
                // Logs only the last 20 characters of long text.
                dataEnd = data.substring(data.length() - 20, data.length());
            }

            Log.d("FOOT", "fin fichier (" + data.length() + "o) = " + dataEnd);
        }

        if (erreur == null) {
            AnalyticsTracker.getInstance().trackEvent("download", "file");

            Long end = new Date().getTime();
            Log.d("FOOT", "File download en " + (end - start) + "ms, size=" + data.length());

            // A save failure replaces the success, so the done key is written only once the file
            // is on disk.
            ErrorEnum saveFileError = FootDataStore.saveFile(context, data);
            if (saveFileError != null) {
                erreur = saveFileError;
            }
        } else {
            Log.d("FOOT", "File download error (" + erreur.id + "), size=" + data.length());
        }

        Resources resources = context.getResources();
        if (erreur == null) {
            // Both the done and the fail key store timeStart, when the attempt began, not when it
            // finished.
            preferences.edit().putLong(FootConfig.downloadDoneKey, timeStart).apply();

            if (showToast) {
                // Posted to the main looper because Toast needs a looper thread and this code runs
                // on the worker thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, resources.getString(R.string.foot_file_download_done), Toast.LENGTH_LONG).show();
                    }
                }, 1000);
            }
        } else {
            preferences.edit().putLong(FootConfig.downloadFailKey, timeStart).apply();
            if (showToast) {
                // Copied into a final local because the anonymous Runnable can only capture
                // effectively final variables.
                final ErrorEnum erreurFinal = erreur;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String suffixe = "";
                        // Only the generic exception branch, which covers network errors, appends
                        // the foot_file_download_fail_verif_internet text.
                        if (ErrorEnum.DOWNLOAD_FILE_EXCEPTION.equals(erreurFinal)) {
                            suffixe = resources.getString(R.string.foot_file_download_fail_verif_internet);
                        }
                        Toast.makeText(context, resources.getString(R.string.foot_file_download_fail) + " (" + erreurFinal.id + ")." + suffixe, Toast.LENGTH_LONG).show();
                    }
                }, 1000);
            }
        }

        // The text is returned even when validation failed, so a non-empty result does not mean
        // success.
        return data;
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    protected void handleResult(String result) {

        if (!TextUtils.isEmpty(result)) {
        }
    }
}
