/*
 * Downloads the list of available calendars. Neither the URL nor the file name contains
 * "__CODE__", so it works with an empty code. The content is decrypted with the shared AesCrypto
 * key and iv, and preference keys start with "calendar_list".
 */
package com.fendavel.justeuncalendrier.settings.download;

import com.fendavel.common.ErrorEnum;
import com.fendavel.common.crypto.AesCrypto;

public class CalendarListDownloadTask extends CalendarDownloadTask {

    @Override
    public String getFilePrefix() {
        return "calendar_list";
    }

    @Override
    protected String getFileNameTemplate() {
        return CalendarFileNames.CALENDAR_LIST_FILE;
    }

    @Override
    protected String getDecryptKey() {
        return AesCrypto.key;
    }

    @Override
    protected String getDecryptIv() {
        return AesCrypto.iv;
    }

    @Override
    protected String getUrlTemplate() {
        return "http://downloads.example/dl/cal/calendar_list.zip";
    }

    @Override
    protected ErrorEnum getCheckError() {
        return null;
    }

}
