/*
 * Hands each remote list bound to this service a new WidgetListViewFactory built from the binding
 * intent.
 */
package com.fendavel.justeuncalendrier.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetListViewAdapter extends RemoteViewsService  {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetListViewFactory(this.getApplicationContext(), intent);
    }

}
