/*
 * Holds the mutable state of one calendar screen: the displayed and visible month and year,
 * selected days, maps of events, reminders and labels keyed by integers, personal information, the
 * mode and the active view. The constructor creates the collections and then calls resetToToday,
 * so both month/year pairs start on the current month. Collection getters return the stored object
 * itself, so callers change state in place, while setters replace the reference. setMode is the
 * only setter with a side effect: it notifies the listener when the value changes. View operations
 * go through a CalendarViewController built from whichever of a ViewPager or RecyclerView was set
 * last.
 */
package com.fendavel.justeuncalendrier.objet;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.fendavel.common.enums.CalendrierModeEnum;
import com.fendavel.foot.objet.FootEventIndex;
import com.fendavel.justeuncalendrier.evenementperso.InformationPerso;
import com.fendavel.justeuncalendrier.evenementperso.PersonalEvent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalendarState {

    /**
     * Called by setMode only when the stored mode actually changes; the mode passed is never null.
     */
    public interface ModeChangeListener {
        void onModeChanged(CalendrierModeEnum newMode);
    }

    private int monthCount;
    private Set<Integer> selectedDays;
    /**
     * The outer integer key leads to an inner map from string to event, so a duplicate inner
     * string replaces the earlier event for that key.
     */
    private Map<Integer, Map<String, CalendrierEvenement>> events;
    /**
     * Both the display and the visible pair are set from the same Calendar in resetToToday, and
     * after that each changes only through its own setter.
     */
    private int displayMonth;
    private int displayYear;
    private int visibleMonth;
    private int visibleYear;
    private int monthWidth;
    private boolean active;
    private Map<Integer, List<EventRange>> reminders;
    private boolean dirty = false;
    private CalendrierModeEnum mode = CalendrierModeEnum.NORMAL;
    /**
     * Three nested integer keys lead to one InformationPerso; like personalEvents, it starts as an
     * empty map rather than null.
     */
    private Map<Integer, Map<Integer, Map<Integer, InformationPerso>>> informations = new HashMap<>();
    private Map<Integer, PersonalEvent> personalEvents = new HashMap<>();
    private PersonalEvent personalEvent;
    private ModeChangeListener modeListener;
    private Map<Integer, List<String>> labels;
    private boolean verticalMode = false;
    private CalendarViewController viewController;
    /**
     * Public field that callers read and write directly, without accessors.
     */
    public FootEventIndex footData = new FootEventIndex();
    /**
     * Boxed, so it stays null until setLastVisibleYear is called.
     */
    private Integer lastVisibleYear;

    public CalendarState() {
        // The collections are created before resetToToday runs, so none of them is null once
        // construction ends.
        this.selectedDays = new HashSet<>();
        this.events = new HashMap<>();
        this.reminders = new HashMap<>();
        this.labels = new HashMap<>();
        this.active = true;
        resetToToday();
    }

    /**
     * Months use Calendar.MONTH numbering, which is zero-based (January is 0). The display and
     * visible values come from one Calendar instance, so they match when this runs. Selection,
     * events and mode are left untouched.
     */
    public void resetToToday() {
        this.active = true;
        Calendar calendar = Calendar.getInstance();
        this.displayMonth = calendar.get(Calendar.MONTH);
        this.displayYear = calendar.get(Calendar.YEAR);
        this.visibleMonth = calendar.get(Calendar.MONTH);
        this.visibleYear = calendar.get(Calendar.YEAR);
    }

    public int getMonthCount() {
        return this.monthCount;
    }

    public void setMonthCount(int monthCount) {
         this.monthCount = monthCount;
    }

    /**
     * Returns the live set, so any change a caller makes is seen by every other holder of this
     * state.
     */
    public Set<Integer> getSelectedDays() {
        return this.selectedDays;
    }

    public void setSelectedDays(Set<Integer> selectedDays) {
        this.selectedDays = selectedDays;
    }

    public Map<Integer, Map<String, CalendrierEvenement>> getEvents() {
        return this.events;
    }

    public void setEvents(Map<Integer, Map<String, CalendrierEvenement>> events) {
        this.events = events;
    }

    public int getDisplayMonth() {
        return displayMonth;
    }

    public void setDisplayMonth(int displayMonth) {
        this.displayMonth = displayMonth;
    }

    public int getDisplayYear() {
        return displayYear;
    }

    public void setDisplayYear(int displayYear) {
        this.displayYear = displayYear;
    }

    public int getVisibleMonth() {
        return visibleMonth;
    }

    public void setVisibleMonth(int visibleMonth) {
        this.visibleMonth = visibleMonth;
    }

    public int getVisibleYear() {
        return visibleYear;
    }

    public void setVisibleYear(int visibleYear) {
        this.visibleYear = visibleYear;
    }

    public boolean getActive() {
        return this.active;
    }

    public void setActive(boolean value) {
        this.active = value;
    }

    public int getMonthWidth() {
        return this.monthWidth;
    }

    public void setMonthWidth(int value) {
        this.monthWidth = value;
    }

    public Map<Integer, List<EventRange>> getReminders() {
        return this.reminders;
    }

    public void setReminders(Map<Integer, List<EventRange>> reminders) {
        this.reminders = reminders;
    }

    public CalendrierModeEnum getMode() {
        return this.mode;
    }

    public void setMode(CalendrierModeEnum mode) {
        // A null argument is stored as NORMAL, so mode is never null and the equals call below
        // cannot throw.
        if (mode == null) {
            mode = CalendrierModeEnum.NORMAL;
        }
        // The comparison uses the previous value before it is overwritten. For example, NORMAL to
        // NORMAL fires nothing, while NORMAL to another mode fires the listener once with the new
        // mode.
        boolean changed = !this.mode.equals(mode);
        this.mode = mode;
        if (changed && this.modeListener != null) {
            this.modeListener.onModeChanged(mode);
        }
    }

    public void setModeListener(ModeChangeListener value) {
        this.modeListener = value;
    }

    public PersonalEvent getPersonalEvent() {
        return this.personalEvent;
    }

    public void setPersonalEvent(PersonalEvent personalEvent) {
        this.personalEvent = personalEvent;
    }

    public Map<Integer, Map<Integer, Map<Integer, InformationPerso>>> getInformations() {
        return this.informations;
    }

    public void setInformations(Map<Integer, Map<Integer, Map<Integer, InformationPerso>>> informations) {
        this.informations = informations;
    }

    public Map<Integer, PersonalEvent> getPersonalEvents() {
        return this.personalEvents;
    }

    public void setPersonalEvents(Map<Integer, PersonalEvent> personalEvents) {
        this.personalEvents = personalEvents;
    }

    public boolean getDirty() {
        return this.dirty;
    }

    public void setDirty(boolean value) {
        this.dirty = value;
    }

    public Map<Integer, List<String>> getLabels() {
        return this.labels;
    }

    public void setLabels(Map<Integer, List<String>> labels) {
        this.labels = labels;
    }

    public boolean getVerticalMode() {
        return this.verticalMode;
    }

    public void setVerticalMode(boolean value) {
        this.verticalMode = value;
    }

    /**
     * When no view has been set, this returns a fresh controller without storing it, so each such
     * call gives a new instance whose methods do nothing because both its views are null.
     */
    public CalendarViewController getViewController() {
        return this.viewController == null ? new CalendarViewController() : this.viewController;
    }

    /**
     * Replaces any controller built from a RecyclerView, because only one view is tracked at a
     * time.
     */
    public void setViewPager(ViewPager pager) {
        this.viewController = new CalendarViewController(pager);
    }

    /**
     * Replaces any controller built from a ViewPager, in the same way as setViewPager.
     */
    public void setRecyclerView(RecyclerView view) {
        this.viewController = new CalendarViewController(view);
    }

    public void setLastVisibleYear(Integer lastVisibleYear) {
        this.lastVisibleYear = lastVisibleYear;
    }

    public Integer getLastVisibleYear() {
        return this.lastVisibleYear;
    }
}
