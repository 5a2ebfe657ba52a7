/*
 * Immutable set of ARGB colours: a background and a text colour for each of seven cell kinds
 * (today, day, ferie, weekend1, weekend2, month, header), plus bgApp.
 */
package com.fendavel.justeuncalendrier.theme;

/**
 * The fifteen ARGB colours of a theme, in the constructor's order.
 */
public class ThemeColors {
    /**
     * Each bg field pairs with the text field of the same suffix on the next line.
     */
    public final int bgToday, bgDay, bgFerie, bgWeekend1, bgWeekend2, bgMonth, bgHeader;
    public final int textToday, textDay, textFerie, textWeekend1, textWeekend2, textMonth, textHeader;
    public final int bgApp;

    public ThemeColors(int bgToday, int bgDay, int bgFerie, int bgWeekend1, int bgWeekend2, int bgMonth, int bgHeader,
                       int textToday, int textDay, int textFerie, int textWeekend1, int textWeekend2, int textMonth,
                       int textHeader, int bgApp) {
        // Plain assignment in parameter order; since all fifteen are ints, swapped arguments still
        // compile, so callers must keep the order.
        this.bgToday = bgToday;
        this.bgDay = bgDay;
        this.bgFerie = bgFerie;
        this.bgWeekend1 = bgWeekend1;
        this.bgWeekend2 = bgWeekend2;
        this.bgMonth = bgMonth;
        this.bgHeader = bgHeader;
        this.textToday = textToday;
        this.textDay = textDay;
        this.textFerie = textFerie;
        this.textWeekend1 = textWeekend1;
        this.textWeekend2 = textWeekend2;
        this.textMonth = textMonth;
        this.textHeader = textHeader;
        this.bgApp = bgApp;
    }
}
