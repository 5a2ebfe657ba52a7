/*
 * Supplies the single row of one month column in a widget: a bitmap of that month drawn by
 * MonthBitmapRenderer. Width and column number come from the binding intent built by
 * Widget.renderWidget. The start month is read again from the widget's stored dateDebutYear and
 * dateDebutMonth on every getViewAt, so navigation shows up without a new factory. The cell height
 * is also worked out again from the widget's preferences.
 */
package com.fendavel.justeuncalendrier.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.TextPaint;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.fendavel.justeuncalendrier.common.CalendarData;
import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.error.ExceptionLog;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.render.MonthBitmapRenderer;

import java.util.Calendar;
import java.util.GregorianCalendar;

class WidgetListViewFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context context = null;

	private int appWidgetId;
	
	private int widthPx;
	private int heightPx;
	private int colonne;
	
	public WidgetListViewFactory(Context context, Intent intent) {
		this.context = context;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		widthPx = intent.getIntExtra("width", 0);
		heightPx = intent.getIntExtra("height", 0);
		// Columns are numbered from 1, so the default of 1 means no month offset.
		colonne = intent.getIntExtra("colonne", 1);
	}

	@Override
	public void onCreate() 
	{
		
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public int getCount() {
		// Each column list holds exactly one row, the month image.
		return 1;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews row = new RemoteViews(context.getPackageName(),
				R.layout.widget_imageview);
		try
		{
			int year = CalendarUtils.getWidgetInt(context, appWidgetId, "dateDebutYear");
			int month = CalendarUtils.getWidgetInt(context, appWidgetId, "dateDebutMonth");

			Calendar dateDebut;
			if(year != 0) {
				dateDebut = new GregorianCalendar(year, month,1);
			} else {
				dateDebut = new GregorianCalendar();
			}
			// With a stored start of November, column 3 shows January of the following year.
			dateDebut.add(Calendar.MONTH, colonne-1);

            if(!com.fendavel.common.CalendarUtils.isFootApp()) {
				CalendarData.getInstance(context.getResources());
			}
			
			float displayDensity = context.getResources().getDisplayMetrics().density;

			GlobalDataApplication gda = (GlobalDataApplication)context.getApplicationContext();
			CalendarState calendarState = gda.getCalendarState(appWidgetId);


			SharedPreferences prefs = CalendarUtils.getPreferences(context, appWidgetId);
			final int heightCelluleDefault = context.getResources().getInteger(R.integer.heightCelluleDefault);
			int cellSelectedSize = (int) prefs.getFloat("pref_height_cellule_perso",heightCelluleDefault);
			// The cast comes after multiplying, so a size of 10 at density 1.5 gives 465 px.
			int cellHeightPx = (int) (cellSelectedSize * 31 * displayDensity);


			Paint mPaint = new Paint();
			TextPaint mTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

			Bitmap b = MonthBitmapRenderer.createMonthBitmap(context, widthPx, cellHeightPx,
				dateDebut.get(Calendar.YEAR), dateDebut.get(Calendar.MONTH), false, 0, true, true, appWidgetId, calendarState, mPaint, mTextPaint);

			if(b!=null) {
				row.setImageViewBitmap(R.id.widgetImageView, b);
			}
			row.showNext(R.id.widgetViewFlipper);
				
		}catch(Exception e)
		{
			// Any failure is logged and the row is still returned, without an image if the bitmap
			// was never set.
			ExceptionLog.logException(context, e);
		}
	
		return (row);
	}
		
	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the host show its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are the positions, so with a single row the id is always 0.
		return true;
	}
	
	@Override
	public void onDataSetChanged() 
	{
		
	}
}
