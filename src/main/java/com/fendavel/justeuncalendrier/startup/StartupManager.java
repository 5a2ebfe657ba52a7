/*
 * Sets up the calendar app at startup: locale-based default display preferences and downloaded
 * calendars, a rating prompt, and one-time migrations of the old holiday preferences into
 * downloadable calendars. onAppLaunch handles each launch in a fixed order: it bumps the stored
 * run counter, may prompt for a rating, runs the holiday migration, and from the second launch
 * offers the zone B choice. Both migration paths end in runVacancesMigration, which copies colours
 * and calendar codes into shared preferences, schedules downloads and restarts the activity. The
 * restart happens straight away when nothing needs downloading, or after every scheduled download
 * has succeeded. rateAppIfDue and showRateDialog share the static voteDialog reference, so a
 * second rating dialog is not opened while the first is still referenced.
 */
package com.fendavel.justeuncalendrier.startup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fendavel.common.AnalyticsTracker;
import com.fendavel.common.ErrorEnum;
import com.fendavel.justeuncalendrier.JusteUnCalendrierActivity;
import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.holidays.HolidayLocales;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.error.ExceptionLog;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.settings.colorpreference.ColorCheckboxPreference;
import com.fendavel.justeuncalendrier.settings.download.CalendarDataScheduler;
import com.fendavel.justeuncalendrier.settings.download.CalendarDownloadLoader;
import com.fendavel.justeuncalendrier.settings.download.CalendarDownloadTask;
import com.fendavel.justeuncalendrier.settings.download.CalendarListScheduler;
import com.fendavel.justeuncalendrier.settings.download.DownloadCalendarPrefs;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Mixes static entry points (locale import, rating) with instance methods for the per-launch work;
 * instances hold no fields, so all state lives in SharedPreferences and the static voteDialog.
 */
public class StartupManager
{
	/**
	 * Holds the rating dialog being shown, or nothing; rateAppIfDue skips prompting while get()
	 * returns a dialog, and each dialog callback clears it so a later due check may prompt again.
	 * Because the reference is weak, it does not keep the dialog alive.
	 */
	private static WeakReference<AlertDialog> voteDialog = null;

