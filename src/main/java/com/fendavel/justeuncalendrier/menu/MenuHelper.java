/*
 * Builds the calendar screen's action bar and the handlers behind it. It picks a custom layout by
 * mode, shows the visible year range, and wires the settings, today and add buttons, plus cancel
 * and OK in personal-event mode. Handlers change the application's shared CalendarState, then call
 * refreshAdapters and goToPage(5000) on its view controller and invalidate the options menu.
 * setupMenu finds its views by id and skips any that are absent, so calling it before
 * setupActionBar has set the custom view binds nothing. The add popup and the year-picker dialog
 * are built fresh on each click.
 */
package com.fendavel.justeuncalendrier.menu;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fendavel.common.database.InformationPersoDao;
import com.fendavel.common.enums.CalendrierModeEnum;
import com.fendavel.justeuncalendrier.JusteUnCalendrierActivity;
import com.fendavel.justeuncalendrier.common.CalendarIntents;
import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.evenementperso.InformationPerso;
import com.fendavel.justeuncalendrier.evenementperso.InformationPersoTypeEditActivity;
import com.fendavel.justeuncalendrier.evenementperso.InformationPersoTypeListeActivity;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.CalendarViewController;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.settings.main.PreferencesActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static methods and keeps no state of its own; every handler reads or writes the
 * CalendarState held by the application.
 */
public class MenuHelper {

    /**
     * The home, up and title settings come first, but the single-argument setDisplayOptions then
     * sets the whole flag set, so only the custom view is shown.
     */
    public static void setupActionBar(JusteUnCalendrierActivity activity, ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("");
        actionBar.setDisplayUseLogoEnabled(false);

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // The personal-event layout is the one that carries the cancel and OK buttons that
        // bindMenuButtons looks up.
        if (activity.isEvenementPersoMode()) {
            actionBar.setCustomView(R.layout.actionbar_evenement_perso);
        }else {
            actionBar.setCustomView(R.layout.actionbar);
        }
    }

    /**
     * The state is fetched once here, and the year label and its picker keep that same object.
     */
    public static void setupMenu(JusteUnCalendrierActivity activity) {
        GlobalDataApplication global = (GlobalDataApplication) activity.getApplicationContext();
        CalendarState calendarState = global.getCalendarState(null);

        bindYearLabel(activity, calendarState);
        bindMenuButtons(activity);
    }

    // -------------------------------------------------------------------------
    // LOGIQUE

    private static void bindYearLabel(JusteUnCalendrierActivity activity, CalendarState calendarState) {
        TextView tvYear = activity.findViewById(R.id.menu_year);
        // When the current custom layout has no year label, neither the text nor the picker is
        // bound.
        if (tvYear == null) return;

        // The label always starts with the state's visible year and adds " - year" only when the
        // displayed year differs from it.
        String label = calendarState.getVisibleYear() + "";

        int currentYear;
        // A non-null last visible year takes precedence over the year of the last month shown,
        // counted from the visible month and the month count.
        if (calendarState.getLastVisibleYear() != null) {
            currentYear = calendarState.getLastVisibleYear();
        } else {
            currentYear = CalendarUtils.getYearAfterMonths(calendarState.getVisibleMonth(), calendarState.getVisibleYear(), calendarState.getMonthCount());
        }
        // With visible year 2023 and last visible year 2024, the label reads "2023 - 2024"; with
        // both at 2023 it stays "2023".
        if (currentYear != calendarState.getVisibleYear()) {
            label += " - " + currentYear;
        }

        tvYear.setText(label);
        tvYear.setOnClickListener(v -> showYearPicker(activity, v, calendarState));
    }

