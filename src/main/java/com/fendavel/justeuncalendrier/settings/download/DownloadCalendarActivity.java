/*
 * Screen that lists downloadable calendars, filters them by free text and by country, and imports
 * the tapped one after a confirmation dialog. The list is fetched through
 * DownloadCalendarPrefs.startDownload into a DownloadCalendarAdapter. updateCountries rebuilds the
 * country spinner from the countries found in a calendar collection. Importing marks the code as
 * downloaded for the widget id taken from the launching intent, then downloadStoredCalendars
 * schedules one CalendarDataScheduler per stored code, with this activity as the listener. The
 * onSuccess and onFinished callbacks drive a "done/total" counter. UI updates are posted with
 * runOnUiThread, so callers need not be on the UI thread.
 */
package com.fendavel.justeuncalendrier.settings.download;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavel.common.AnalyticsTracker;
import com.fendavel.common.ErrorEnum;
import com.fendavel.common.ui.MultiSpinner;
import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.holidays.HolidayLocales;
import com.fendavel.justeuncalendrier.pro.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Activité de téléchargement de calendriers
 */
public class DownloadCalendarActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, MultiSpinner.OnSelectionListener, CalendarDownloadTask.DownloadListener {

    /**
     * Package-private views and adapter, assigned in onCreate before setupViews uses them.
     */
    DownloadCalendarAdapter adapter;
    EditText searchInput;
    MultiSpinner countrySpinner;

    /**
     * Progress counters reset by downloadStoredCalendars: the number of stored codes, and the
     * number of onSuccess callbacks since then.
     */
    private int calendarCount;
    private int downloadedCount;

    /**
     * Stays INVALID_APPWIDGET_ID when the intent carries no widget extra; passed to
     * markCalendarDownloaded on import.
     */
    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        setContentView(R.layout.preferences_download_calendar);

        adapter = new DownloadCalendarAdapter(this);
        searchInput = findViewById(R.id.download_calendar_search_input);
        countrySpinner = findViewById(R.id.download_calendar_country_multiselect);

        // Must come after the three assignments above, since setupViews reads the spinner, the
        // search field and the adapter.
        setupViews();

        getSupportActionBar().setTitle(R.string.download_calendar_activity_title);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;

