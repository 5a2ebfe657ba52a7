package com.fendavel.justeuncalendrier.settings.download;

/**
 * Classe chargée d'automatiser le téléchargement de la liste des calendriers
 */
public class CalendarListScheduler
        extends DownloadScheduler {

    @Override
    // toutes les ~30 jours
    protected long getIntervalMinutes() {
        // 30 × 24 × 60 = 43200 minutes, so about 30 days between scheduled refreshes of the list.
        return 30 * 24 * 60;
    }

    @Override
    // toutes les ~1 minutes
    protected long getMinDelayMinutes() {
        return 1;
    }

    @Override
    protected Class<? extends CalendarDownloadTask> getTaskClass() {
        return CalendarListDownloadTask.class;
    }

    @Override
    public String getFilePrefix() {
        // Has no trailing "_", unlike CalendarDataScheduler, so list keys read "calendar_list_…".
        return "calendar_list";
    }
}