    /**
     * The settings, today and add handlers fetch the state again at click time, while the
     * personal-event buttons keep the state taken when they are bound.
     */
    private static void bindMenuButtons(JusteUnCalendrierActivity activity) {
        // Préférences
        ImageButton btSettings = activity.findViewById(R.id.menu_settings);
        if (btSettings != null) {
            btSettings.setOnClickListener(v -> {
                Intent iJusteUnCalendrierSettingsActivity = new Intent(activity, PreferencesActivity.class);
                // With CLEAR_TOP, if the preferences screen is already in the task, the activities
                // above it are closed instead of stacking a second copy; the result comes back
                // with request code 123111.
                iJusteUnCalendrierSettingsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivityForResult(iJusteUnCalendrierSettingsActivity, 123111);
            });
        }

        // Aujourd'hui
        ImageButton btNow = activity.findViewById(R.id.menu_now);
        if (btNow != null) {
            btNow.setOnClickListener(v -> {
                GlobalDataApplication global = (GlobalDataApplication) activity.getApplicationContext();
                CalendarState calendarState = global.getCalendarState(null);
                // The state is reset and the pages rebuilt before the controller moves, so the
                // page selected at 5000 reads today's values.
                calendarState.resetToToday();
                // Clearing the last visible year makes the label fall back to the year counted
                // from the visible month and the month count.
                calendarState.setLastVisibleYear(null);
                calendarState.getViewController().refreshAdapters();
                calendarState.getViewController().goToPage(5000);
                activity.invalidateOptionsMenu(); // déclenche re-render menu dans l'activity
            });
        }

        // Ajout
        ImageButton btAdd = activity.findViewById(R.id.menu_add);
        if (btAdd != null) {
            btAdd.setOnClickListener(v -> {
                GlobalDataApplication global = (GlobalDataApplication) activity.getApplicationContext();
                CalendarState calendarState = global.getCalendarState(null);
                // visibleMonth is zero-based here and showAddPopup expects months from 1 to 12,
                // hence the +1. Day 1 targets the first of the month.
                showAddPopup(activity, btAdd, calendarState.getVisibleYear(), calendarState.getVisibleMonth() + 1, 1, false);
            });
        }

        // Actionbar en mode évènement personnalisé
        if (activity.isEvenementPersoMode()) {
            // Read once at bind time, so both lambdas below act on this object even if the
            // application later holds a different one.
            CalendarState calendarState = activity.getGlobalData();

            Button btAnnuler = activity.findViewById(R.id.actionBarModeEvtPersoBtAnnuler);
            if (btAnnuler != null) {
                // Cancel only switches the mode back; pending additions and deletions are not
                // written to the database.
                btAnnuler.setOnClickListener(v -> calendarState.setMode(CalendrierModeEnum.NORMAL));
            }

            Button btOk = activity.findViewById(R.id.actionBarModeEvtPersoBtOk);
            if (btOk != null) {
                btOk.setOnClickListener(v -> {
                    // Entries are saved before setMode runs, so the database already holds them
                    // when normal mode is restored.
                    commitPersoChanges(activity);
                    calendarState.setMode(CalendrierModeEnum.NORMAL);
                });
            }
        }
    }

    /**
     * Walks the three-level map (outer key, then date key, then inner key) and sorts entries by
     * state: ADDING into mAdd, DELETING into mDelete, and any other state is ignored. Two pending
     * entries under one date key would collide, and the one iterated last wins.
     */
    private static void commitPersoChanges(JusteUnCalendrierActivity activity) {
        Long start = new Date().getTime();
        Map<Integer, InformationPerso> mAdd = new HashMap<>();
        Map<Integer, InformationPerso> mDelete = new HashMap<>();

        CalendarState gdata = activity.getGlobalData();
        // Without state nothing is saved or deleted, yet the log line still runs and reports zero
        // of each.
        if (gdata != null) {
            Map<Integer, Map<Integer, Map<Integer, InformationPerso>>> informations = gdata.getInformations();
            if (informations != null) {
                for (Map<Integer, Map<Integer, InformationPerso>> informationDays : informations.values()) {
                    for (Map.Entry<Integer, Map<Integer, InformationPerso>> informationDayEntry : informationDays.entrySet()) {
                        Integer dateKey = informationDayEntry.getKey();
                        Map<Integer, InformationPerso> mDay = informationDayEntry.getValue();
                        if (mDay != null) {
                            for (InformationPerso informationPerso : mDay.values()) {
                                // Each collected entry is stored under its date key (yyyymmdd): only one model
                                // is toggled at a time, so a date holds at most one pending entry.
                                if (InformationPerso.Etat.ADDING.equals(informationPerso.getState())) {
                                    mAdd.put(dateKey, informationPerso);
                                } else if (InformationPerso.Etat.DELETING.equals(informationPerso.getState())) {
                                    mDelete.put(dateKey, informationPerso);
                                }
                            }
                        }
                    }
                }
            }
            // Both DAO calls run even when their map is empty, and saves happen before deletions.
            InformationPersoDao.saveInformationPersos(activity, mAdd);
            InformationPersoDao.deleteInformationPersos(activity, mDelete);
        }
        // Elapsed time is taken from the millisecond timestamp captured at the start of the
        // method.
        Log.d("INFO PERSO", "time to add " + mAdd.size() + " info perso and to delete " + mDelete.size() + " info perso :" + (new Date().getTime() - start) + "ms");
    }

