/*
 * Forwards each scroll position change of a ScrollView to one optional listener, after the base
 * class has handled the change.
 */
package com.fendavel.justeuncalendrier.widget2;

import android.content.Context;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

    private OnScrollChangedListener scrollListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);

        if (scrollListener != null) {
            scrollListener.onScrolled(this, x, y, oldx, oldy);
        }
    }

    public interface OnScrollChangedListener {
        void onScrolled(ScrollView view, int x, int y, int oldx, int oldy);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener scrollListener) {
        // Only one listener is kept: setting a new one replaces the old, and null stops the
        // notifications.
        this.scrollListener = scrollListener;
    }

}
