/*
 * Draws and drives the home-screen calendar widget. renderWidget loads events and display settings
 * for one widget into its shared CalendarState, works out the pixel width from the host's size
 * options, then fills up to twelve month columns. Each column is backed by WidgetListViewAdapter,
 * with an intent that carries the column's size and month. The first month shown is stored per
 * widget as dateDebutYear and dateDebutMonth. The left, right and now buttons send broadcasts,
 * which onReceive passes to handleNavigationAction to change those values before redrawing. Resize
 * broadcasts are turned into size options, and taps on the content count toward a double tap that
 * opens the app.
 */
package com.fendavel.justeuncalendrier.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.fendavel.foot.FootDataLoader;
import com.fendavel.justeuncalendrier.JusteUnCalendrierActivity;
import com.fendavel.justeuncalendrier.common.CalendarData;
import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.common.WidgetLayoutHelper;
import com.fendavel.justeuncalendrier.holidays.HolidayLocales;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.settings.pref.PreferenceColorEnum;
import com.fendavel.justeuncalendrier.settings.main.PreferencesActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Widget extends AppWidgetProvider {

	/**
	 * Shared by every widget instance; it counts taps on the content area until the delayed
	 * message resets it to 0.
	 */
	public static int clickCount = 0;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

        // The CalendarData instance is loaded before any widget is drawn, except when isFootApp()
        // is true.
        if(!com.fendavel.common.CalendarUtils.isFootApp()) {
		    CalendarData.getInstance(context.getResources());
        }

		for (int i = 0; i < appWidgetIds.length; i++) {
			updateWidget(context, appWidgetManager, appWidgetIds[i]);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Resize broadcasts carry span extras, which handleResize turns into size options.
		if(intent.getAction().contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
			handleResize(context, intent);
		}
		
		// A second click within 500 ms opens the application
		if(intent.getAction().equals("Click")) {
			clickCount++;
			final Handler h = new Handler() {
			    @Override
			    public void handleMessage(Message msg) {
			    	if (clickCount>1)
			    	{
			    		
						Intent intent = new Intent(context, JusteUnCalendrierActivity.class);
					    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    context.startActivity(intent);
					    
			    	}
			    	clickCount =0;
			    }
			};
    		// Only the first tap starts the 500 ms timer; later taps just raise the count, which
    		// the handler reads when the timer fires. Two taps 300 ms apart leave the count at 2,
    		// so the app opens. A single tap leaves it at 1, and nothing opens. Either way, the
    		// count goes back to 0.
    		if (clickCount == 1)
    		{
			    new Thread() {
			        @Override
			        public void run() {
			        	try {
			       		    synchronized (this) {
			       		    	wait(500);
			       		    }
			       		    h.sendEmptyMessage(0);
			        	} catch (InterruptedException e) {
			            }
			        }
			    }.start();
			    
    		}
		}
		// Only a broadcast carrying one widget id goes on to navigation handling and a redraw;
		// without the extra the id is INVALID_APPWIDGET_ID.
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);

		Log.d("WidgetCalendrier","onReceive widgetId="+appWidgetId);
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			// The stored start month is changed first, so the redraw below already shows the new
			// month.
			handleNavigationAction(context, appWidgetId, intent.getAction());

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			updateWidget(context, appWidgetManager, appWidgetId);
		}
		
		super.onReceive(context, intent);
	}

	/**
	 * Handles the three navigation actions by rewriting the widget's stored start month, and
	 * returns true only for them. Any other action leaves storage untouched and returns false.
	 */
	private boolean handleNavigationAction(Context context, int appWidgetId, String action) {
		Calendar today = null;
		Calendar previousOrNextDay = null;
		
		boolean actionFromWidget = false;
		
		
		if (action.contentEquals("com.fendavel.justeuncalendrier.widget.action.now"))
		{
			today = new GregorianCalendar();
			// Now resets the start to the current year and month.
			CalendarUtils.saveWidgetInt(context, appWidgetId, "dateDebutYear",  today.get(Calendar.YEAR));
			CalendarUtils.saveWidgetInt(context, appWidgetId, "dateDebutMonth", today.get(Calendar.MONTH));
			actionFromWidget = true;
		}
		else if (action.contentEquals("com.fendavel.justeuncalendrier.widget.action.left") || action.contentEquals("com.fendavel.justeuncalendrier.widget.action.right"))
		{
			int year = CalendarUtils.getWidgetInt(context, appWidgetId, "dateDebutYear");
			int month = CalendarUtils.getWidgetInt(context, appWidgetId, "dateDebutMonth");
			int nbMois = CalendarUtils.getWidgetInt(context, appWidgetId, "nbMoisAffiches");
			actionFromWidget = true;

			// Nothing moves until a render has stored a year and a nonzero month count.
			if(year != 0 && nbMois != 0) {
				// Because the calendar is set to the 1st, shifting it rolls across years: January
				// of year Y moved left becomes December of Y-1.
				previousOrNextDay = new GregorianCalendar(year, month, 1);
				if(action.contentEquals("com.fendavel.justeuncalendrier.widget.action.left")) {
					previousOrNextDay.add(Calendar.MONTH, -1);
				} else if (action.contentEquals("com.fendavel.justeuncalendrier.widget.action.right")) {
					previousOrNextDay.add(Calendar.MONTH, 1);
				}
				CalendarUtils.saveWidgetInt(context, appWidgetId, "dateDebutYear",  previousOrNextDay.get(Calendar.YEAR));
				CalendarUtils.saveWidgetInt(context, appWidgetId, "dateDebutMonth", previousOrNextDay.get(Calendar.MONTH));
			}
		}
		return actionFromWidget;
	}
	
	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onDisabled(Context context) {
	}

	/**
	 * Draws a widget with the size options the manager currently holds for it.
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) {
        Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
        renderWidget(context, appWidgetManager, appWidgetId, widgetOptions);
	}

	/**
	 * Builds the whole RemoteViews for one widget and pushes it to the manager. widgetOptions
	 * supplies the size, so callers may pass options the manager does not hold yet.
	 */
	private static void renderWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle widgetOptions) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.juste_un_calendrier_widget);
		
		CalendarState calendarState = ((GlobalDataApplication)context.getApplicationContext()).getCalendarState(appWidgetId);
		SharedPreferences prefs = CalendarUtils.getPreferences(context, appWidgetId);

        if(!com.fendavel.common.CalendarUtils.isFootApp()) {
		    Locale currentLocale = CalendarUtils.getCurrentLocale();
			// After the zone migration (flagged in the app's preferences) the zones come from the downloaded calendars.
			if (!CalendarUtils.getPreferences(context, 0).getBoolean("migration_vacances_to_calendrier", false)) {
				HolidayLocales.loadDisplayOptions(context.getResources(), prefs, currentLocale, calendarState);
			}
		    CalendarData.getInstance(context.getResources());
            CalendarUtils.resetCalendarData(calendarState);
        } else {
            // When isFootApp() is true, the events come from FootDataLoader instead.
            FootDataLoader.loadEvents(context, calendarState, false);
        }

		int maxWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
		int maxHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		int minWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int minHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		
		// Landscape uses the widest size the host reported, and portrait the narrowest. A width of
		// 0, as when the bundle lacks the option, falls back to 110 dp.
		int orientation = context.getResources().getConfiguration().orientation;
		int widthDP;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	widthDP = maxWidth;
        } else {
        	widthDP = minWidth;
        }
		if(widthDP == 0) {
			//Fallback
			widthDP = 110;
		}

		float density = context.getResources().getDisplayMetrics().density;
		// The width is rounded up to whole pixels: 110 dp at density 1.5 gives 165 px, and at
		// density 2.0 gives 220 px.
		int widthPx = (int) Math.ceil(widthDP * density);

		// loadDisplaySettings fills calendarState from the width, including the month count read
		// next.
		CalendarUtils.loadDisplaySettings(context, widthPx, calendarState, appWidgetId);

		int nbMoisAffiches = calendarState.getMonthCount();
		// With no month to show, the widget is left as it was and nothing is saved.
		if(nbMoisAffiches == 0) {
			Log.d("WidgetCalendrier", "getNbMoisAffiche=0, on return");
			return;
		}
		// This is saved so that handleNavigationAction can tell a render has run before it moves
		// the start month.
		CalendarUtils.saveWidgetInt(context, appWidgetId, "nbMoisAffiches", nbMoisAffiches);

        // The colors come from the theme named by the widget's pref_theme_id, or from the default
        // theme id when the widget has none.
        SharedPreferences themePrefs = CalendarUtils.getSecondaryPreferences(context, prefs.getInt("pref_theme_id", com.fendavel.common.CalendarUtils.getDefaultThemeId()));
		int couleurBgMoisWidget = CalendarUtils.getColorPreference(themePrefs, PreferenceColorEnum.BG_MONTH_WIDGET);
		int couleurTextMoisWidget = CalendarUtils.getColorPreference(themePrefs, PreferenceColorEnum.TEXT_MONTH_WIDGET);
		int couleurBgHeaderWidget = CalendarUtils.getColorPreference(themePrefs, PreferenceColorEnum.BG_HEADER_WIDGET);
		int couleurTextHeaderWidget = CalendarUtils.getColorPreference(themePrefs, PreferenceColorEnum.TEXT_HEADER_WIDGET);
		int couleurBgAppWidget = CalendarUtils.getColorPreference(themePrefs, PreferenceColorEnum.BG_APP_WIDGET);

		Calendar dateDebut = null;
		int year = CalendarUtils.getWidgetInt(context, appWidgetId, "dateDebutYear");
		int month = CalendarUtils.getWidgetInt(context, appWidgetId, "dateDebutMonth");

		// A stored year of 0 means no start month has been set yet. The current month is then used
		// and stored, so later navigation and the list factory share it.
		if(year != 0) {
			dateDebut = new GregorianCalendar(year, month,1);
		} else {
			dateDebut = new GregorianCalendar();
			year = dateDebut.get(Calendar.YEAR);
			month = dateDebut.get(Calendar.MONTH);
			CalendarUtils.saveWidgetInt(context, appWidgetId, "dateDebutYear", year);
			CalendarUtils.saveWidgetInt(context, appWidgetId, "dateDebutMonth", month);
		}

		// Events are loaded for the whole visible span, starting at the stored month.
		CalendarUtils.loadCalendarEvents(context, year, month, calendarState.getMonthCount(), appWidgetId, calendarState);

		String yearText = "" + year;
		// The header shows a range only when getYearAfterMonths gives a year other than the start
		// year.
		int yearEnd = CalendarUtils.getYearAfterMonths(month, year, calendarState.getMonthCount());
		if(yearEnd != year) {
			yearText += " - " + yearEnd;
		}

		views.setTextViewText(R.id.widgetYear, yearText);
		views.setTextViewText(R.id.widgetYear2, yearText);
		
		views.setTextColor(R.id.widgetYear, couleurTextHeaderWidget);
		views.setTextColor(R.id.widgetYear2, couleurTextHeaderWidget);
		
		//Fond d'écran
		try {
			views.setInt(R.id.widgetContent, "setBackgroundColor", couleurBgAppWidget);
			views.setInt(R.id.widgetAllHeader, "setBackgroundColor", couleurBgHeaderWidget);
		} catch (Exception e) {}
		
		//Gestion des colonnes invisibles
		WidgetLayoutHelper.updateColumnVisibility(widthPx, views);

		// Columns are looked up by name, widgetInner1 to widgetInner12. The first getMonthCount()
		// are shown and the rest are hidden. dateDebut advances one month on every pass, hidden or
		// not, so column i shows the start month plus i-1.
		for (int i=1; i<=12; i++)
		{
			int idColonneWidget = context.getResources().getIdentifier("widgetInner"+i, "id", context.getPackageName());
			
			if (i<=calendarState.getMonthCount())
			{

				Intent svcIntent = new Intent(context, WidgetListViewAdapter.class);
				
				float displayDensity = context.getResources().getDisplayMetrics().density;
				
				svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// The "width" extra carries calendarState.getMonthWidth(), which the factory uses as
				// the bitmap width in pixels.
				svcIntent.putExtra("width", calendarState.getMonthWidth());
				
				// The per-widget cell size is stored as a float and truncated. The list height is
				// that size times 31, scaled by density, so a size of 10 at density 2.0 gives 620
				// px.
				int cellHeightSelectedPx = (int) prefs.getFloat("pref_height_cellule_perso", context.getResources().getInteger(R.integer.heightCelluleDefault));
				int cellHeightPx = Math.round(displayDensity * (cellHeightSelectedPx * 31));
				
				svcIntent.putExtra("height", cellHeightPx);

				// These are the column's own year and month; the factory works them out again from
				// the stored start month and the column number.
				int colYear = dateDebut.get(Calendar.YEAR);
				int colMonth = dateDebut.get(Calendar.MONTH);
				svcIntent.putExtra("year", colYear);
				svcIntent.putExtra("month", colMonth);
				svcIntent.putExtra("colonne", i);

				int idWidgetList = context.getResources().getIdentifier("widgetListe"+i, "id", context.getPackageName());
				int idWidgetHeader = context.getResources().getIdentifier("widgetHeader"+i, "id", context.getPackageName());
				// The data URI includes the column, the month and the current time, so each
				// render's intent differs from the last. The service then builds a new factory
				// instead of reusing one made with older extras.
				svcIntent.setData(Uri.fromParts("col"+i + colMonth + new Date(), String.valueOf(appWidgetId), null));
				views.setRemoteAdapter(idWidgetList, svcIntent);
		        
				// Tells the host that the list contents changed, so its rows are fetched again.
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, idWidgetList);


				
				views.setViewVisibility(idColonneWidget, View.VISIBLE);
				String monthName = CalendarUtils.getMonthLabel(context.getResources(), colMonth);
				// Narrow columns, under 300 in getMonthWidth units, show only the first three
				// letters of the month name.
				if(calendarState.getMonthWidth()<300 && monthName.length()>=3){
					monthName = monthName.substring(0, 3);
				}
				
				views.setTextViewText(idWidgetHeader, monthName);
			
				views.setTextColor(idWidgetHeader, couleurTextMoisWidget);
				
				try {
					views.setInt(idWidgetHeader, "setBackgroundColor", couleurBgMoisWidget);
				} catch (Exception e) {}
				
			}
			else
			{
				views.setViewVisibility(idColonneWidget, View.GONE);
			}
			dateDebut.add(Calendar.MONTH, 1);
		}

		//Bouton gauche
		Intent configIntent = new Intent("com.fendavel.justeuncalendrier.widget.action.left");
		// Each widget's id is also the request code, so its button PendingIntents stay separate,
		// and FLAG_UPDATE_CURRENT replaces extras only for that widget.
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		PendingIntent btnPendingIntent = PendingIntent.getBroadcast(context,
				appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widgetLeft, btnPendingIntent);

		//Bouton droite
		configIntent = new Intent("com.fendavel.justeuncalendrier.widget.action.right");
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		btnPendingIntent = PendingIntent.getBroadcast(context,
				appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widgetRight, btnPendingIntent);
		
		//Bouton Aujourd'hui
		configIntent = new Intent("com.fendavel.justeuncalendrier.widget.action.now");
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		btnPendingIntent = PendingIntent.getBroadcast(context,
				appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widgetNow, btnPendingIntent);
		
		//Bouton settings button
		configIntent = new Intent(context, PreferencesActivity.class);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		btnPendingIntent = PendingIntent.getActivity(context,
				appWidgetId, configIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		views.setOnClickPendingIntent(R.id.widgetIconSettings, btnPendingIntent);
		
		//Click
		Intent intent = new Intent(context, Widget.class);
		intent.setAction("Click");
		btnPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.widgetContent, btnPendingIntent);
		
		
		//On reset le nombre de clicks
		appWidgetManager.updateAppWidget(appWidgetId, views);
		context.getSharedPreferences("widget", Context.MODE_PRIVATE).edit().putInt("clicks", 0).apply();
		
		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	} 

    @Override
    @SuppressLint("NewApi")
    public void onAppWidgetOptionsChanged (Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions){
		// Redraws with the options given rather than those fetched from the manager, which lets
		// handleResize pass its own bundle.
		renderWidget(context, appWidgetManager, appWidgetId, newOptions);
	}
	
	private void handleResize(Context context, Intent intent)
	{

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Only a positive id with both spans positive is acted on. Each span unit counts as 74, so
        // a 4 by 2 widget gets 296 wide and 148 high for both minimum and maximum.
        int widgetId = intent.getIntExtra("widgetId", 0);
		int widgetSpanX = intent.getIntExtra("widgetspanx", 0);
		int widgetSpanY = intent.getIntExtra("widgetspany", 0);

		if(widgetId > 0 && widgetSpanX > 0 && widgetSpanY > 0) {
			Bundle fakeSettings = new Bundle();
			fakeSettings.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, widgetSpanY * 74);
			fakeSettings.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widgetSpanX * 74);
			fakeSettings.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, widgetSpanY * 74);
			fakeSettings.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widgetSpanX * 74);
			onAppWidgetOptionsChanged(context, appWidgetManager, widgetId, fakeSettings);
		}
	}
}
