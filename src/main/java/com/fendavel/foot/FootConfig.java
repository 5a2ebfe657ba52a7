/*
 * Holds the shared settings of the football data feature: where the data is fetched from and
 * stored, the preference keys that record download and save times, and a fixed map of league ids
 * per country key.
 */
package com.fendavel.foot;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FootConfig {


    public static String downloadUrls[] = {"http://files.example/dl/foot8f5g64htaaad.zip"};

    public static String localFileName = "data_foot.txt";

    public static String shownAtStartKey = "LAST_INFO_SHOWN_AT_START";


    /**
     * Built once in the static block and wrapped as unmodifiable, so put calls throw. The lists
     * come from Arrays.asList and are fixed-size.
     */
    public final static Map<String, List<String>> leaguesByCountry;
    public static Long timeoutSeconds = 30L;
    public static int defaultThemeId = 50;
    /**
     * These keys hold timestamps written by FootDownloadTask and FootDataStore.saveFile.
     * downloadIfNeeded reads startDownloadKey to space out attempts.
     */
    public static String startDownloadKey = "LAST_START_DOWNLOAD_YYYYMMDDHHMM";
    public static String downloadDoneKey = "LAST_DOWNLOAD_YYYYMMDDHHMM";
    public static String saveFileDoneKey = "LAST_SAVE_FILE_YYYYMMDDHHMM";
    public static String downloadFailKey = "LAST_FAIL_DOWNLOAD_YYYYMMDDHHMM";
    public static String saveFileFailKey = "LAST_FAIL_SAVE_FILE_YYYYMMDDHHMM";


    static {
        Map<String, List<String>> aMap = new HashMap<>();
        aMap.put("FR", Arrays.asList("1", "2"));

        leaguesByCountry = Collections.unmodifiableMap(aMap);

    }
}
