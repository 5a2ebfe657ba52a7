/*
 * Downloads the data of one calendar. The URL and the file name both carry the calendar code, so
 * setup needs a non-empty code. The content is decrypted with the shared AesCrypto key and iv,
 * there is no extra check, and preference keys use the "calendar_data_" prefix.
 */
package com.fendavel.justeuncalendrier.settings.download;

import com.fendavel.common.ErrorEnum;
import com.fendavel.common.crypto.AesCrypto;

public class CalendarFileDownloadTask extends CalendarDownloadTask {

    @Override
    protected String getUrlTemplate() {
        return "http://downloads.example/dl/cal/cal/__CODE__.zip";
    }

    @Override
    protected ErrorEnum getCheckError() {
        return null;
    }

    @Override
    protected String getFileNameTemplate() {
        return CalendarFileNames.CALENDAR_FILE_PATTERN;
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
    public String getFilePrefix() {
        return "calendar_data_";
    }

}
