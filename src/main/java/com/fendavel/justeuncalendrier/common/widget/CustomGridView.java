/*
 * A GridView that reports the height of all its rows instead of the height it is offered.
 */
package com.fendavel.justeuncalendrier.common.widget;

import android.content.Context;
import android.widget.GridView;

/**
 * A grid that does not scroll: it measures to the height of all its rows.
 */
public class CustomGridView extends GridView {

    public CustomGridView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold; with AT_MOST,
        // GridView measures every row.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
