/*
 * Checks, in a French phone-sized configuration, that the main screen opens on today's month. The
 * year label must start with the current year, and the pager's current fragment must report this
 * month and year. Its month view must be exactly one row per day tall.
 */
package com.fendavel.justeuncalendrier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.render.MonthView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w411dp-h731dp")
public class MainScreenTest extends AppTestSupport {
    @Test
    public void opensOnTheCurrentMonthWithOneRowPerDay() {
        JusteUnCalendrierActivity activity = launchMain();
        Calendar today = new GregorianCalendar();
        TextView year = (TextView) decor(activity).findViewById(R.id.menu_year);
        assertTrue(year.getText().toString().startsWith(String.valueOf(today.get(Calendar.YEAR))));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // The fragment is taken from the adapter at the pager's current item, so this checks the
        // page actually shown at start rather than any page the adapter holds.
        MonthFragment current = ((MonthPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
        assertEquals(today.get(Calendar.MONTH), current.getMonth());
        assertEquals(today.get(Calendar.YEAR), current.getYear());
        MonthView month = findAll(current.getView(), MonthView.class).get(0);
        // The row height is the integer resource scaled by density and truncated per row before
        // the day count multiplies it. A 30-day month therefore expects 30 × that truncated value.
        int rowHeight = (int) (activity.getResources().getInteger(R.integer.heightCelluleDefault) * activity.getResources().getDisplayMetrics().density);
        assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH) * rowHeight, month.getHeight());
    }
}
