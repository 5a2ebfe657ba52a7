/*
 * Parses the football data file into the calendar state, only while the state holds no events. It
 * reads the downloaded file from internal storage and falls back to the bundled raw resource when
 * that cannot be opened. Lines form a small state machine: a "_" line announces a header, the next
 * line gives country;league, and the lines after it give home;away;timestamp matches until the
 * next "_". Each valid match registers both team ids under the joined league key and, unless
 * countOnly, adds the event under a day index.
 */
package com.fendavel.foot;

import android.content.Context;
import android.util.Log;

import com.fendavel.foot.format.FootLabels;
import com.fendavel.foot.objet.FootEvenement;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.pro.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

public class FootDataLoader {

    public static void loadEvents(Context context, CalendarState state, boolean countOnly) {

        // With countOnly the events stay empty, so every call parses the file again. Clearing the
        // ids map first keeps those reruns from mixing old and new ids.
        if (state.footData.evenements.isEmpty()) {
            state.footData.getIdsByKey().clear();

            long timeStart = new Date().getTime();
            String lastPays = null;
            String lastLigue = null;

            // File timestamps are read as UTC, but sdfJour formats the day in the device's default
            // zone. A match near midnight UTC can therefore land on a neighbouring day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat sdfJour = new SimpleDateFormat("yyyyMMdd");

            BufferedReader bufferedReader = null;


            try {
                // Throws when no download has been saved yet. The exception is swallowed, and
                // bufferedReader stays null to trigger the fallback.
                FileInputStream fis = context.openFileInput(FootConfig.localFileName);
                InputStreamReader is = new InputStreamReader(fis);
                bufferedReader = new BufferedReader(is);
            } catch (Exception e) {

            }

            // no downloaded file: fall back to the bundled data
            if (bufferedReader == null) {
                try {
                    InputStream fis = context.getResources().openRawResource(R.raw.data_init);
                    InputStreamReader is = new InputStreamReader(fis);
                    bufferedReader = new BufferedReader(is);
                } catch (Exception e) {

                }
            }


            try {

                // If the raw resource also failed to open, nothing is parsed and only the timing
                // log runs.
                if (bufferedReader != null) {

                    String line;
                    boolean isInfoLigue = false;
                    boolean isMenuLigue = false;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Match lines only count after a header, because isInfoLigue starts false.
                        // Any match lines before the first "_" are therefore ignored.
                        if ("_".equals(line)) {
                            isInfoLigue = false;
                            isMenuLigue = true;
                        } else if (isMenuLigue) {
                            String[] info = line.split(";");
                            if (info.length >= 2) {
                                try {
                                    lastPays = info[0];
                                    lastLigue = info[1];
                                } catch (Exception e) {
                                    Log.e("FOOT", "erreur traitement fichier data local (infoLigue)");
                                }
                            }
                            isInfoLigue = true;
                            isMenuLigue = false;
                        }else if (isInfoLigue) {

                            String[] info = line.split(";");
                            // Lines with fewer than three fields are skipped silently, and fields
                            // past the third are ignored.
                            if (info.length >= 3) {


                                // A non-numeric id or timestamp throws NumberFormatException. It
                                // is logged, and only that line is dropped.
                                try {
                                    Integer equipeDom = Integer.parseInt(info[0]);
                                    Integer equipeExt = Integer.parseInt(info[1]);
                                    Long ts = Long.parseLong(info[2]);
                                    Date d = null;
                                    try {
                                        // The number is turned back into text for yyyyMMddHHmm
                                        // parsing. SimpleDateFormat is lenient by default, so
                                        // out-of-range fields roll over rather than fail.
                                        d = sdf.parse("" + ts);
                                    } catch (ParseException e) {

                                    }

                                    if (d != null) {

                                        // The title is built from the numeric ids, e.g. "12 vs 7".
                                        FootEvenement fe = new FootEvenement(equipeDom + " vs " + equipeExt);
                                        fe.homeTeamId = equipeDom;
                                        fe.awayTeamId = equipeExt;
                                        fe.countryKey = lastPays;
                                        fe.leagueKey = lastLigue;
                                        fe.date = d;
                                        Integer index = null;
                                        try {
                                            // Subtracting 100 lowers the month digits by one,
                                            // giving yyyyMMdd with a zero-based month: yyyy0316
                                            // becomes yyyy0216, and yyyy0101 becomes yyyy0001.
                                            index = -100 + Integer.parseInt(sdfJour.format(d));
                                        } catch (Exception e) {

                                        }

                                        if (index != null) {


                                            // The key can contain null parts when the first header
                                            // had fewer than two fields.
                                            String footLigueId = FootLabels.joinKey(lastPays, lastLigue);

                                            // Creates the league's id set before the two addId
                                            // calls add to it.
                                            if (!state.footData.getIdsByKey().containsKey(footLigueId)) {
                                                state.footData.getIdsByKey().put(footLigueId, new HashSet<>());
                                            }
                                            state.footData.addId(footLigueId, equipeDom);
                                            state.footData.addId(footLigueId, equipeExt);

                                            // countOnly still collects team ids per league but
                                            // stores no events. evenements stays empty, so a later
                                            // full load is not blocked by the guard.
                                            if (!countOnly) {
                                                state.footData.addEvenement(index, footLigueId, fe);
                                            }

                                        }
                                    }


                                } catch (Exception e) {
                                    Log.e("FOOT", "erreur traitement fichier data local");
                                }


                            }

                        }
                    }
                }
            } catch (Exception e) {
                // A read error ends parsing early. Events and ids added before the failure remain
                // in the state.
                Log.e("FOOT", "erreur traitement fichier data local (2)", e);
            } finally {
                try {
                    // Closes whichever reader was opened, file or resource.
                    if (bufferedReader != null) bufferedReader.close();
                } catch (Exception e) {
                }
            }


            // The duration covers opening the file as well as parsing it.
            Log.d("FOOT", "map evenements foot (" + state.getEvents().size() + " elements) construite en " + (new Date().getTime() - timeStart) + "ms");


        }




    }
}
