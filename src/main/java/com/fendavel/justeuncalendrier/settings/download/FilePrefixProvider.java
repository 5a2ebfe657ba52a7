/*
 * Supplies the prefix that CalendarDownloadTask puts at the start of its preference keys.
 */
package com.fendavel.justeuncalendrier.settings.download;

public interface FilePrefixProvider {

    String getFilePrefix();

}
