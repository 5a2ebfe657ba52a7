/*
 * Chooses from the widget width on which line the widget shows its year label.
 */
package com.fendavel.justeuncalendrier.common;

import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;

import com.fendavel.justeuncalendrier.pro.R;

public class WidgetLayoutHelper {

    /**
     * Below 250 dp the year leaves the button row for its own line.
     */
    public static void updateColumnVisibility(int widthPx, RemoteViews views) {
        // Pixels become dp by dividing by the system density: 600 px at density 3 is 200 dp, which
        // counts as narrow.
        boolean narrow = widthPx / Resources.getSystem().getDisplayMetrics().density < 250;
        views.setViewVisibility(R.id.widgetYear, narrow ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widgetYear2, narrow ? View.VISIBLE : View.GONE);
    }
}
