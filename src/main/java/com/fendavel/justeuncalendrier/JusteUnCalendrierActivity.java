/*
 * Main calendar screen. On creation it loads display settings, then shows months either in a
 * vertical RecyclerView or a horizontal ViewPager, both started at position 5000 as the display
 * month, and keeps the shared CalendarState's visible month and year in step with scrolling. The
 * CalendarState comes from the application object and is shared with the pager adapter, the menu
 * helper and the month fragments. After the view is built it styles the action bar, starts
 * football data download and alarm setup, and runs first-launch or returning-launch steps. Results
 * from child screens and mode changes mostly end in restartActivity, which clears calendar data
 * and relaunches the screen with no transition.
 */
package com.fendavel.justeuncalendrier;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavel.common.AnalyticsTracker;
import com.fendavel.common.AppConfig;
import com.fendavel.common.enums.CalendrierModeEnum;
import com.fendavel.foot.FootDataLoader;
import com.fendavel.foot.FootDataStore;
import com.fendavel.foot.dialog.FootDialogs;
import com.fendavel.justeuncalendrier.common.CalendarData;
import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.evenementperso.InformationPersoRepository;
import com.fendavel.justeuncalendrier.evenementperso.PersonalEvent;
import com.fendavel.justeuncalendrier.holidays.HolidayLocales;
import com.fendavel.justeuncalendrier.menu.MenuHelper;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.render.MonthBitmapRenderer;
import com.fendavel.justeuncalendrier.settings.download.DownloadCalendarPrefs;
import com.fendavel.justeuncalendrier.startup.StartupManager;
import com.fendavel.justeuncalendrier.theme.ThemeColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Registers itself as the mode listener of the shared CalendarState in onCreate, so onModeChanged
 * runs whenever that state switches mode.
 */
public class JusteUnCalendrierActivity extends Activity implements CalendarState.ModeChangeListener {
    private PagerAdapter pagerAdapter;
    private List<Object> persoItems;

