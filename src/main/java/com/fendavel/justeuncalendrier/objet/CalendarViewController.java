/*
 * Wraps either a ViewPager or a RecyclerView so that callers can refresh, move or colour the
 * calendar without knowing which one is shown. Each method checks for null and acts only on
 * whichever view is set, so the no-argument instance does nothing.
 */
package com.fendavel.justeuncalendrier.objet;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

public class CalendarViewController {
    ViewPager pager;
    RecyclerView recycler;

    public CalendarViewController(ViewPager pager) {
        this.pager = pager;
    }

    public CalendarViewController(RecyclerView recycler) {
        this.recycler = recycler;
    }

    public CalendarViewController() {
    }

    public void refreshAdapters() {
        if (this.pager != null && this.pager.getAdapter() != null) {
            this.pager.getAdapter().notifyDataSetChanged();
        }
        if (this.recycler != null && this.recycler.getAdapter() != null) {
            this.recycler.getAdapter().notifyDataSetChanged();
        }
    }

    public void goToPage(int position) {
        if (this.pager != null) {
            // Passing false turns off the smooth scroll, so the pager jumps straight to the
            // requested page.
            this.pager.setCurrentItem(position, false);
        }
        if (this.recycler != null) {
            this.recycler.scrollToPosition(position);
        }
    }

    public void setPagerBackground(int color) {
        if (this.pager != null) {
            this.pager.setBackgroundColor(color);
        }
    }
}