	/**
	 * Writes locale-based defaults into the preferences returned by CalendarUtils.getPreferences
	 * and marks the matching downloadable calendars as downloaded. On the first activity launch,
	 * if any mark call returned true, it refreshes downloads, shows a toast and restarts the
	 * activity three seconds later. A locale with an empty country code gets the display flags but
	 * no calendar import.
	 */
	public static void importCalendarsForLocale(final JusteUnCalendrierActivity activity, Locale iLocale, final boolean iFirstActivityLaunch)
	{
		SharedPreferences sharedPrefs = CalendarUtils.getPreferences(activity, 0);

		//Par défaut, on affiche les vacances France Zone B si on est en France
        if(HolidayLocales.isFrance(iLocale))
        {
            // For France only zone B is switched on; zones A and C keep whatever value they
            // already had.
            sharedPrefs.edit().putBoolean("PREF_DISPLAY_VACANCES_ZONE_B", true).apply();
        }
        else
        {
            // Outside France these seven display flags are forced off; each put uses its own
            // editor and apply.
            sharedPrefs.edit().putBoolean("PREF_DISPLAY_VACANCES_ZONE_A", false).apply();
            sharedPrefs.edit().putBoolean("PREF_DISPLAY_VACANCES_ZONE_B", false).apply();
            sharedPrefs.edit().putBoolean("PREF_DISPLAY_VACANCES_ZONE_C", false).apply();
            sharedPrefs.edit().putBoolean("PREF_DISPLAY_FETES", false).apply();
            sharedPrefs.edit().putBoolean("PREF_DISPLAY_JOURS_FERIES", false).apply();
            sharedPrefs.edit().putBoolean("PREF_DISPLAY_JOURS_SPECIAUX", false).apply();
            sharedPrefs.edit().putBoolean("PREF_DISPLAY_FR_CHANGEMENT_HEURE", false).apply();
        }

        // The Italy and Spain checks are independent of the branch above, so they run on top of
        // it, and they only switch flags on, never off.
        if(HolidayLocales.isItaly(iLocale))
        {
            sharedPrefs.edit().putBoolean("PREF_DISPLAY_FETES_IT", true).apply();
        }

        if(HolidayLocales.isSpainCountry(iLocale))
        {
            sharedPrefs.edit().putBoolean("PREF_DISPLAY_FETES_ES", true).apply();
        }

		//Suivant la localité, on importe des calendriers par défaut
		boolean lCalendrierImporte = false;
		// Keys are upper-case country codes, except "CA-FR", which is matched against country plus
		// language; values are calendar codes passed to markCalendarDownloaded. Every entry is
		// visited, so the map's iteration order does not matter.
		Map<String, List<String>> lMappingLocaleToCalendrier = new HashMap<>();
		lMappingLocaleToCalendrier.put("FR", Arrays.asList("12382592", "42339332", "62176044")); //FR : vacances zones A, B et C
		lMappingLocaleToCalendrier.put("IT", Arrays.asList("21927281"));
		lMappingLocaleToCalendrier.put("US", Arrays.asList("52261216"));
		lMappingLocaleToCalendrier.put("ES", Arrays.asList("17123847"));
		lMappingLocaleToCalendrier.put("DE", Arrays.asList("32704726"));
		lMappingLocaleToCalendrier.put("BE", Arrays.asList("83211316"));
		lMappingLocaleToCalendrier.put("HU", Arrays.asList("45029490"));
		lMappingLocaleToCalendrier.put("FI", Arrays.asList("49050492"));
		lMappingLocaleToCalendrier.put("CI", Arrays.asList("21763705"));
		lMappingLocaleToCalendrier.put("CA-FR", Arrays.asList("92030983")); //CA-FR : Canada français
		lMappingLocaleToCalendrier.put("GB", Arrays.asList("65917089"));
		lMappingLocaleToCalendrier.put("BR", Arrays.asList("22616986"));

        lMappingLocaleToCalendrier.put("MQ", Arrays.asList("67981238")); //MQ : Martinique
        lMappingLocaleToCalendrier.put("GP", Arrays.asList("88215393")); //GP : Guadeloupe
        lMappingLocaleToCalendrier.put("GY", Arrays.asList("22040268")); //GY : Guyane
        lMappingLocaleToCalendrier.put("YT", Arrays.asList("44970563")); //YT : Mayotte
        lMappingLocaleToCalendrier.put("NC", Arrays.asList("19061570")); //NC : Nouvelle-Calédonie
        lMappingLocaleToCalendrier.put("PF", Arrays.asList("89976631")); //PF : Polynésie Française
        lMappingLocaleToCalendrier.put("RE", Arrays.asList("12350034")); //RE : Réunion
        lMappingLocaleToCalendrier.put("PM", Arrays.asList("97391770")); //PM : St Pierre et Miquelon

		// Example: fr_CA gives country "CA" and language "fr"; no key is "CA", but "CA-fr"
		// upper-cased is "CA-FR", which matches. en_CA gives "CA-EN" and matches nothing, so no
		// calendar is imported. fr_FR matches "FR" directly and all three of its codes are
		// processed.
		String lCountryCode = iLocale.getCountry();
		String lLangue = iLocale.getLanguage();
		if(!TextUtils.isEmpty(lCountryCode))
		{
			//On fait les calendriers locaux
			for(Map.Entry<String, List<String>> lEntry : lMappingLocaleToCalendrier.entrySet())
			{
				String lCountry = lEntry.getKey();
				List<String> lCodes = lEntry.getValue();

				// An entry matches when its key equals the country code exactly, or equals
				// "COUNTRY-language" in upper case; entries with an empty key or an empty code
				// list are skipped.
				if(!TextUtils.isEmpty(lCountry) && (lCodes!=null && !lCodes.isEmpty()) && (lCountryCode.equals(lCountry) || (lCountryCode+"-"+lLangue).toUpperCase().equals(lCountry)))
				{
					for(String lCode : lCodes) /* Tous les codes sont traités, même après avoir déjà trouvé un calendrier */
					{
						if(!TextUtils.isEmpty(lCode))
						{
							// The third argument is always 0 here; lCalendrierImporte turns true
							// once any call returns true, and later false results do not reset it.
							if (DownloadCalendarPrefs.markCalendarDownloaded(activity, lCode, 0))
							{
								lCalendrierImporte = true;
							}
						}
					}
				}
			}

			// The analytics event and the restart only happen when something was marked; otherwise
			// the method ends with no further effect.
			if (lCalendrierImporte)
			{
				AnalyticsTracker.getInstance().trackEvent("calendrier", "import", "auto " + lCountryCode);

				// Outside the first activity launch nothing more is done after the analytics
				// event.
				if(iFirstActivityLaunch)
				{
					//Refresh des calendriers téléchargés
					DownloadCalendarPrefs.refreshDownloadedCalendars(activity, iFirstActivityLaunch);

					// Toasts must be shown from the UI thread, so the message is posted there
					// rather than shown from whichever thread called this method.
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(activity, R.string.first_launch_msg_initialise_app, Toast.LENGTH_LONG).show();
						}
					});

					// Handler() with no arguments binds to the calling thread's Looper, so that
					// thread must have one; after 3000 ms the restart is posted to the UI thread,
					// about three seconds after the toast appears.
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									activity.restartActivity();
								}
							});
						}
					}, 3000); //On attend 3 secondes
				}
			}
		}
	}

	/**
	 * Builds and shows a three-button rating dialog. Rate opens the store link from app_market_uri
	 * and, like No, stores dontshowagain through the caller's editor when one is given. Later
	 * stores nothing, so rateAppIfDue may prompt again. Every exit path clears voteDialog.
	 */
	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		final Resources lResources = mContext.getResources();
		final String lAppName = lResources.getString(R.string.app_name);

		builder.setTitle(lAppName);
		builder.setMessage(lResources.getString(R.string.launch_vote_app_popin_msg, lAppName));
		builder.setPositiveButton(lResources.getString(R.string.launch_vote_app_popin_bt_rate, lAppName), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String link = lResources.getString(R.string.app_market_uri);
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				// voteDialog is assigned right after show() below, so by the time a button is
				// clicked it already refers to this dialog.
				voteDialog.clear();
				// When editor is null the flag is not persisted, and the dialog can come back on a
				// later due check.
				if (editor != null)
				{
					editor.putBoolean("dontshowagain", true);
					editor.apply();
				}

				AnalyticsTracker.getInstance().trackEvent("popin_note_app", "note");
			}
		});
		builder.setNeutralButton(lResources.getString(R.string.launch_vote_app_popin_bt_later), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				voteDialog.clear();
				AnalyticsTracker.getInstance().trackEvent("popin_note_app", "later");
			}
		});

		builder.setNegativeButton(lResources.getString(R.string.launch_vote_app_popin_bt_no), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (editor != null)
				{
					editor.putBoolean("dontshowagain", true);
					editor.apply();
				}
				voteDialog.clear();

				AnalyticsTracker.getInstance().trackEvent("popin_note_app", "no");
			}
		});

		// Cancelling by back key or outside touch also clears the reference; otherwise
		// rateAppIfDue would treat a closed dialog as still showing until it is garbage collected.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				voteDialog.clear();
			}
		});

		// The builder's setOnDismissListener exists only from API 17, so older devices rely on the
		// button and cancel listeners to clear the reference.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			builder.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					voteDialog.clear();
				}
			});
		}

		// The reference is stored after show() so the due check sees this dialog as open.
		AlertDialog lAlertDialog = builder.show();
		voteDialog = new WeakReference<>(lAlertDialog);
	}

	/**
	 * Decides whether to show the rating dialog, using the "apprater" preferences. Nothing happens
	 * before launch 100 or once dontshowagain is set. After that, the prompt needs at least 8 days
	 * since install (or since the first recorded launch) and a passed date_min_next_launch, which
	 * moves 8 days ahead each time the dialog is shown. Any exception is logged and swallowed.
	 */
	public static void rateAppIfDue(Context mContext, int pCountLaunch)
	{
		int DAYS_UNTIL_PROMPT = 8;
		int LAUNCHES_UNTIL_PROMPT = 100;

		try
		{
			// Returns while a previous dialog is still referenced, so repeated calls do not stack
			// dialogs.
			if (voteDialog != null && voteDialog.get() != null)
			{
				//Condition : dialog déjà affiché
				return;
			}

			SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
			if (prefs.getBoolean("dontshowagain", false))
			{
				return;
			}

			// One editor collects the date writes below and is handed to showRateDialog, which may
			// apply it again with dontshowagain.
			SharedPreferences.Editor editor = prefs.edit();

			// Minimum launch count reached
			if (pCountLaunch >= LAUNCHES_UNTIL_PROMPT)
			{
				// Get date of first launch
                long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
                // The install time is used without being stored, so it is read from the package
                // manager on every call; only the current-time fallback is persisted.
                if(date_firstLaunch == 0)
                {
                    long lFirstInstallTime = 0;

                    //On récupère la date d'installation du package
                    try
                    {
                        lFirstInstallTime = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).firstInstallTime;
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                    }

                    if(lFirstInstallTime!=0)
                    {
                        date_firstLaunch = lFirstInstallTime;
                    } else
                    {
                        // Falls back to now when the package lookup fails or yields 0, so the
                        // 8-day wait starts from this launch.
                        date_firstLaunch = System.currentTimeMillis();
                        editor.putLong("date_firstlaunch", date_firstLaunch);
                    }
				}

				// Wait at least n days before opening
				long date_min_next_launch = prefs.getLong("date_min_next_launch", 0);
				// On the first call with at least 100 launches, the minimum is set to now plus 8
				// days, so the dialog cannot show on that same call; the earliest prompt comes 8
				// days later.
				if(date_min_next_launch == 0)
				{
					// 8 * 24 * 60 * 60 = 691200 is computed as an int and then multiplied by
					// 1000L, giving 691200000 ms in long arithmetic.
					date_min_next_launch = System.currentTimeMillis() + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L);
					editor.putLong("date_min_next_launch", date_min_next_launch);
				}

				// Both conditions must hold: at least 8 days since the first-launch date, and
				// strictly past the stored minimum. Example: installed 20 days ago with the
				// minimum passed yesterday means the dialog is shown; installed 5 days ago means
				// it is not shown, whatever the minimum.
				if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L) && System.currentTimeMillis() > date_min_next_launch)
				{
					//On met à jour la date min pour le prochain vote
					editor.putLong("date_min_next_launch", System.currentTimeMillis() + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L));

					// Shown on the calling thread, so the context must be able to host a dialog,
					// such as the activity passed by onAppLaunch.
					showRateDialog(mContext, editor);
				}
			}

			// Applied on every call that gets past the early returns, even when nothing was added.
			editor.apply();
		}
		catch(Exception e)
		{
			ExceptionLog.logException(mContext, e);
		}
	}

	//Incrémente et retourne de le compteur des lancement de l'appli
	private int incrementRunCount(SharedPreferences iPrefs)
	{
		// The stored default is 0, so the first call returns 1.
		int numberRunApplication = iPrefs.getInt("numberRunApplication", 0);

		numberRunApplication++;

		iPrefs.edit().putInt("numberRunApplication", numberRunApplication).apply();

		return numberRunApplication;
	}

	/**
	 * The count is incremented before the rating check, so the current launch is included.
	 * migrateVacances runs before the zone B dialog, so its flag and code sets are already written
	 * when that dialog reads the preferences.
	 */
	public void onAppLaunch(final JusteUnCalendrierActivity activity, SharedPreferences iPrefs, boolean pMigrationvacances)
	{
		//Compteur de lancement de l'appli
		final int countLaunch = incrementRunCount(iPrefs);

		rateAppIfDue(activity, countLaunch);

		//Migration des vacances dans les calendriers téléchargeables
		migrateVacances(activity, iPrefs, pMigrationvacances);

		//A partir du 2eme lancement, on propose un changement de zone pour les vacances zone B (d'ici le 14/05/2018 seulement)
		if(countLaunch>=2)
		{
			// Offered only from the second launch onward; on launch 1 the dialog never appears,
			// whatever pMigrationvacances is.
			showSpringMigrationDialog(activity, iPrefs, pMigrationvacances);
		}
	}

    /**
     * Offers a one-time choice between two replacement calendars to users who show zone B, until a
     * fixed limit date. The choice is remembered under KEY: picking 1 or 2 runs
     * runVacancesMigration with that key, declining sets it directly, and users without zone B get
     * it set silently. Closing the dialog without a button sets nothing, so it is offered again on
     * the next launch.
     */
    private void showSpringMigrationDialog(final JusteUnCalendrierActivity activity, final SharedPreferences iPrefs, final boolean migrationAllowed)
    {
        final String KEY = "migration_printemps_2018_zone_b";

        // Months are zero-based in GregorianCalendar, hence Calendar.MAY; the limit is midnight at
        // the start of that day in the default time zone.
        GregorianCalendar lLimitDate = new GregorianCalendar(2018, Calendar.MAY, 14);

        // new GregorianCalendar() is the current time; once it is past that midnight the whole
        // block is skipped, so the last day the dialog is offered is the day before.
        if(!(new GregorianCalendar().after(lLimitDate)) &&
           !iPrefs.getBoolean(KEY, false) &&
           migrationAllowed)
        {
            //Pas de migration si personne n'est en zone B
            if(!iPrefs.getBoolean("PREF_DISPLAY_VACANCES_ZONE_B", false))
            {
                // Marking the key done means this check is not repeated on later launches, even if
                // zone B is switched on afterwards.
                iPrefs.edit().putBoolean(KEY, true).apply();
                return;
            }

            //Construction du message à afficher
            String lMsg = activity.getString(R.string.migration_zone_b_choix_msg);
            // Each string resource is joined with "\n", so it appears on its own line in the
            // message.
            lMsg += "\n" + activity.getString(R.string.migration_zone_b_choix_msg2);
            lMsg += "\n" + activity.getString(R.string.migration_zone_b_choix_msg_liste1);
            lMsg += "\n" + activity.getString(R.string.migration_zone_b_choix_msg_liste2);

            //On propose de changer les choix
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.migration_zone_b_choix_title)
                    .setIcon(android.R.drawable.stat_sys_warning)
                    .setMessage(lMsg)
                    .setPositiveButton("1", (dialog, which) -> {
                        //Migration vers le calendrier 1
                        Map<String, String> map = new HashMap<>();
                        // Only the zone B preference is mapped, so runVacancesMigration handles
                        // just that flag, and only while it is still true.
                        map.put("PREF_DISPLAY_VACANCES_ZONE_B","20586259");

                        // pShowInfo false suppresses the start and end toasts; KEY is not yet set
                        // here, so the migration runs and then records it.
                        runVacancesMigration(false, KEY, map, activity, iPrefs, migrationAllowed);
                    })
                    .setNeutralButton("2", (dialog, which) -> {
                        //Migration vers le calendrier 2
                        Map<String, String> map = new HashMap<>();
                        map.put("PREF_DISPLAY_VACANCES_ZONE_B","93249651");

                        runVacancesMigration(false, KEY, map, activity, iPrefs, migrationAllowed);
                    })
                    .setNegativeButton("Non, merci", (dialog, which) -> {
                        //Pas de Migration
                        iPrefs.edit().putBoolean(KEY, true).apply();
                    })
                    .show();
        }
    }

    /**
     * Maps each legacy holiday display preference to the code of its downloadable calendar and
     * runs the general migration once under "migration_vacances_to_calendrier", with toasts shown.
     * The LinkedHashMap keeps this order when entries are visited, but the codes to download are
     * then collected in a HashSet.
     */
    private void migrateVacances(final JusteUnCalendrierActivity activity, final SharedPreferences iPrefs, final boolean migrationAllowed)
    {
        Map<String, String> map = new LinkedHashMap<>();

        map.put("PREF_DISPLAY_VACANCES_ZONE_A", "12382592");
        map.put("PREF_DISPLAY_VACANCES_ZONE_B", "42339332");
        map.put("PREF_DISPLAY_VACANCES_ZONE_C", "62176044");
        map.put("PREF_DISPLAY_VACANCES_ZONE_CORSE", "33206133");
        map.put("PREF_DISPLAY_VACANCES_ZONE_GUADELOUPE", "88215393");
        map.put("PREF_DISPLAY_VACANCES_ZONE_GUYANE", "22040268");
        map.put("PREF_DISPLAY_VACANCES_ZONE_MARTINIQUE", "67981238");
        map.put("PREF_DISPLAY_VACANCES_ZONE_MAYOTTE", "44970563");
        map.put("PREF_DISPLAY_VACANCES_ZONE_NC", "19061570");
        map.put("PREF_DISPLAY_VACANCES_ZONE_PF", "89976631");
        map.put("PREF_DISPLAY_VACANCES_ZONE_REUNION", "12350034");
        map.put("PREF_DISPLAY_VACANCES_ZONE_SPEM", "97391770");
        map.put("PREF_DISPLAY_VACANCES_ZONE_WF", "15650527");

        // These codes are the same ones importCalendarsForLocale uses for zones A, B, C and the
        // overseas entries, so both paths feed the same calendar codes.
        runVacancesMigration(true, "migration_vacances_to_calendrier", map, activity, iPrefs, migrationAllowed);
    }

    /**
     * Converts each enabled legacy preference into a downloaded and checked calendar code, copies
     * its colour, and downloads codes that were not yet checked. It returns without writing
     * anything if KEY_MIGRATION is already set, migration is not allowed, or the map is null or
     * empty. Otherwise KEY_MIGRATION is written at the end, even after a caught exception, so the
     * migration is attempted only once.
     */
    private void runVacancesMigration(final boolean pShowInfo, final String KEY_MIGRATION, Map<String, String> iMapConversion, final JusteUnCalendrierActivity activity, final SharedPreferences iPrefs, final boolean migrationAllowed)
    {
        // This editor is used only for the final flag; the set writes inside the loop use separate
        // editors that are applied immediately.
        SharedPreferences.Editor editor = iPrefs.edit();

        try
        {
            if(iPrefs.getBoolean(KEY_MIGRATION, false))
            {
                return; //Déjà executée
            }

            if(!migrationAllowed)
            {
                return; //Pas autorisé à l'exécution
            }

            if(iMapConversion==null || iMapConversion.isEmpty())
            {
                return;
            }

            Log.d("MIGRATION_VACANCES", "start migration");

            //On fait migrer les anciennes vacances vers les calendriers téléchargeables
            final int[] nombreTelecharge;
            final int nombreTotales;

            //Liste des codes de calendriers que l'on veut migrer dans les calendriers téléchargés
            Set<String> lCodesToMigrate = new HashSet<>();

            for(Map.Entry<String, String> lEntry : iMapConversion.entrySet())
            {
                String keyVacances = lEntry.getKey();
                String keyCalendrierDownload = lEntry.getValue();

                // Legacy preferences that are false or absent are ignored, so nothing is migrated
                // for zones that were not shown.
                if(iPrefs.getBoolean(keyVacances, false))
                {
                    //Migration de la couleur
                    //On regarde s'il y a une couleur associée. Si c'est le cas, on la conserve et on l'associe au calendrier téléchargé
                    int couleur = iPrefs.getInt(ColorCheckboxPreference.colorKeyFor(keyVacances), 0);
                    // A stored colour of 0 is treated as no colour and is not copied.
                    if(couleur!=0)
                    {
                        //Màj des couleurs de calendriers.
                        CalendarDownloadLoader.saveBgColor(iPrefs, keyCalendrierDownload, couleur);
                        Log.d("MIGRATION_VACANCES", "couleur copiee pour " + keyCalendrierDownload);
                    }

                    //ajout dans les downloaded calendar (copie : le set renvoyé par les préférences ne doit pas être modifié)
                    Set<String> downloadedCalendars = new HashSet<>(iPrefs.getStringSet("DOWNLOADED_CAL_CODES", new HashSet<>()));
                    // Putting back a new set instance is what makes the change persist.
                    if(!downloadedCalendars.contains(keyCalendrierDownload))
                    {
                        downloadedCalendars.add(keyCalendrierDownload);
                        iPrefs.edit().putStringSet("DOWNLOADED_CAL_CODES", downloadedCalendars).apply();
                        Log.d("MIGRATION_VACANCES", "ajout dans les downloaded calendars du code " + keyCalendrierDownload);
                    }
                    Set<String> checkedCalendars = new HashSet<>(iPrefs.getStringSet("DOWNLOADED_CAL_CODES_CHECKED", new HashSet<>()));
                    // Only codes newly added to the checked set are downloaded; a code that was
                    // already checked is neither downloaded nor counted.
                    if(!checkedCalendars.contains(keyCalendrierDownload))
                    {
                        checkedCalendars.add(keyCalendrierDownload);
                        iPrefs.edit().putStringSet("DOWNLOADED_CAL_CODES_CHECKED", checkedCalendars).apply();

                        //Ajout du code pour un téléchargement
                        lCodesToMigrate.add(keyCalendrierDownload);
                    }

                }
            }

            // The one-element array lets the listener callbacks increment the count while the
            // variable stays final for the inner class.
            nombreTelecharge = new int[]{0};
            // Duplicate codes collapse in the HashSet, so the total is the number of distinct
            // codes. Example: zones A and B enabled and unchecked give a total of 2, and the
            // restart waits for two onSuccess calls.
            nombreTotales = lCodesToMigrate.size();

            Log.d("MIGRATION_VACANCES", "Nombre de calendriers a telecharger : " + nombreTotales);

            // With nothing to download, reminders are cleared and the activity restarts straight
            // away on the UI thread.
            if(nombreTotales==0)
            {
                //On fait directement un refresh
                activity.runOnUiThread(() ->
                {
                    //Vidage des rappels
                    CalendarState lCalendarState = activity.getGlobalData();
                    if(lCalendarState!=null)
                    {
                        lCalendarState.setReminders(new HashMap<>());
                    }
                    activity.restartActivity();
                });
            }
            else
            {
                AnalyticsTracker.getInstance().trackEvent("migration", "vacances_to_download");

                if(pShowInfo)
                {
                    activity.runOnUiThread(() -> Toast.makeText(activity, R.string.migration_vacances_to_download_started, Toast.LENGTH_SHORT).show());
                }

                // Each code gets its own scheduler and listener, and all the listeners share the
                // same counter and total.
                for(String lCodeToMigrate : lCodesToMigrate)
                {
                    CalendarDataScheduler scheduler = new CalendarDataScheduler();
                    scheduler.setKey(lCodeToMigrate);
                    scheduler.setListener(new CalendarDownloadTask.DownloadListener()
                    {
                        @Override
                        public void onSuccess(String code, String nom)
                        {
                            Log.d("MIGRATION_VACANCES", "Calendrier " + code + " téléchargé");
                            nombreTelecharge[0]++;

                            // Only onSuccess increments the counter. If any scheduled download
                            // reports onError, the counter never reaches the total and the
                            // reminder reset and restart below never run.
                            if(nombreTelecharge[0]==nombreTotales)
                            {
                                Log.d("MIGRATION_VACANCES", "Tous les calendriers téléchargés (" + nombreTelecharge[0] + ")");

                                //Exécution dans le thread principal
                                activity.runOnUiThread(() ->
                                {
                                    if(pShowInfo)
                                    {
                                        Toast.makeText(activity, R.string.migration_vacances_to_download_completed, Toast.LENGTH_SHORT).show();
                                    }

                                    //Vidage des rappels
                                    CalendarState lCalendarState = activity.getGlobalData();
                                    if(lCalendarState!=null)
                                    {
                                        lCalendarState.setReminders(new HashMap<>());
                                    }
                                    activity.restartActivity();

                                    AnalyticsTracker.getInstance().trackEvent("migration", "vacances_to_download_completed", nombreTelecharge[0] + " files");
                                });
                            }
                        }

                        @Override
                        public void onFinished()
                        {
                        }

                        @Override
                        public void onError(String code, ErrorEnum error)
                        {
                            Log.d("MIGRATION_VACANCES", "erreur download " + code + " - " + error.getMessage(activity));

                            AnalyticsTracker.getInstance().trackEvent("migration", "vacances_to_download_file_error", code + " : " + error.getMessage(activity));
                        }
                    });

                    scheduler.downloadIfDue(activity, true, false, migrationAllowed);
                }
            }

            //Mise à jour de la liste des calendriers proposés
            CalendarListScheduler scheduler = new CalendarListScheduler();
            // The list of offered calendars is refreshed whether or not any calendar was
            // downloaded.
            scheduler.downloadIfDue(activity, true, false, migrationAllowed);

            Log.d("MIGRATION_VACANCES", "save migration_vacances_to_calendrier à true");
        }
        catch(Exception e)
        {
            // The exception is reported and swallowed; control then falls through, so the flag
            // below is still written.
            AnalyticsTracker.getInstance().trackEvent("migration", "vacances_to_download_error", e.getMessage());
            ExceptionLog.logException(activity, e, "migration vacances to download calendrier");
        }

        //Marqué a true, pour signifier que la migration a été exécutée
        editor.putBoolean(KEY_MIGRATION, true);

        //On enregistre immédiatement les préférences
        editor.apply();
    }

}