    public JusteUnCalendrierActivity() {
        this.persoItems = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        CalendarUtils.initPreferences(this, false);
        // This layout is replaced by listview_infinite_scroll further down when vertical mode is
        // on.
        super.setContentView(R.layout.viewpager);
        CalendarState globalData = ((GlobalDataApplication) getApplicationContext()).getCalendarState(null);
        globalData.setModeListener(this);
        // The visible month and year are read before loadDisplaySettings and written back
        // afterwards as both visible and display values, so the view opens on the month held
        // before settings load.
        int visibleMonth = 0;
        int visibleYear = 0;
        if (globalData != null) {
            visibleMonth = globalData.getVisibleMonth();
            visibleYear = globalData.getVisibleYear();
        }
        Resources resources = getResources();
        // CalendarData is only set up outside the football app; getInstance is called for its side
        // effect and the result is not kept.
        if (!com.fendavel.common.CalendarUtils.isFootApp()) {
            CalendarData.getInstance(resources);
        }
        CalendarUtils.loadDisplaySettings(getApplicationContext(), resources.getDisplayMetrics().widthPixels, globalData, 0);
        if (globalData != null) {
            globalData.setDisplayMonth(visibleMonth);
            globalData.setDisplayYear(visibleYear);
            globalData.setVisibleMonth(visibleMonth);
            globalData.setVisibleYear(visibleYear);
        }
        // Network availability is read once here and reused by the football download, calendar
        // refresh, first-launch dialog and startup steps below.
        boolean isNetworkAvailable = com.fendavel.common.CalendarUtils.isNetworkAvailable(this);
        Locale currentLocale = CalendarUtils.getCurrentLocale();
        SharedPreferences preferences = CalendarUtils.getPreferences(getApplicationContext(), 0);
        if (!com.fendavel.common.CalendarUtils.isFootApp()) {
            HolidayLocales.loadDisplayOptions(getResources(), preferences, currentLocale, globalData);
            CalendarUtils.resetCalendarData(globalData);
        }
        // Position 5000 is the starting month; earlier and later positions are month offsets from it.
        if (globalData.getVerticalMode()) {
            super.setContentView(R.layout.listview_infinite_scroll);
            RecyclerView recyclerView = super.findViewById(R.id.listViewInfiniteScroll);
            // One calendar object is shared by every scroll callback; each use resets it to day 1
            // of the display month before adding the offset, so offsets from earlier callbacks
            // never pile up.
            Calendar gregorianCalendar = new GregorianCalendar(globalData.getDisplayYear(), globalData.getDisplayMonth(), 1);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                    // The last position counts partly visible items, so a month only peeking in at
                    // the bottom already sets lastVisibleYear, while the visible month needs a
                    // fully visible item first.
                    int lastPosition = layoutManager.findLastVisibleItemPosition();
                    // NO_POSITION (none fully visible) falls back to the first partly visible item; if both are NO_POSITION nothing is updated.
                    if (firstPosition == RecyclerView.NO_POSITION) {
                        firstPosition = layoutManager.findFirstVisibleItemPosition();
                    }
                    if (firstPosition != RecyclerView.NO_POSITION) {
                        // Offset in months from position 5000. With display month 11 of year Y,
                        // position 5001 gives month 0 of Y+1.
                        gregorianCalendar.set(globalData.getDisplayYear(), globalData.getDisplayMonth(), 1);
                        gregorianCalendar.add(Calendar.MONTH, firstPosition - 5000);
                        globalData.setVisibleMonth(gregorianCalendar.get(Calendar.MONTH));
                        globalData.setVisibleYear(gregorianCalendar.get(Calendar.YEAR));
                        // lastVisibleYear holds the year at the last position, or null when that
                        // position is NO_POSITION.
                        if (lastPosition != RecyclerView.NO_POSITION) {
                            gregorianCalendar.set(globalData.getDisplayYear(), globalData.getDisplayMonth(), 1);
                            gregorianCalendar.add(Calendar.MONTH, lastPosition - 5000);
                            globalData.setLastVisibleYear(gregorianCalendar.get(Calendar.YEAR));
                        } else {
                            globalData.setLastVisibleYear(null);
                        }
                        // Rebuilds the options menu on every scroll that finds a position, so
                        // onCreateOptionsMenu runs again with the updated visible month and year.
                        JusteUnCalendrierActivity.this.invalidateOptionsMenu();
                    }
                }
            });
            // The vertical list uses the MonthPagerAdapter from the widget.pager package, not the
            // fragment adapter of the same name used by the horizontal pager.
            recyclerView.setAdapter(new com.fendavel.justeuncalendrier.widget.pager.MonthPagerAdapter(this));
            globalData.setRecyclerView(recyclerView);
            globalData.getViewController().goToPage(5000);
        } else {
            // The adapter gets the application context because it casts it to
            // GlobalDataApplication to read the shared state each time it builds a page.
            this.pagerAdapter = new MonthPagerAdapter(super.getFragmentManager(), getApplicationContext());
            ViewPager viewPager = super.findViewById(R.id.viewpager);
            // Saved pager state is not restored; the start position always comes from
            // goToPage(5000) below.
            viewPager.setSaveEnabled(false);
            viewPager.setAdapter(this.pagerAdapter);
            globalData.setViewPager(viewPager);
            globalData.getViewController().goToPage(5000);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                // Only this callback acts: the visible month and year come from the fragment cached
                // for the selected page.
                @Override
                public void onPageSelected(int position) {
                    CalendarState globalData = ((GlobalDataApplication) JusteUnCalendrierActivity.this.getApplicationContext()).getCalendarState(null);
                    // getFragment only knows fragments the adapter currently holds, so this relies
                    // on the selected page having been built by getItem and not yet destroyed.
                    MonthFragment fragment = ((MonthPagerAdapter) viewPager.getAdapter()).getFragment(position);
                    globalData.setVisibleMonth(fragment.getMonth());
                    globalData.setVisibleYear(fragment.getYear());
                    JusteUnCalendrierActivity.this.invalidateOptionsMenu();
                    AnalyticsTracker.getInstance().trackScreen("month change");
                }
            });
        }
        // applyActionBarTheme reads the action bar's custom view, so it runs after setupActionBar
        // both here and in onModeChanged.
        MenuHelper.setupActionBar(this, getActionBar());
        applyActionBarTheme();
        AnalyticsTracker.getInstance(this);
        if (com.fendavel.common.CalendarUtils.isFootApp() && isNetworkAvailable) {
            FootDataStore.downloadIfNeeded(getApplicationContext(), false);
        }
        // Sent on every creation of this screen, not only on the first launch.
        sendBroadcast(new Intent("com.fendavel.action.INIT_ALARMS"));
        DownloadCalendarPrefs.refreshDownloadedCalendars(getApplicationContext(), isNetworkAvailable);
        // The flag defaults to true when absent, so a fresh install takes this branch; it is
        // cleared at once, before the dialogs or imports below run, so a crash there does not
        // repeat the first-launch path.
        if (preferences.getBoolean(AppConfig.firstLaunchPrefKey, true)) {
            preferences.edit().putBoolean(AppConfig.firstLaunchPrefKey, false).apply();
            if (com.fendavel.common.CalendarUtils.isFootApp()) {
                // Football first launch stores the country set FR and the league set 1 and 2 as
                // string sets before showing the first-launch dialog.
                Set<String> hashSet = new HashSet<>();
                hashSet.add("FR");
                preferences.edit().putStringSet("pref_foot_liste_pays", hashSet).apply();
                hashSet = new HashSet<>();
                hashSet.add("1");
                hashSet.add("2");
                preferences.edit().putStringSet("pref_foot_liste_ligue", hashSet).apply();
                FootDialogs.showFirstLaunchDialog(this, isNetworkAvailable, globalData);
            } else {
                StartupManager.importCalendarsForLocale(this, currentLocale, isNetworkAvailable);
            }
        } else if (com.fendavel.common.CalendarUtils.isFootApp() && FootDialogs.showNeverDownloadedDialog(this)) {
            FootDataLoader.loadEvents(getApplicationContext(), globalData, false);
            if (FootDialogs.checkConfigured(this)) {
                FootDialogs.showUpcomingMatches(this);
            }
        }
        // Runs on every launch, after whichever first-launch or returning-launch branch was taken.
        new StartupManager().onAppLaunch(this, preferences, isNetworkAvailable);
    }

    /**
     * Any exception inside the try is swallowed; steps done before the failing one stay applied
     * and the rest are skipped.
     */
    public void applyActionBarTheme() {
        Context applicationContext = getApplicationContext();
        ActionBar actionBar = getActionBar();
        try {
            // Falls back to the default theme id when no theme is stored.
            int themeId = CalendarUtils.getPreferences(applicationContext, 0).getInt("pref_theme_id", com.fendavel.common.CalendarUtils.getDefaultThemeId());
            ThemeColors theme = CalendarUtils.getThemeForId(themeId, CalendarUtils.getSecondaryPreferences(applicationContext, themeId));
            // The header colour goes on the custom view while the bar's own background is made
            // transparent, so the custom view's colour is the one that shows.
            actionBar.getCustomView().setBackgroundColor(theme.bgHeader);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ((TextView) actionBar.getCustomView().findViewById(R.id.menu_year)).setTextColor(theme.textHeader);
            // The app background colour is passed to the pager through the shared state's view
            // controller.
            getGlobalData().getViewController().setPagerBackground(theme.bgApp);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both bitmap caches are swapped for empty maps on every resume, so bitmaps cached before
        // the screen went away are dropped.
        MonthBitmapRenderer.teamLogoBitmaps = new HashMap<>();
        MonthBitmapRenderer.flagBitmaps = new HashMap<>();
        applyActionBarTheme();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        int persoTypeId;
        boolean isCreation;
        // Request 123456 applies the personal event model when a non-zero type id comes back with
        // IS_CREATION true, and restarts in every case. Request 15515 with data does the same
        // apply but returns without restarting for a creation. Any other request, or 15515 with no
        // data, just restarts.
        if (123456 == requestCode) {
            if (intent != null) {
                persoTypeId = intent.getIntExtra("ID_INFO_PERSO_TYPE", 0);
                isCreation = intent.getBooleanExtra("IS_CREATION", false);
                if (persoTypeId != 0 && this.persoItems != null) {
                    PersonalEvent personalEvent = getGlobalData().getPersonalEvents().get(persoTypeId);
                    if (isCreation) {
                        InformationPersoRepository.applyModelFromActivity(this, personalEvent);
                    }
                }
            }
            restartActivity();
        } else if (15515 != requestCode || intent == null) {
            restartActivity();
        } else {
            persoTypeId = intent.getIntExtra("ID_INFO_PERSO_TYPE", 0);
            isCreation = intent.getBooleanExtra("IS_CREATION", false);
            if (persoTypeId != 0 && this.persoItems != null) {
                PersonalEvent personalEvent = getGlobalData().getPersonalEvents().get(persoTypeId);
                if (isCreation) {
                    InformationPersoRepository.applyModelFromActivity(this, personalEvent);
                    // Returning here skips the restartActivity call at the end, so a created item
                    // is applied without relaunching.
                    return;
                }
            }
            restartActivity();
        }
    }

    public void restartActivity() {
        // Calendar data is cleared right away; only the relaunch is delayed.
        CalendarUtils.resetCalendarData(((GlobalDataApplication) getApplicationContext()).getCalendarState(null));
        // Posted so the restart happens after the current callback returns. With
        // FLAG_ACTIVITY_NO_ANIMATION and overridePendingTransition(0, 0) around finish and start,
        // the relaunch shows no transition.
        new Handler().postDelayed(() -> {
            Intent intent = getIntent();
            overridePendingTransition(0, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0, 0);
            // getIntent() is reused, so the relaunched screen receives the same intent and extras,
            // now with the no-animation flag added.
            startActivity(intent);
        }, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built by MenuHelper from the activity, and the passed Menu is not touched;
        // returning true lets the menu be shown.
        MenuHelper.setupMenu(this);
        return true;
    }

    /**
     * Counts as normal mode when there is no shared state.
     */
    public boolean isNormalMode() {
        CalendarState calendarState = ((GlobalDataApplication) getApplicationContext()).getCalendarState(null);
        if (calendarState == null) {
            return true;
        }
        return CalendrierModeEnum.NORMAL.equals(calendarState.getMode());
    }

    /**
     * Never counts as personal-event mode when there is no shared state.
     */
    public boolean isEvenementPersoMode() {
        CalendarState calendarState = ((GlobalDataApplication) getApplicationContext()).getCalendarState(null);
        if (calendarState == null) {
            return false;
        }
        return CalendrierModeEnum.EVENEMENT_PERSO.equals(calendarState.getMode());
    }

    /**
     * Looks the shared state up from the application on each call instead of keeping a reference.
     */
    public CalendarState getGlobalData() {
        return ((GlobalDataApplication) getApplicationContext()).getCalendarState(null);
    }

    @Override
    public void onModeChanged(CalendrierModeEnum calendrierModeEnum) {
        MenuHelper.setupActionBar(this, getActionBar());
        MenuHelper.setupMenu(this);
        applyActionBarTheme();
        // Returning to normal mode relaunches the screen; personal-event mode shows a long toast.
        if (isNormalMode()) {
            restartActivity();
        }
        if (isEvenementPersoMode()) {
            Toast.makeText(getApplicationContext(), R.string.info_perso_toast_clic_to_add, Toast.LENGTH_LONG).show();
        }
    }
}
