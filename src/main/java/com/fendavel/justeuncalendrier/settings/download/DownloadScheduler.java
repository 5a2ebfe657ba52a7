package com.fendavel.justeuncalendrier.settings.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.fendavel.foot.FootConfig;
import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.error.ExceptionLog;

/**
 * Classe chargée d'automatiser le téléchargement d'un certain type de données, selon des critères de délai
 */
public abstract class DownloadScheduler
        implements FilePrefixProvider {

    private String key;

    private CalendarDownloadTask.DownloadListener listener;

    // intervalle entre 2 téléchargements
    abstract protected long getIntervalMinutes();

    // délai minimal entre 2 tentatives de téléchargements
    abstract protected long getMinDelayMinutes();

    abstract protected Class<? extends CalendarDownloadTask> getTaskClass();

    /**
     * Example: prefix "calendar_data_", key "fr" and suffix S give "calendar_data__fr_S". An empty
     * key gives "calendar_data__S".
     */
    protected String keyFor(String suffix) {
        String prefix = getFilePrefix();
        if (!TextUtils.isEmpty(key)) {
            prefix+="_"+key;
        }
        return prefix+"_"+suffix;
    }

    /**
     * Initie un téléchargement si nécessaire
     *
     * @param forceDownload         force le téléchargement (même s'il est trop tôt)
     * @param alsoScheduleIfTooSoon réalisera le téléchargement de tout façon si suffisament tôt depuis la dernière tentative de téléchargement
     * @param startDownloadNow      Si true, démarre le téléchargement immédiatement
     * @return true si le téléchargement a déjà été initié ou va être initié
     */
    public boolean downloadIfDue(Context context, boolean forceDownload, boolean alsoScheduleIfTooSoon, boolean startDownloadNow) {
        final long now = com.fendavel.common.CalendarUtils.dateToLong(null);
        final SharedPreferences pref = CalendarUtils.getPreferences(context,0);

        // 0 means no download was ever started or completed under this key.
        long lastStartedDL = pref.getLong(keyFor(FootConfig.startDownloadKey), 0);
        long lastSuccessDL = pref.getLong(keyFor(FootConfig.downloadDoneKey), 0);
        long differenceMinutesDepuisLastDownload = com.fendavel.common.CalendarUtils.minutesBetween(now, lastStartedDL);
        long differenceMinutesDepuisLastSuccessDL = com.fendavel.common.CalendarUtils.minutesBetween(now, lastSuccessDL);

        // calcul si l'on doit télécharger ou pas
        boolean start = false;

        // The branches are tested in order and the first match wins. A key never started always
        // downloads, even when forced.
        if (lastStartedDL == 0) {
            // jamais téléchargé : quoi qu'il arrive on fait un premier dl
            start = true;
            Log.d("DOWNLOAD", "Download demandé (" + key + ") : nouveau download");
        } else if (!forceDownload && differenceMinutesDepuisLastDownload > getIntervalMinutes()) {
            // on ne force pas et barrière de temps atteinte
            start = true;
            Log.d("DOWNLOAD", "Download demandé (" + key + ") : plus de " + getIntervalMinutes() + " minutes passées depuis " + lastStartedDL + " (forceDownload=" + forceDownload + ")");

            // démarrage DL passé mais pas terminé OU date échue ET on force le dl
        } else if ( (lastSuccessDL == 0) && (differenceMinutesDepuisLastDownload > getMinDelayMinutes()) ) {
        // on ne dl pas souvent les données du calendriers en "échec" éventuel
            start = true;
            Log.d("DOWNLOAD", "Download demandé (" + key + ") : jamais réussi, plus de " + getMinDelayMinutes() + " minutes passées depuis " + lastStartedDL + " (forceDownload=" + forceDownload + ")");

            // date échue ET on force le dl
        } else if (forceDownload && differenceMinutesDepuisLastDownload > getMinDelayMinutes()) {
            // on ne dl pas souvent
            start = true;
            Log.d("DOWNLOAD", "Download demandé (" + key + ") : plus de " + getMinDelayMinutes() + " minutes passées depuis " + lastStartedDL + " (forceDownload=" + forceDownload + ")");

        } else if (alsoScheduleIfTooSoon) {
            // quoiqu'il arrive si l'on ne dl pas : on lance tout de suite
            start = true;
            Log.d("DOWNLOAD", "Download demandé (" + key + ") sans vérification délai minimum");
        } else {
            Log.d("DOWNLOAD", "Pas de Download demandé (" + key + ") : moins de " + getIntervalMinutes() + " minutes passées depuis " + lastStartedDL + " (forceDownload=" + forceDownload + ", differenceMinutesDepuisLastDownload=" + differenceMinutesDepuisLastDownload + ")");
        }

        // With startDownloadNow false, only the decision is returned. Nothing runs and no listener
        // is called.
        if (startDownloadNow) {
            if (start) {
                runDownloadTask(context);
            } else if (listener != null) {
                // rien à télécharger : remonté d'un "success" quand même
                listener.onSuccess(key, "");
            }
        }
        return start;
    }

    private void runDownloadTask(Context context) {
        try {
            // The task class needs a public no-argument constructor. Any failure is logged only,
            // and onFinished is then not called.
            CalendarDownloadTask task = getTaskClass().newInstance();
            task.setup(context, false, key);
            task.setListener(listener);
            task.execute();

            // Called as soon as execute() returns, not when the task has completed.
            if (listener != null) {
                listener.onFinished();
            }
        } catch (Exception e) {
            ExceptionLog.logException(context, e);
        }
    }

    /**
     * Listener du download
     */
    public void setListener(CalendarDownloadTask.DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Download synchronisé
     */
    public String downloadSync(Context context) {
        String dl = "";
        try {
            CalendarDownloadTask task = getTaskClass().newInstance();
            task.setup(context, false, key);
            // Reads only what is already stored locally. Any exception gives "".
            dl = task.readLocalData();
        } catch (Exception e) {
            ExceptionLog.logException(context, e);
        }
        return dl;
    }

    /**
     * Clef d'accès au téléchargement
     */
    public void setKey(String key) {
        this.key = key;
    }
}
