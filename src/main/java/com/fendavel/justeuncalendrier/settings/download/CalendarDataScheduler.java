package com.fendavel.justeuncalendrier.settings.download;

/**
 * Classe chargée d'automatiser le téléchargement des dates des calendriers
 */
public class CalendarDataScheduler
        extends DownloadScheduler {

    @Override
    // toutes les ~30 jours
    protected long getIntervalMinutes() {
        // 30 × 24 × 60 = 43200 minutes, so about 30 days between scheduled downloads.
        return 30 * 24 * 60;
    }

    @Override
    // toutes les ~1 minutes
    protected long getMinDelayMinutes() {
        return 1;
    }

    @Override
    protected Class<? extends CalendarDownloadTask> getTaskClass() {
        return CalendarFileDownloadTask.class;
    }

    @Override
    public String getFilePrefix() {
        // Ends with "_", so keyFor produces a double underscore, for example
        // "calendar_data__fr_…".
        return "calendar_data_";
    }
}