    /**
     * Expects month from 1 to 12; a zero year, month or day makes the calendar option fall back to
     * today. When canChooseType is true, the date goes to the edit screen and the models entry is
     * hidden; when false, no date is passed.
     */
    public static void showAddPopup(Activity activity, View anchor, int year, int month, int day, boolean canChooseType) {
        View popupView = LayoutInflater.from(activity).inflate(R.layout.popup_menu_evt, null);

        popupView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.top_down));

        PopupWindow deroulant = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        int[] pos = new int[2];
        anchor.getLocationOnScreen(pos);
        // Places the popup just below the anchor in screen coordinates: an anchor at y 100 with
        // height 56 puts its top at 156, with x offset 0.
        int y = pos[1] + anchor.getHeight();

        // The background drawable plus outside-touchable and focusable settings let a tap outside
        // or the back key dismiss the popup.
        deroulant.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        deroulant.setOutsideTouchable(true);
        deroulant.setFocusable(true);
        deroulant.showAtLocation(popupView, Gravity.TOP, 0, y);
        deroulant.setAnimationStyle(R.anim.top_down);

        // Google agenda
        View googleAgenda = popupView.findViewById(R.id.evtMenuChoixGoogleAgenda);
        if (googleAgenda != null) {
            googleAgenda.setOnClickListener(v -> {
                deroulant.dismiss();
                Calendar calendrierInitial = new GregorianCalendar();
                // (2024, 3, 15) becomes set(2024, 2, 15), that is March 15, and Calendar.MONTH
                // then hands the zero-based 2 to openGoogleCalendar.
                if (year != 0 && month != 0 && day != 0) {
                    calendrierInitial.set(year, month - 1, day);
                }
                CalendarIntents.openGoogleCalendar(
                        v.getContext(),
                        0,
                        calendrierInitial.get(Calendar.YEAR),
                        calendrierInitial.get(Calendar.MONTH),
                        calendrierInitial.get(Calendar.DAY_OF_MONTH)
                );
            });
        }

        // Information perso
        View infoPersoView = popupView.findViewById(R.id.evtMenuChoixEvtPerso);
        if (infoPersoView != null) {
            infoPersoView.setOnClickListener(v -> {
                deroulant.dismiss();
                Intent intInfoPerso = new Intent(activity, InformationPersoTypeEditActivity.class);
                // The unique flag is always sent, and the result returns under request code
                // 123456.
                intInfoPerso.putExtra("FORCE_IS_UNIQUE", true);
                if (canChooseType) {
                    intInfoPerso.putExtra("annee", year);
                    intInfoPerso.putExtra("mois", month);
                    intInfoPerso.putExtra("jour", day);
                }
                activity.startActivityForResult(intInfoPerso, 123456);
            });
        }

        // Modèles
        View actionModelsView = popupView.findViewById(R.id.evtMenuChoixModeles);
        if (actionModelsView != null) {
            // When canChooseType is true the models entry is removed from the layout, so it takes
            // no space and gets no listener.
            if (canChooseType) {
                actionModelsView.setVisibility(View.GONE);
            } else {
                actionModelsView.setOnClickListener(v -> {
                    deroulant.dismiss();
                    Intent iInformationPersoTypeListeActivity = new Intent(activity, InformationPersoTypeListeActivity.class);
                    activity.startActivityForResult(iInformationPersoTypeListeActivity, 15515);
                });
            }
        }
    }

    /**
     * Lists ten years from visible minus 5 to visible plus 4, adding today's year at the start or
     * end when it falls outside that range, with "..." when it is not adjacent. Visible 2030 with
     * current 2024 gives 2024, 2025 to 2034; visible 2010 gives 2005 to 2014, "...", 2024.
     */
    private static void showYearPicker(JusteUnCalendrierActivity activity, View anchor, CalendarState calendarState) {
        Context iContext = anchor.getContext();
        final Dialog iDialog = new Dialog(iContext);

        final ListView list = new ListView(iContext);
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        ArrayList<String> liste = new ArrayList<>();
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int itemSelected = calendarState.getVisibleYear();

        for (int i = 0; i < 10; i++) {
            int currentIntern = (itemSelected - 5) + i;
            if (i == 0) {
                if (currentYear < currentIntern) {
                    liste.add("" + currentYear);
                    if (currentYear + 1 != currentIntern) {
                        liste.add("...");
                    }
                }
            }
            liste.add("" + currentIntern);
            if (i == 9) {
                if (currentYear > currentIntern) {
                    if (currentYear - 1 != currentIntern) {
                        liste.add("...");
                    }
                    liste.add("" + currentYear);
                }
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                activity.getApplicationContext(),
                R.layout.choix_annee_row,
                liste
        );
        list.setAdapter(adapter);
        list.setClickable(true);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object o = list.getItemAtPosition(position);
                int yearSelected;
                try {
                    // Picking a "..." row fails to parse, so the click is ignored and the dialog
                    // stays open.
                    yearSelected = Integer.parseInt((String) o);
                } catch (NumberFormatException e) {
                    return;
                }
                GlobalDataApplication global = (GlobalDataApplication) iContext.getApplicationContext();
                // The state is fetched again from the application here, and this local hides the
                // method parameter of the same name.
                CalendarState calendarState = global.getCalendarState(null);
                CalendarViewController controller = calendarState.getViewController();
                // Without a controller nothing changes and the dialog stays open.
                if (controller != null) {
                    // The state is set to January of the chosen year and the pages rebuilt before
                    // the pager moves, so the page selected at 5000 shows that year.
                    calendarState.setDisplayMonth(0);
                    calendarState.setDisplayYear(yearSelected);
                    calendarState.setVisibleYear(yearSelected);
                    calendarState.setVisibleMonth(0);
                    calendarState.setLastVisibleYear(null);
                    controller.refreshAdapters();
                    controller.goToPage(5000);
                    iDialog.dismiss();
                    activity.invalidateOptionsMenu();
                }
            }
        });

        iDialog.setTitle(R.string.title_dialog_choix_annee);
        // The list is added as the dialog's content and fills its width, while its height follows
        // the number of rows.
        iDialog.addContentView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        iDialog.show();
    }
}