        // "Reload" forces the list download again; "reload data" forces the data of every stored
        // calendar.
        switch (item.getItemId()) {
            case R.id.download_calendar_action_reload:
                reload();
                handled = true;
                break;
            case R.id.download_calendar_action_reload_calendars_data:
                refreshData();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.download_calendar_activity_menu, menu);
        return true;
    }

    private void reload() {
        loadList(true);
    }


    private void refreshData() {
        downloadStoredCalendars(true, null);
    }


    private void setupViews() {
        // First setup with no countries, so the spinner stays hidden until updateCountries
        // supplies some.
        setupCountrySpinner(null);

        loadList(false);

        TextWatcher mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit refilters, combining the text with the current spinner selection.
                applyFilter();
            }
        };

        searchInput.addTextChangedListener(mTextWatcher);

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // ignore
            }
        });
    }

    private void applyFilter() {
        List<String> listSelectedItems = countrySpinner.getListSelectedItems();
        // Builds the constraint the adapter splits on "@@SEP@@": text "x" with selections A and B
        // gives "x@@SEP@@A;B", and with no selection gives "x@@SEP@@".
        String selectedCountries = listSelectedItems != null ? TextUtils.join(";", listSelectedItems) : "";
        String queryText = searchInput.getText().toString();

        // on s'appuie sur le Filter pour gérer le changement de liste
        adapter.getFilter().filter(queryText + "@@SEP@@" + selectedCountries);
    }

    @Override
    public void onSelectionChanged(boolean[] selected) {
    }

    private void loadList(boolean forceDownload) {
        // Clears any previous error before the list is fetched again.
        showError(null);
        DownloadCalendarPrefs.startDownload(adapter, this, forceDownload);
        ListView listView = findViewById(R.id.download_calendar_search_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }


    public void showError(final ErrorEnum error) {
        // The error view may be absent from the layout; a null error hides it.
        runOnUiThread(() -> {
            TextView tvError = findViewById(R.id.item_dc_error);
            if (tvError != null) {
                if (error == null) {
                    tvError.setVisibility(View.GONE);
                } else {
                    tvError.setVisibility(View.VISIBLE);
                    tvError.setText(error.getMessage(getApplicationContext()));
                }
            }
        });
    }

    public void showDownloadState(final String msg) {
        runOnUiThread(() -> {
            TextView tvInfo = findViewById(R.id.item_dc_etat_download);
            // A null message hides the status line.
            if (tvInfo != null && msg != null) {
                tvInfo.setVisibility(View.VISIBLE);
                tvInfo.setText(msg);
            } else if (tvInfo != null) {
                tvInfo.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // récupération des infos
        final CalendarDescriptor calInfo = adapter.getEntry(position);
        if (calInfo != null) {
            String titre = calInfo.getLibelle();
            // The dialog text is the label, plus the detail on a second line, with a generic
            // "untitled" string when both are empty.
            if (!TextUtils.isEmpty(calInfo.getDetail())) {
                titre += "\n" + calInfo.getDetail();
            }
            if (TextUtils.isEmpty(titre)) {
                titre = getString(R.string.popin_evenement_sans_titre);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.download_calendar_select_cal_dialog_title)
                    .setIcon(R.drawable.ic_file_download_black_24dp)
                    .setMessage(titre)
                    .setPositiveButton(R.string.download_calendar_ask_bt_ok, (dialog, which) -> {
                        importCalendar(calInfo);
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        // ne rien faire = annuler
                    });
            builder.show();
        }
    }

    /**
     * Import du calendrier dont les informations sont données
     * @param infos infos du calendrier
     */
    private void importCalendar(CalendarDescriptor infos) {
        String code = infos.getCode();
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, "Invalid code...", Toast.LENGTH_LONG).show();
        } else {
            // markCalendarDownloaded returns whether data must be fetched; only then are downloads
            // scheduled and the import tracked.
            boolean needDownload = DownloadCalendarPrefs.markCalendarDownloaded(this, code, appWidgetId);
            if (needDownload) {
                // Only the imported code is forced; every other stored code follows its own
                // schedule.
                downloadStoredCalendars(false, code);

                AnalyticsTracker.getInstance().trackEvent("calendrier", "import", code);
            }
        }
    }


    /**
     * Download des données des calendriers stockés
     */
    public void downloadStoredCalendars(boolean forceDownload, String onlyThisCode) {
        final SharedPreferences pref = CalendarUtils.getPreferences(this,0);

        // codes des fichiers à charger
        final Set<String> storedCodes = pref.getStringSet("DOWNLOADED_CAL_CODES", new HashSet<>());
        // Counters restart at 0/n for this run.
        calendarCount = storedCodes.size();
        downloadedCount=0;

        // chargement des données des calendriers téléchargés
        boolean isConnectionOk = com.fendavel.common.CalendarUtils.isNetworkAvailable(this);

        // Shows "0/n" right away when online, before any callback arrives.
        if (isConnectionOk) {
            updateProgress(false);
        }

        if (calendarCount != 0) {
            // Offline: only a toast is shown and nothing is scheduled.
            if (! isConnectionOk) {
                runOnUiThread(() -> Toast.makeText(DownloadCalendarActivity.this,
                        R.string.download_calendar_no_internet,
                        Toast.LENGTH_LONG).show());

            } else {
                for (String key : storedCodes) {
                    boolean forceDlSpecific = forceDownload;
                    // With onlyThisCode null, each calendar uses the caller's forceDownload;
                    // otherwise the matching one is forced.
                    if (onlyThisCode != null && onlyThisCode.equals(key)) {
                        // ce calendrier est explicitement demandé, on force son téléchargement
                        forceDlSpecific = true;
                    }

                    scheduleDownload(key, isConnectionOk, forceDlSpecific);
                }
            }
        }
    }

    // Déclenchement du téléchargement des données d'un calendrier
    private void scheduleDownload(String keyTopic, boolean isConnectionOK, boolean forceDownload) {
        // A new scheduler per code; setKey makes its stored timestamps specific to that calendar.
        DownloadScheduler scheduler = new CalendarDataScheduler();
        scheduler.setKey(keyTopic);
        scheduler.setListener(this);
        // Positional mapping is downloadIfDue(context, forceDownload, alsoScheduleIfTooSoon,
        // startDownloadNow). The scheduler's own force flag stays false, and this method's
        // forceDownload becomes alsoScheduleIfTooSoon, which starts the task even inside the
        // interval. When nothing is due, the scheduler still calls onSuccess with empty content,
        // so the counter advances for every code.
        scheduler.downloadIfDue(this, false, forceDownload, isConnectionOK);      // appelera onSuccess
    }


    @Override
    // DownloadListener pour le téléchargement des données des calendriers
    public void onSuccess(String clef, String contenu) {
        Log.d("DOWNLOAD",clef+" : data="+contenu);

        // Each success, including the "nothing to download" case, counts one calendar.
        updateProgress(true);
    }


    @Override
    public void onFinished() {
        // The scheduler calls this right after starting a task, so it only refreshes the display
        // without counting.
        updateProgress(false);
    }


    private void updateProgress(boolean mustInc) {
        if (mustInc) {
            downloadedCount ++;
        }

        runOnUiThread(() -> {
            TextView tvInfo = findViewById(R.id.item_dc_etat_download);
            if (tvInfo != null) {
                // The completion toast appears only on an increment that reaches the total; with 3
                // codes it shows on the third onSuccess, and never from onFinished.
                if (downloadedCount>=calendarCount && mustInc && calendarCount!=0) {
                    Toast.makeText(DownloadCalendarActivity.this,
                            R.string.download_calendar_download_data_completed,
                            Toast.LENGTH_LONG).show();
                }

                String msg = getString(R.string.download_calendar_activity_etat_downloading) + " : " + downloadedCount + "/" + calendarCount;
                tvInfo.setText(msg);
                tvInfo.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onError(String clef, ErrorEnum erreur) {
        // Errors are only logged; the counter does not advance, so the completion toast is not
        // shown for that run.
        Log.d("DOWNLOAD","error downloading "+clef+", "+erreur.getMessage(this));
    }


    private void setupCountrySpinner(Set<String> countriesPresents) {
        // MultiSpinner
        Map<String, String> countryNames = HolidayLocales.getCountryNames();
        // Without country names, the spinner is left as it was.
        if (countryNames != null) {
            List<String> options = new ArrayList<>();
            List<String> optionCodes = new ArrayList<>();
            List<String> selected = new ArrayList<>();

            if (countriesPresents != null) {
                for (String code : countriesPresents) {
                    String name = countryNames.get(code);
                    // Codes with no known name are dropped from the options.
                    if (!TextUtils.isEmpty(name)) {
                        optionCodes.add(code);
                        options.add(name);
                    }
                }
                // tri
                TreeMap<String, String> sortedMap = new TreeMap<>(Collator.getInstance());
                for (int i = 0; i < optionCodes.size(); i++) {
                    sortedMap.put(options.get(i), optionCodes.get(i));
                }
                // keySet and values come out in the same order, so names and codes stay aligned by
                // index.
                options = new ArrayList<>(sortedMap.keySet());
                optionCodes = new ArrayList<>(sortedMap.values());

                // sélection par défaut : pays local
                Locale locale = CalendarUtils.getCurrentLocale();
                if (locale != null) {
                    // The device's country is preselected, whether or not it is among the options.
                    String currentCountryCode = locale.getCountry();
                    if (currentCountryCode != null) {
                        selected.add(currentCountryCode);
                    }
                }
            }

            MultiSpinner countrySpinner = findViewById(R.id.download_calendar_country_multiselect);

            // With no options the spinner is hidden, but its items are still reset below.
            if (optionCodes.size() == 0) {
                countrySpinner.setVisibility(View.GONE);
            } else {
                countrySpinner.setVisibility(View.VISIBLE);
            }
            countrySpinner.setItems(options, optionCodes, selected, getString(R.string.download_calendar_country_no_selected), getString(R.string.download_calendar_country_all_selected), this);
        }
    }

    public void updateCountries(Collection<CalendarDescriptor> calendars) {
        // Union of the countries of all calendars; calendars with no country list add nothing.
        Set<String> countriesPresents = new HashSet<>();
        if (calendars != null) {
            for (CalendarDescriptor calendrier : calendars) {
                if (calendrier.getCountries() != null) {
                    countriesPresents.addAll(calendrier.getCountries());
                }
            }
        }

        setupCountrySpinner(countriesPresents);
    }
}
