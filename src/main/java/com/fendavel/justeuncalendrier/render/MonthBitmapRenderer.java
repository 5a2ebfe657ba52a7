/*
 * Renders one calendar month into an ARGB bitmap as a vertical stack of day rows, each
 * heightCellule pixels tall, from day 1 at the top to the last day at the bottom.
 * createMonthBitmap reads the widget's shared preferences and theme and pulls holiday,
 * daylight-change, calendar, football, personal-event and reminder data from the given
 * CalendarState. It then walks the days, drawing for each one the background, borders, number,
 * weekday, label, event chips, moon, zodiac, vertical bars, pictos and counter. The helpers
 * resolveStyleModel, drawEventBars and clampRect serve that loop. The caller's Paint and TextPaint
 * are mutated throughout, and the two static maps cache scaled logo and flag bitmaps across calls.
 */
package com.fendavel.justeuncalendrier.render;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.fendavel.common.FontStyler;
import com.fendavel.common.ui.RoundRectDrawing;
import com.fendavel.foot.format.FootLabels;
import com.fendavel.foot.objet.FootEvenement;
import com.fendavel.justeuncalendrier.common.CalendarData;
import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.common.ZodiacSigns;
import com.fendavel.justeuncalendrier.evenementperso.InformationPerso;
import com.fendavel.justeuncalendrier.evenementperso.PersonalEvent;
import com.fendavel.justeuncalendrier.holidays.HolidayLocales;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.CalendrierEvenement;
import com.fendavel.justeuncalendrier.objet.EventRange;
import com.fendavel.justeuncalendrier.objet.LabelledItem;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.settings.pref.PreferenceUtils;
import com.fendavel.justeuncalendrier.theme.ThemeColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static members, so callers use createMonthBitmap and the shared bitmap caches without
 * keeping an instance.
 */
public class MonthBitmapRenderer {
	/**
	 * Fixed colours for the counter at the right edge: light gray for the week number, and white
	 * with a dark gray shadow for the day-of-year number.
	 */
	private static int lightGrayColor = Color.parseColor("#eeeeee");
	private static int whiteColor = Color.parseColor("#ffffff");
	private static int darkGrayColor = Color.parseColor("#555555");

	/**
	 * Cache of scaled country flags, keyed by the part of a league key before its first
	 * underscore. It is filled lazily during rendering and is not cleared here, so each flag keeps
	 * the size computed from the text size when it was first decoded.
	 */
	public static Map<String, Bitmap> flagBitmaps = new HashMap<String, Bitmap>();
	/**
	 * Cache of scaled team logos keyed by team id, loaded from the drawable named "m" followed by
	 * the id. As with flags, the size is fixed at first decode.
	 */
	public static Map<Integer, Bitmap> teamLogoBitmaps = new HashMap<Integer, Bitmap>();

	/**
	 * Draws the month as a vertical list of day cells.
	 *
	 * @param context -
	 * @param width - bitmap width in pixels
	 * @param height - bitmap height in pixels
	 * @param year -
	 * @param month month from 0 to 11
	 * @param selectionMode highlights the selected day
	 * @param selectedDay day of month to highlight
	 * @param isLeft
	 * @param isRight
	 * @return the drawn bitmap
	 */
	public static Bitmap createMonthBitmap(Context context,
															 final int width, final int height,
															 final int year, final int month,
															 boolean selectionMode, int selectedDay,
															 boolean isLeft, boolean isRight,
															 final int appWidgetId,
															 CalendarState calendarState,
															 Paint paint, TextPaint paintText) {
		final Locale locale = CalendarUtils.getCurrentLocale();
		// isFrench is used only as the default for the holiday and special-day preferences when
		// they have never been set.
		final boolean isFrench = locale.equals(Locale.FRENCH) || locale.equals(Locale.FRANCE);

		Set<String> teamSelection = null;
		Set<String> ligueSelection = null;

		SharedPreferences sharedPreferences = CalendarUtils.getPreferences(context, appWidgetId);
		boolean displaySpecialDays;
		boolean affLigue = false;
		boolean displayMoon;
		boolean displayZodiac;
		boolean displayZodiacTexte;
		boolean displayHolidays;
		boolean displayModeAgenda = false;
		boolean displayFullBackground = false;
		// In the football build, league and team selections are read and special days, moon,
		// zodiac and holidays are forced off. Otherwise agenda mode, full-cell backgrounds and the
		// astronomical and holiday options come from preferences, and the football selections stay
		// null.
		if (com.fendavel.common.CalendarUtils.isFootApp()) {
			// Préférences foot
			affLigue = sharedPreferences.getBoolean("PREF_FOOT_AFF_LIGUE", true);
			ligueSelection = sharedPreferences.getStringSet("pref_foot_liste_ligue", new HashSet<String>());
			teamSelection = sharedPreferences.getStringSet("pref_foot_liste_team", new HashSet<String>());

			displaySpecialDays = false;
			displayMoon = false;
			displayZodiac = false;
			displayZodiacTexte = false;
			displayHolidays = false;
		} else {
			displayModeAgenda = sharedPreferences.getBoolean("pref_display_mode_agenda", false);
			displayFullBackground = sharedPreferences.getBoolean("pref_display_evt_bg_full_cellule", false);
			displayMoon = sharedPreferences.getBoolean("PREF_DISPLAY_MOON", true);
			// The zodiac preference is a string with three meaningful cases: "true" shows the
			// symbol only, "true_texte" shows the symbol and appends the sign's name to the label,
			// and any other value shows neither.
			String zodiacPref = PreferenceUtils.getStringSafe(sharedPreferences, "PREF_DISPLAY_ZODIAC", "false");
			displayZodiac = "true".equals(zodiacPref) || "true_texte".equals(zodiacPref);
			displayZodiacTexte = "true_texte".equals(zodiacPref);
			displayHolidays = sharedPreferences.getBoolean("PREF_DISPLAY_JOURS_FERIES", isFrench);
			displaySpecialDays = sharedPreferences.getBoolean("PREF_DISPLAY_JOURS_SPECIAUX", isFrench);
		}
		boolean displayWeekNumber = sharedPreferences.getBoolean("PREF_DISPLAY_NUM_WEEK", true);
		boolean displayDayNumber = sharedPreferences.getBoolean("PREF_DISPLAY_QUANTIEME", false);
		// Width factor for vertical bars. With the default 2, bandeWidthPix later becomes 10 * (2
		// / 2) = 10 pixels.
		float largeurBandeVerticale = sharedPreferences.getFloat("pref_largeur_bande_verticale", 2);

		// The theme id selects a secondary preference file, which is then used to build the
		// ThemeColors for all background and text colours below.
		int widgetTheme = sharedPreferences.getInt("pref_theme_id", com.fendavel.common.CalendarUtils.getDefaultThemeId());
		SharedPreferences secondarySharedPreferences = CalendarUtils.getSecondaryPreferences(context, widgetTheme);
		ThemeColors theme = CalendarUtils.getThemeForId(widgetTheme, secondarySharedPreferences);

		Resources res = context.getResources();
		float density = res.getDisplayMetrics().density;

		// Cell height is stored in dp and converted to pixels, and text size is 4 dp less. For
		// example, 30 dp at density 2 gives a 60 px row and a 26 dp text size, which is drawn at
		// 52 px.
		int heightCelluleDp = (int) sharedPreferences.getFloat("pref_height_cellule_perso", res.getInteger(R.integer.heightCelluleDefault));
		int heightCellule = (int) (heightCelluleDp * density);
		float textSize = heightCelluleDp - 4; // en displayDp

		int leftSeparatorItemSize = (int) (4 * density);
		int compteurItemSize = (int) (26 * density);
		int behindVerticalBarItemCompteurSize = (int) (44 * density);
		// Above 22 dp text the left areas grow with the text. For textSize 26 at density 2,
		// compteurItemSize is (int)(26*2*1.3) = 67 px and behindVerticalBarItemCompteurSize is
		// (int)(1.3*52*2) = 135 px, replacing the fixed 52 and 88 px.
		if (textSize > 22f) {
			compteurItemSize = (int) (textSize * density * 1.3f);
			behindVerticalBarItemCompteurSize = (int) (1.3f * (2 * textSize * density));
		}
		// One dp, truncated to whole pixels.
		int bandeVerticaleMax = (int) density;

		// utiliser Calendar.getActualMaximum(DAY_OF_MONTH) pour le nombre de jour du mois
		Calendar cal = new GregorianCalendar(year, month, 1);
		// A minimum of four days in the first week makes WEEK_OF_YEAR count weeks the ISO-8601
		// way. The first day of the week still comes from the default locale.
		cal.setMinimalDaysInFirstWeek(4);
		int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);


		// Today is truncated to midnight so that the day-difference at the remaining-time suffix
		// counts whole days against cal, which also starts at midnight.
		Calendar todayCal = new GregorianCalendar();
		todayCal.set(Calendar.HOUR_OF_DAY, 0);
		todayCal.set(Calendar.MINUTE, 0);
		todayCal.set(Calendar.SECOND, 0);
		todayCal.set(Calendar.MILLISECOND, 0);
		Calendar todayCalBasedOnMidnight = new GregorianCalendar();

		// Empty defaults keep the per-day lookups returning null in the football build, where
		// holidays and daylight changes are not loaded.
		SparseArray<LabelledItem> jourFerieMap = new SparseArray<LabelledItem>();
		SparseArray<LabelledItem> joursChangeLheureMap = new SparseArray<LabelledItem>();
		if (!com.fendavel.common.CalendarUtils.isFootApp()) {
			jourFerieMap = HolidayLocales.getHolidays(context, locale, year, appWidgetId);
			joursChangeLheureMap = HolidayLocales.getDaylightChangeHolidays(context.getResources(), sharedPreferences, locale, year);
		}

		// first day of the week for the calendar's locale
		final int firstDayOfWeek = cal.getFirstDayOfWeek();

		// top and bottom describe the current day's row and move down by heightCellule at the end
		// of each iteration.
		int top = 0;
		final int left = 0;
		int bottom = top + heightCellule;
		RectF rectTrapez = new RectF();

		// comptage des bandes verticales
		int bandeVerticaleCount = -1;

		Map<Integer, Map<String, CalendrierEvenement>> calendrierMap = calendarState.getEvents();
		Map<Integer, Map<String, List<FootEvenement>>> footEventMap = calendarState.footData.getEvenements();
		Map<Integer, Map<Integer, Map<Integer, InformationPerso>>> infoMap = calendarState.getInformations();
		Map<Integer, PersonalEvent> persoEventMap = calendarState.getPersonalEvents();
		Map<Integer, List<EventRange>> periodEventMap = calendarState.getReminders();

		// mapBandeVeticale assigns each personal event a bar slot that persists across the month's
		// days. listCouleurs and highlightColors are per-day scratch lists and are cleared at the
		// start of each day.
		List<String> joursAvecBande = new ArrayList<String>();
		Map<Integer, Integer> mapBandeVeticale = new HashMap<Integer, Integer>();
		// save in memory color bar informations
		List<Integer> listCouleurs = new ArrayList<Integer>();
		List<Integer> highlightColors = new ArrayList<Integer>();

		// One chip drawn inside a day row. It holds the text, an optional smaller suffix (an age
		// or a remaining-days count), a background and text colour (0 means unset), and whether
		// the chip is packed from the right.
		class LignePerso {
			String texte;
			String suffixe;
			int couleurRect;
			int couleurTexte;
			boolean right;
		}
		paint.setStyle(Paint.Style.FILL);
		Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultBitmap);

		final boolean footApp = com.fendavel.common.CalendarUtils.isFootApp();
		// Per-day name strings indexed by day of month minus one. They stay empty in the football
		// build, so no day-name label is used there.
		String[] holidayNames = new String[]{};
		if (!footApp) {
			holidayNames = HolidayLocales.getHolidayNames(context.getResources(), sharedPreferences, locale, month);
		}

		// Month key with a 1-based month; for example, March 2024 gives 2024 * 100 + 2 + 1 =
		// 202403. The same key is used for the personal-info map and the reminder map.
		int numeroMois = year * 100 + month + 1;
		Map<Integer, Map<Integer, InformationPerso>> monthInfoMap = infoMap.get(numeroMois);
		if (monthInfoMap == null) {
			monthInfoMap = new HashMap<Integer, Map<Integer, InformationPerso>>();
		}
		Integer infoCalendrier3 = null;
		Integer infoCalendrier5 = null;
		Integer infoCalendrier6 = null;
		if (monthInfoMap != null) {
			// Finds the personal events whose downloaded calendar code matches one of these fixed
			// values, and stops as soon as all three kinds are found. If a kind matches more than
			// once, the last one seen before the stop wins.
			outerloop:
					for (Map<Integer, InformationPerso> dayInfos : monthInfoMap.values()) {
						// Null infos and infos whose event is not in persoEventMap are skipped.
						for (InformationPerso info : dayInfos.values()) {
							if (info != null) {
								PersonalEvent persoEvent = persoEventMap.get(info.getPersoId());
								if (persoEvent != null) {
									if ("12382592".equals(persoEvent.getDownloadedCalendarCode())) {
										infoCalendrier6 = info.getPersoId();
									} else if ("42339332".equals(persoEvent.getDownloadedCalendarCode()) ||
											"20586259".equals(persoEvent.getDownloadedCalendarCode()) ||
											"93249651".equals(persoEvent.getDownloadedCalendarCode())) {
										infoCalendrier5 = info.getPersoId();
									} else if ("62176044".equals(persoEvent.getDownloadedCalendarCode())) {
										infoCalendrier3 = info.getPersoId();
									}
									if (infoCalendrier6 != null && infoCalendrier5 != null && infoCalendrier3 != null) {
										break outerloop;
									}
								}
							}
						}
					}
			// The three fixed kinds take the first slots in the order 3, 5, 6, skipping absent
			// kinds. If only kinds 5 and 6 are present, 5 gets slot 0 (from -1 plus one) and 6
			// gets slot 1.
			if (infoCalendrier3 != null) {
				bandeVerticaleCount = 0;
				mapBandeVeticale.put(infoCalendrier3, 0);
			}
			if (infoCalendrier5 != null) {
				bandeVerticaleCount++;
				mapBandeVeticale.put(infoCalendrier5, bandeVerticaleCount);
			}
			if (infoCalendrier6 != null) {
				bandeVerticaleCount++;
				mapBandeVeticale.put(infoCalendrier6, bandeVerticaleCount);
			}
		}

		// variables du jour
		int zodiacDayKey;
		int eventDayKey, dateKey;
		LabelledItem labelledItem;
		boolean isHoliday;
		boolean isSpecialDay;
		Map<String, CalendrierEvenement> calendarMap;
		Map<String, List<FootEvenement>> footMap;
		Map<Integer, InformationPerso> dayInfoMap;
		int leXPerso;
		int bandeWidthPix;
		Collection<InformationPerso> listInfoPerso;
		boolean isToday;

		int iCompteur;
		int jourDeLAnnee;
		float leXQuantieme;
		float leXCompteur;
		int leNumeroDeLaSemaine;
		// cal starts at day 1 and is advanced by one day at the end of each pass, so cal's fields
		// always match dayOfMonth inside the loop.
		for (int dayOfMonth = 1; dayOfMonth <= daysInMonth; dayOfMonth++) {
			// variables de travail
			final int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK); // day of week {1 (sunday) -7}
			// Holiday, calendar and football maps are keyed by year * 10000 + month * 100 + day
			// with the 0-based month, so day 5 of month index 0 in year Y is Y*10000 + 5. This key
			// is not the same as dateKey.
			eventDayKey = ((year * 10000) + (month * 100) + cal.get(Calendar.DAY_OF_MONTH)); // libellé de cellule de jour ferié
			// dateKey uses the 1-based month, so 5 March 2024 is 20240305, while eventDayKey for
			// the same day is 20240205. zodiacDayKey drops the year, giving 305.
			dateKey = ((year * 10000) + ((month + 1) * 100) + cal.get(Calendar.DAY_OF_MONTH));
			zodiacDayKey = (month + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
			labelledItem = jourFerieMap.get(eventDayKey);
			// A holiday counts when its item is checked and either active on its own or allowed by
			// the holiday preference. An unchecked item on the same key counts as a special day
			// only when special days are enabled.
			isHoliday = (labelledItem != null && labelledItem.getChecked() && (labelledItem.isActive() || displayHolidays));
			isSpecialDay = (displaySpecialDays && labelledItem != null && !labelledItem.getChecked());
			calendarMap = calendrierMap.get(eventDayKey);
			footMap = footEventMap.get(eventDayKey);
			dayInfoMap = monthInfoMap.get(dateKey);

			// Horizontal space taken by each personal picto, 1.3 cell heights; for a 60 px row
			// that is 78 px.
			leXPerso = (int) (heightCellule * 1.3);
			// For example, a preference of 3 gives (int)(10 * 1.5) = 15 px.
			bandeWidthPix = (int) (10 * (largeurBandeVerticale / 2));
			// Full moon takes precedence: a day in both sets is drawn as full only.
			boolean isFullMoon = displayMoon && CalendarData.getExistingInstance().getFullMoonDays().contains(dateKey);
			boolean isNewMoon = displayMoon && !isFullMoon && CalendarData.getExistingInstance().getNewMoonDays().contains(dateKey);
			listInfoPerso = (dayInfoMap != null ? dayInfoMap.values() : null);
			listCouleurs.clear();
			highlightColors.clear();

			isToday =
					(cal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR)) &&
							(cal.get(Calendar.MONTH) == todayCal.get(Calendar.MONTH)) &&
							(cal.get(Calendar.DAY_OF_MONTH) == todayCal.get(Calendar.DAY_OF_MONTH));
			if (!footApp) {
				// Calendar event colours feed the small bars near the day number, and in agenda
				// mode with full backgrounds they also feed the split row background.
				if (calendarMap != null) {
					for (CalendrierEvenement calendrierEvenement : calendarMap.values()) {
						// A colour of 0 is replaced by blue, so every event adds a colour.
						// Colours are kept once each, in first-seen order.
						int color = (calendrierEvenement.getColor() != 0) ? calendrierEvenement.getColor() : Color.BLUE;
						if (color != 0) {
							if (displayModeAgenda && displayFullBackground) {
								if (!highlightColors.contains(color)) {
									highlightColors.add(color);
								}
							}
							if (!listCouleurs.contains(color)) {
								listCouleurs.add(color);
							}
						}
					}
				}
				// With full-cell backgrounds, each distinct non-zero background colour of a live
				// personal event (after style-model resolution) adds one vertical stripe to the
				// row background.
				if (displayFullBackground) {
					if (listInfoPerso != null && !listInfoPerso.isEmpty()) {
						for (InformationPerso info : listInfoPerso) {
							if (!InformationPerso.Etat.DELETING.equals(info.getState())) {
								PersonalEvent persoEvent = persoEventMap.get(info.getPersoId());
								if (persoEvent != null) {
									PersonalEvent styleEvent = resolveStyleModel(persoEventMap, persoEvent);
									if (styleEvent.parseBackgroundColor() != 0 &&
											!highlightColors.contains(styleEvent.parseBackgroundColor())) {
										highlightColors.add(styleEvent.parseBackgroundColor());
									}
								}
							}
						}
					}
				}
			}

			// Background priority: today (outside agenda mode), then holiday, Saturday, Sunday,
			// then an ordinary day. The cell border below follows the same order with a darker
			// shade.
			int backgroundColor = theme.bgDay;
			if (!displayModeAgenda && isToday) {
				backgroundColor = theme.bgToday;
			} else if (isHoliday) {
				backgroundColor = theme.bgFerie;
			} else if (dayOfWeek == Calendar.SATURDAY) {
				backgroundColor = theme.bgWeekend1;
			} else if (dayOfWeek == Calendar.SUNDAY) {
				backgroundColor = theme.bgWeekend2;
			}
			paint.setColor(backgroundColor);

			int xOffset = 0;
			if (isLeft) {
				xOffset = width - bandeVerticaleMax;
			} else if (!isRight) {
				xOffset = width - bandeVerticaleMax;
			}
			// The selected day is painted solid red over its whole row. Otherwise, with highlight
			// colours, the row is split into equal stripes; for example, width 300 with two
			// colours gives stripes 0–150 and 150–300, and any remainder from the integer division
			// stays unpainted.
			if (selectionMode && dayOfMonth == selectedDay) {
				// selection bloc
				paint.setColor(Color.RED);
				canvas.drawRect(left, top, width, bottom, paint);
			} else if (displayFullBackground && !highlightColors.isEmpty()) {
				int widthDiv = highlightColors.size();
				int couleurPos = -1;
				for (int couleur : highlightColors) {
					couleurPos++;
					paint.setColor(couleur);
					int childWidth = (width - left) / widthDiv;
					int decalageHorizontal = couleurPos * childWidth + left;
					canvas.drawRect(decalageHorizontal, top, decalageHorizontal + childWidth, bottom, paint);
				}
			} else {
				// simple rect, faster than a background image
				canvas.drawRect(left, top, width, bottom, paint);
			}

			// dessin du cadre de la cellule
			if (!displayModeAgenda && isToday) {
				paint.setColor(CalendarUtils.getDarkerColor(theme.bgToday));
			} else if (isHoliday) {
				paint.setColor(CalendarUtils.getDarkerColor(theme.bgFerie));
			} else if (dayOfWeek == Calendar.SATURDAY) {
				paint.setColor(CalendarUtils.getDarkerColor(theme.bgWeekend1));
			} else if (dayOfWeek == Calendar.SUNDAY) {
				paint.setColor(CalendarUtils.getDarkerColor(theme.bgWeekend2));
			} else {
				paint.setColor(CalendarUtils.getDarkerColor(theme.bgDay));
			}
			// Only horizontal separators are drawn. Each row's bottom line is redrawn as the next
			// row's top line.
			canvas.drawLine(left, top, width, top, paint);
			canvas.drawLine(left, bottom, width, bottom, paint);

			// dessiner un carré par couleur d'événements dans ce jour
			if (!displayModeAgenda && calendarMap != null) {
				drawEventBars(paint, density, leftSeparatorItemSize, compteurItemSize, top, 14, rectTrapez, listCouleurs, canvas, heightCellule);
			} else if (displayModeAgenda && isToday) {
				drawEventBars(paint, density, leftSeparatorItemSize, compteurItemSize, top, 14, rectTrapez, Arrays.asList(theme.bgToday), canvas, heightCellule);
			}


			// drawEventBars leaves the paint in STROKE style, so it is reset to FILL before text
			// is drawn.
			paint.setStyle(Paint.Style.FILL);
			int textColor;
			if (!displayModeAgenda && isToday) {
				textColor = theme.textToday;
			} else if (isHoliday) {
				textColor = theme.textFerie;
			} else if (dayOfWeek == Calendar.SATURDAY) {
				textColor = theme.textWeekend1;
			} else if (dayOfWeek == Calendar.SUNDAY) {
				textColor = theme.textWeekend2;
			} else {
				textColor = theme.textDay;
			}

			// The day number, weekday label and zodiac symbol use a colour contrasted against the
			// actual background. Labels use the theme's text colour.
			int textColorParcourir;
			if (displayModeAgenda && isToday) {
				textColorParcourir = CalendarUtils.getContrastTextColor(theme.bgToday);
			} else {
				textColorParcourir = CalendarUtils.getContrastTextColor(backgroundColor);
			}
			paint.setColor(textColorParcourir);
			// Baseline sits one text size below the row top; for example, with top 60 and 52 px
			// text, it is at 112.
			int textBaseline = (int) (top + textSize * density);
			paint.setTextSize(textSize * density);
			canvas.drawText(String.valueOf(dayOfMonth), left + leftSeparatorItemSize, textBaseline, paint);

			// texte du jour de semaine en 2 lettres
			canvas.drawText(CalendarUtils.getShortWeekdayLabel(context.getResources(), dayOfWeek), left + compteurItemSize, textBaseline, paint);

			// numéro de semaine, sinon quantième
			int deltaCompteur = 0;
			// The week number is shown only on the locale's first weekday; otherwise the day of
			// the year is shown if enabled. The width values reserve room at the right edge and
			// also select what is drawn after the day is done. For example, week 7 reserves 10 dp,
			// and day 45 reserves 20 * 0.8 = 16 dp.
			if (displayWeekNumber && dayOfWeek == firstDayOfWeek) {
				iCompteur = cal.get(Calendar.WEEK_OF_YEAR);
				if (iCompteur < 10) {
					leXCompteur = 10 * density;
				} else {
					leXCompteur = 20 * density;
				}
				deltaCompteur += leXCompteur;
				leNumeroDeLaSemaine = iCompteur;
				jourDeLAnnee = 0;
				leXQuantieme = 0;
			} else if (displayDayNumber) {
				iCompteur = cal.get(Calendar.DAY_OF_YEAR);
				if (iCompteur < 10) {
					leXQuantieme = 10 * density * 0.8f;
				} else if (iCompteur < 100) {
					leXQuantieme = 20 * density * 0.8f;
				} else {
					leXQuantieme = 26 * density * 0.8f;
				}
				deltaCompteur += leXQuantieme;
				jourDeLAnnee = iCompteur;
				leNumeroDeLaSemaine = 0;
				leXCompteur = 0;
			} else {
				jourDeLAnnee = 0;
				leXQuantieme = 0;
				leNumeroDeLaSemaine = 0;
				leXCompteur = 0;
			}

			// place des ronds de la lune
			if (isFullMoon || isNewMoon) {
				deltaCompteur += heightCellule;
			}

			// Football logos and league labels are laid out left to right starting after the
			// counter area.
			int leftCumul = behindVerticalBarItemCompteurSize;
			if (footApp) {
				// Matches are drawn only when both the league and team selections exist and at
				// least one of the two teams is selected. Home and away logos overlap by 2 px, and
				// each match is followed by a 6 px gap.
				if (footMap != null && ligueSelection != null) {
					// pour chaque clef de footMap, je décide si l'afficher en fonction de sa présence dans les listes de préférences
					if (footMap != null && teamSelection != null) {
						for (List<FootEvenement> footEvenements : footMap.values()) {
							if (footEvenements != null) {
								for (FootEvenement footEvenement : footEvenements) {
									boolean mustDisplayHome = teamSelection.contains(String.valueOf(footEvenement.homeTeamId));
									boolean mustDisplayAway = teamSelection.contains(String.valueOf(footEvenement.awayTeamId));
									if (!mustDisplayHome && !mustDisplayAway) {
										continue;
									}

									Bitmap homeLogoBitmap = teamLogoBitmaps.get(footEvenement.homeTeamId);
									// A logo is decoded and scaled to a square of the text size
									// once and then cached. When no drawable is found (id 0),
									// nothing is drawn or cached, and the lookup is repeated next
									// time.
									if (homeLogoBitmap == null) {
										int teamLogoId = com.fendavel.common.CalendarUtils.getDrawableId(context, "m" + footEvenement.homeTeamId);
										if (teamLogoId != 0) {
											homeLogoBitmap = Bitmap.createScaledBitmap(
													BitmapFactory.decodeResource(res,	teamLogoId),
													(int) (textSize * density),
													(int)(textSize * density),
													false
											);
											teamLogoBitmaps.put(footEvenement.homeTeamId, homeLogoBitmap);
										}
									}
									if (homeLogoBitmap != null) {
										canvas.drawBitmap(homeLogoBitmap, leftCumul, textBaseline - textSize * density + 4, paint);
										leftCumul += homeLogoBitmap.getWidth() - 2;
									}

									Bitmap awayLogoBitmap = teamLogoBitmaps.get(footEvenement.awayTeamId);
									if (awayLogoBitmap == null) {
										int teamLogoId = com.fendavel.common.CalendarUtils.getDrawableId(context, "m" + footEvenement.awayTeamId);
										if (teamLogoId != 0) {
											awayLogoBitmap = Bitmap.createScaledBitmap(
													BitmapFactory.decodeResource(res, teamLogoId),
													(int) (textSize * density),
													(int) (textSize * density),
													false
											);
											teamLogoBitmaps.put(footEvenement.awayTeamId, awayLogoBitmap);
										}
									}
									if (awayLogoBitmap != null) {
										canvas.drawBitmap(awayLogoBitmap, leftCumul, textBaseline - textSize * density + 4, paint);
										leftCumul += awayLogoBitmap.getWidth();
									}
									leftCumul += 6;
								}
							}
						}
					}
					// Leagues are visited in nameComparator order, and only those with events on
					// this day are drawn. A league key before its first underscore names the flag
					// drawable "pays_" plus that prefix.
					if (affLigue) {
						List<String> ligueList = new ArrayList<String>(ligueSelection);
						Collections.sort(ligueList, nameComparator);
						for (String ligueClef : ligueList) {
							if (footMap.containsKey(ligueClef)) {
								String paysClef = ligueClef.split("_")[0];
								Bitmap paysBitmap = flagBitmaps.get(paysClef);
								if (paysBitmap == null) {
									int paysDrawableId = com.fendavel.common.CalendarUtils.getDrawableId(context, "pays_" + paysClef);
									if (paysDrawableId != 0) {
										paysBitmap = Bitmap.createScaledBitmap(
												BitmapFactory.decodeResource(res, paysDrawableId),
												(int) (textSize * density * 0.8d),
												(int) (textSize * density * 3f / 4f * 0.8d),
												false
										);
										flagBitmaps.put(paysClef, paysBitmap);
									}
								}
								if (paysBitmap != null) {
									// The flag is 0.8 text size wide with a 3:4 height ratio, and
									// its top is aligned so that its bottom sits on the text
									// baseline.
									canvas.drawBitmap(paysBitmap, leftCumul, textBaseline - textSize * density * 3f / 4f * 0.8f, paint);
									leftCumul = (int)(leftCumul + (textSize * density));
								}

								// dessin du texte
								String baliseLigueLibelleCell = FootLabels.getLeagueLabel(context, ligueClef, false, true);
								paint.setColor(textColor);
								paint.setTextSize(textSize * density);
								canvas.drawText(baliseLigueLibelleCell, leftCumul, textBaseline, paint);
								paint.setTextSize(textSize * density);
								// The label is followed by a fixed 40 px advance rather than its
								// measured width, so long labels can overlap the next league's
								// flag.
								leftCumul += 40;
							}
						}
					}
				}
			} else {
				// definition du texte du jour
				String baliseLibelleCell = null;
				// vrai si le libellé vient des noms du jour et peut être remplacé
				boolean labelFromDayNames = false;
				// The day's name string is cut at its first comma, so "A, B" becomes "A". Such a
				// label may later be replaced by zodiac text.
				if (holidayNames.length >= dayOfMonth) {
					baliseLibelleCell = holidayNames[dayOfMonth - 1];
					baliseLibelleCell = baliseLibelleCell.substring(0, (baliseLibelleCell.indexOf(',') != -1 ? baliseLibelleCell.indexOf(',') : baliseLibelleCell.length()));
					labelFromDayNames = true;
				}
				// A holiday label replaces the day name, and a special-day label does the same
				// when special days are enabled. A holiday item is checked and a special-day item
				// is not, so at most one of these two applies.
				if (isHoliday && !TextUtils.isEmpty(labelledItem.getLabel())) {
					baliseLibelleCell = labelledItem.getLabel();
					labelFromDayNames = false;
				}
				if (displaySpecialDays && isSpecialDay) {
					if (labelledItem != null && !TextUtils.isEmpty(labelledItem.getLabel())) {
						baliseLibelleCell = labelledItem.getLabel();
						labelFromDayNames = false;
					}
				}

				List<LignePerso> lignePersoList = new ArrayList<LignePerso>();
				// si on n'a pas de libellés (vacances, fetes, etc.) ou si on veut afficher le mode agenda
				if ((displayModeAgenda || TextUtils.isEmpty(baliseLibelleCell)) &&
						calendarMap != null) {
					// on ajoute les événements du calendrier
					baliseLibelleCell = "";
					for (CalendrierEvenement calendarEvent : calendarMap.values()) {
						if (!TextUtils.isEmpty(calendarEvent.getTitle())) {
							// dessin des events
							if (displayModeAgenda) {
								LignePerso maLignePerso = new LignePerso();
								if (!displayFullBackground) {
									maLignePerso.couleurRect = calendarEvent.getColor();
								}
								maLignePerso.couleurTexte = Color.WHITE;
								maLignePerso.texte = calendarEvent.getTitle();
								lignePersoList.add(maLignePerso);
							} else {
								baliseLibelleCell += (!TextUtils.isEmpty(baliseLibelleCell) ? ", " : "") + calendarEvent.getTitle();
								labelFromDayNames = false;
							}
						}
					}
				}

				// inserts zodiac text
				if (displayZodiacTexte) {
					Integer zodiacNameResId = ZodiacSigns.zodiacNameIds.get(zodiacDayKey);
					if (zodiacNameResId != null) {
						// The zodiac name replaces a day-name label but is appended after a
						// holiday, special-day or calendar label.
						if (baliseLibelleCell == null || labelFromDayNames) {
							baliseLibelleCell = "";
						}
						baliseLibelleCell += (!TextUtils.isEmpty(baliseLibelleCell) ? ", " : "") + res.getString(zodiacNameResId);
					}
				}

				// inserts personal events description
				if (listInfoPerso != null && !listInfoPerso.isEmpty()) {
					for (InformationPerso info : listInfoPerso) {
						if (!InformationPerso.Etat.DELETING.equals(info.getState())) {
							PersonalEvent persoEvent = persoEventMap.get(info.getPersoId());
							if (persoEvent != null) {
								PersonalEvent styleEvent = resolveStyleModel(persoEventMap, persoEvent);
								if (!TextUtils.isEmpty(persoEvent.getText())) {
									LignePerso maLignePerso = new LignePerso();
									maLignePerso.couleurTexte = styleEvent.parseTextColor();
									if (!displayFullBackground) {
										maLignePerso.couleurRect = styleEvent.parseBackgroundColor();
									}
									maLignePerso.texte = persoEvent.getText();
									maLignePerso.right = persoEvent.isAlignRight();
									// nombre d'années depuis l'année de référence
									if (styleEvent.isShowAge() && persoEvent.getYearOrigin() != null && persoEvent.getYearOrigin() != 0) {
										// Age is the displayed year minus the origin year; for
										// example, 2024 - 1990 gives the suffix "34". Zero or
										// negative values add nothing.
										int nombreAnnees = cal.get(Calendar.YEAR) - persoEvent.getYearOrigin();
										if (nombreAnnees > 0) {
											maLignePerso.suffixe = nombreAnnees + "";
										}
									}
									// nombre de jours restants
									if (styleEvent.isShowRemainingTime()) {
										// Both calendars are at midnight, so the difference is a
										// whole number of days. Today and past days give 0 or less
										// and add no suffix.
										long millis = cal.getTimeInMillis() - todayCal.getTimeInMillis();
										long jours = TimeUnit.MILLISECONDS.toDays(millis) ;
										if (jours > 0) {
											maLignePerso.suffixe = jours + context.getString(jours == 1 ? R.string.remain_day : R.string.remain_days);
										}
									}

									// A missing text colour falls back to a colour contrasted
									// against the style's background, or to black if there is no
									// background either.
									if (styleEvent.getTextColor() == null) {
										if (styleEvent.getBackgroundColor() != null) {
											maLignePerso.couleurTexte = CalendarUtils.getContrastTextColor(styleEvent.parseBackgroundColor());
										} else {
											maLignePerso.couleurTexte = Color.BLACK;
										}
									}
									lignePersoList.add(maLignePerso);
								}
								// Each picto reserves leXPerso pixels at the right so that chips
								// stop short of it.
								if (!TextUtils.isEmpty(styleEvent.getPicto()) && !TextUtils.isEmpty(styleEvent.getPictoType())) {
									deltaCompteur += leXPerso;
								}

								// Assigns a bar slot before the layout width is computed, so a
								// newly seen bar event already widens xCompteur for this day.
								if (!TextUtils.isEmpty(styleEvent.getBarColor())) {
									Integer rang = mapBandeVeticale.get(info.getPersoId());
									if (rang == null) {
										bandeVerticaleCount++;
										rang = bandeVerticaleCount;
										mapBandeVeticale.put(persoEvent.getIndex(), rang);
									}
								}
							}
						}
					}
				}
				// Right-edge width reserved for counter, moon, pictos and bar slots. For example,
				// deltaCompteur 20, bandeWidthPix 10 and bandeVerticaleCount 1 give 20 + 11 * 2 =
				// 42 px.
				int xCompteur = deltaCompteur + (bandeWidthPix + 1) * (bandeVerticaleCount + 1);
				int gap = (int) (1 * density);
				int leXText;
				if (!TextUtils.isEmpty(baliseLibelleCell)) {
					paint.setColor(textColor);
					paint.setTextSize(textSize * density);
					canvas.drawText(baliseLibelleCell, behindVerticalBarItemCompteurSize + left + gap, textBaseline, paint);
					paint.setTextSize(textSize * density);
					// leXText becomes the x where left-packed chips begin: after the label plus
					// two gaps, or right after the counter area when there is no label.
					leXText = (int) paint.measureText(baliseLibelleCell) + behindVerticalBarItemCompteurSize + gap * 2;
				} else {
					leXText = behindVerticalBarItemCompteurSize;
				}

				// dessin des lignes de text des events perso
				if (!lignePersoList.isEmpty()) {
					// Chips share the free width between the label and the reserved right area;
					// when nothing is free, no chip is drawn. Chips narrower than the equal share
					// keep their own width, and the others split what is left minus the gaps
					// between them. For example, with 300 px free, three chips get a share of 100;
					// widths 60, 150 and 200 leave 240 px for two chips, each (240 - 2) / 2 = 119
					// with a 2 px gap.
					int equalShare = (width - leXText - xCompteur) / lignePersoList.size();
					if (equalShare > 0) {
						int lineShare = equalShare;

						int wideLineCount = lignePersoList.size();
						paintText.setTextSize(textSize * density);
						int wideLinesWidth = width - leXText - xCompteur;
						for (LignePerso ligne : lignePersoList) {
							// Texts are padded with spaces before measuring, and an empty text
							// becomes four spaces so its chip still shows its colour.
							if (TextUtils.isEmpty(ligne.texte)) {
								ligne.texte = "    ";
							} else {
								ligne.texte = " " + ligne.texte + " ";
							}
							float lineWidth = paintText.measureText(ligne.texte);
							if (lineWidth < lineShare) {
								wideLineCount--;
								wideLinesWidth = (int) (wideLinesWidth - lineWidth);
							}
						}
						if (wideLineCount > 0) {
							lineShare = (wideLinesWidth - (gap * (wideLineCount - 1))) / wideLineCount;
						}

						float padding = (2 * density);
						int xDroite = width;
						int destination = 0;
						for (LignePerso ligne : lignePersoList) {
							float widthSuffixe = 0;
							float tailleSuffixe = textSize * density * 0.8f;
							if (!TextUtils.isEmpty(ligne.suffixe)) {
								paintText.setTextSize(tailleSuffixe);
								widthSuffixe = paintText.measureText(ligne.suffixe);
							}
							// Texts longer than 12 characters, counting the padding, are drawn at
							// 90% size.
							if (ligne.texte.length() > 12) {
								paintText.setTextSize(textSize * density * 0.9f);
							} else {
								paintText.setTextSize(textSize * density);
							}
							float textWidth = paintText.measureText(ligne.texte);
							// Text and suffix widths are each capped to the line share and floored
							// at 1 px so that ellipsize and StaticLayout never receive zero width.
							float widthTotal = Math.min(textWidth + widthSuffixe, lineShare);
							textWidth = Math.min(textWidth, lineShare);
							widthSuffixe = Math.min(widthSuffixe, lineShare);
							widthTotal = (widthTotal > 0 ? widthTotal : 1);
							textWidth = (textWidth > 0 ? textWidth : 1);
							widthSuffixe = (widthSuffixe > 0 ? widthSuffixe : 1);

							int bgColor = ligne.couleurRect;
							int fgColor = ligne.couleurTexte;

							// définition de la position de la ligne
							int xLigne;
							// Right-aligned lines are packed leftward from the right edge, stopping
							// short of the reserved xCompteur area. The other lines are packed
							// rightward from the end of the label.
							if (ligne.right) {
								// right
								xLigne = (int) (xDroite - widthTotal - gap - xCompteur);
							} else {
								xLigne = leXText;
							}
							paint.setColor(bgColor);
							float arc = 4 * density;
							RoundRectDrawing.drawRoundRect(canvas,
									xLigne, top + padding / 2,
									xLigne + widthTotal, bottom - padding / 2,
									arc, paint);
							// A text colour of 0 means unset, so the text is contrasted against
							// the chip's background.
							if (fgColor == 0) {
								paintText.setColor(CalendarUtils.getContrastTextColor(bgColor));
							} else {
								paintText.setColor(fgColor);
							}

							// The text is ellipsized to the chip width and centred in a layout as
							// wide as the capped text. It is then drawn by translating the canvas
							// to the chip's top-left corner and restoring it afterwards.
							CharSequence texteAffichable = TextUtils.ellipsize(ligne.texte, paintText, widthTotal, TextUtils.TruncateAt.END);
							if (texteAffichable == null) {
								texteAffichable = "...";
							}
							StaticLayout statictext;
							statictext = new StaticLayout(
									texteAffichable, paintText,
									(int) textWidth,
									Layout.Alignment.ALIGN_CENTER, 1f, 0f, false
							);
							canvas.save();
							canvas.translate(xLigne, top + padding / 2);
							statictext.draw(canvas);
							canvas.restore();

							// The suffix is drawn at 80% size immediately right of the text and
							// slightly lower, inside the same chip width.
							if (!TextUtils.isEmpty(ligne.suffixe)) {
								paintText.setTextSize(tailleSuffixe);
								statictext = new StaticLayout(
										ligne.suffixe, paintText,
										(int) widthSuffixe,
										Layout.Alignment.ALIGN_CENTER, 1f, 0f, false
								);
								canvas.save();
								canvas.translate(xLigne + textWidth, top + padding / 0.8f);
								statictext.draw(canvas);
								canvas.restore();
							}

							// incrémentation des positions de droite et de gauche
							if (ligne.right) {
								xDroite = (int) (xDroite - (gap + widthTotal));
							} else {
								leXText = (int) (leXText + (gap + widthTotal));
							}

							// incrémentation de la destination
							destination = (int) (destination + (gap + widthTotal));
						}
					}
				}

				// xSymbol starts one cell height from the right edge and moves left as the moon and
				// zodiac sign are placed.
				int xSymbol = width - heightCellule;
				// The moon is a disc of radius half a row minus 2 px, centred on xSymbol, filled
				// and then outlined with colours from string resources. It then moves xSymbol one
				// cell to the left.
				if (isFullMoon || isNewMoon) {
					if (isFullMoon) {
						paint.setColor(Color.parseColor(context.getResources().getString(R.string.colorMoonFull)));
						paint.setStyle(Paint.Style.FILL);
						canvas.drawCircle(xSymbol, heightCellule / 2 + top, heightCellule / 2 - 2, paint);
						paint.setColor(Color.parseColor(context.getResources().getString(R.string.colorMoonFullBorder)));
						paint.setStyle(Paint.Style.STROKE);
						canvas.drawCircle(xSymbol, heightCellule / 2 + top, heightCellule / 2 - 2, paint);
					} else if (isNewMoon) {
						paint.setColor(Color.parseColor(context.getResources().getString(R.string.colorMoonNew)));
						paint.setStyle(Paint.Style.FILL);
						canvas.drawCircle(xSymbol, heightCellule / 2 + top, heightCellule / 2 - 2, paint);
						paint.setColor(Color.parseColor(context.getResources().getString(R.string.colorMoonNewBorder)));
						paint.setStyle(Paint.Style.STROKE);
						canvas.drawCircle(xSymbol, heightCellule / 2 + top, heightCellule / 2 - 2, paint);
					}
					paint.setStyle(Paint.Style.FILL);
					xSymbol = xSymbol - heightCellule;
				}

				if (displayZodiac) {
					try {
						String idsigneZodiac = ZodiacSigns.zodiacCodes.get(zodiacDayKey);
						if (idsigneZodiac != null) {
							// (int)(h - 1.5h) is about -h/2, so the glyph starts half a cell left
							// of xSymbol; for example, a 60 px row shifts it by -30. The symbol is
							// drawn at 1.5× text size in the zodiac font, then xSymbol moves left
							// by 1.5 cells.
							xSymbol = (int) (xSymbol + ((int) (heightCellule - 1.5f * heightCellule)));
							paint.setStyle(Paint.Style.FILL);
							Typeface old = paint.getTypeface();
							paint.setTypeface(FontStyler.getTypeface(context, FontStyler.zodiacKey));
							paint.setColor(textColorParcourir);
							paint.setTextSize(textSize * density *1.5f);
							paint.setStyle(Paint.Style.FILL);
							canvas.drawText(idsigneZodiac, xSymbol, top +  heightCellule * 1.5f /2 + textSize, paint);
							paint.setStyle(Paint.Style.FILL);
							paint.setTypeface(old);
							xSymbol = (int) (xSymbol - ((int) (1.5f * heightCellule)));
						}
					} catch (Exception e) {
						// A failure while drawing the zodiac glyph, for example while loading its
						// typeface, is logged and only the glyph is skipped.
						Log.e("monthBitmap", "zodiac font display", e);
					}
				}
				// xLunes keeps the position after the moon and zodiac so that pictos are placed to
				// their left.
				int xLunes = xSymbol;

				int bandeDessinee;
				int largeurRappels = 2;
				// systeme de rappels
				if (periodEventMap != null && periodEventMap.get(numeroMois) != null) {
					largeurRappels = 2;
					bandeDessinee = 0;
					for (EventRange rappel : periodEventMap.get(numeroMois)) {
						if (rappel.getStart() <= dateKey && rappel.getEnd() >= dateKey) {
							int rang = rappel.getRow() + bandeVerticaleCount + 1;
							int pos = width - (bandeWidthPix + 1) * rang;
							paint.setColor(rappel.getColor());
							canvas.drawRect(pos - 1, top, pos - bandeWidthPix - 1, bottom, paint);

							bandeDessinee = 1;
							largeurRappels += bandeWidthPix + 1;
						}
					}
				} else {
					bandeDessinee = 0;
				}

				// bandes verticales des événements perso
				if (listInfoPerso != null && !listInfoPerso.isEmpty()) {
					for (InformationPerso info : listInfoPerso) {
						if (!InformationPerso.Etat.DELETING.equals(info.getState())) {
							PersonalEvent persoEvent = persoEventMap.get(info.getPersoId());
							if (persoEvent != null) {
								PersonalEvent styleEvent = resolveStyleModel(persoEventMap, persoEvent);
								if (!TextUtils.isEmpty(styleEvent.getBarColor())) {
									Integer rang = mapBandeVeticale.get(info.getPersoId());
									if (rang == null) {
										bandeVerticaleCount++;
										rang = bandeVerticaleCount;
										mapBandeVeticale.put(persoEvent.getIndex(), rang);
									}

									joursAvecBande.add("" + dateKey);
									// couleur de la bande
									paint.setColor(styleEvent.parseBarColor());
									int pos = width - (bandeWidthPix + 1) * rang;
									canvas.drawRect(pos - 1, top, pos - bandeWidthPix - 1, bottom, paint);
									bandeDessinee = 1;
								}
							}
						}
					}
				}
				if (bandeDessinee != 0) {
					xSymbol = xSymbol - largeurRappels;
				}

				// Pictos start half a cell left of xLunes and step left by leXPerso each; for a 60
				// px row, the first picto is at xLunes - 30.
				int xSaintsRetour = xLunes - (int) (0.5 * heightCellule);
				// textes décoratifs des événements perso
				if (listInfoPerso != null && !listInfoPerso.isEmpty()) {
					for (InformationPerso info : listInfoPerso) {
						if (!InformationPerso.Etat.DELETING.equals(info.getState())) {
							PersonalEvent persoEvent = persoEventMap.get(info.getPersoId());
							if (persoEvent != null) {
								PersonalEvent styleEvent = resolveStyleModel(persoEventMap, persoEvent);
								if (!TextUtils.isEmpty(styleEvent.getPicto()) && !TextUtils.isEmpty(styleEvent.getPictoType())) {
									int pictoBackgroundColor;
									// A picto background colour of 0 means no rounded background is drawn.
									if ((pictoBackgroundColor = styleEvent.parsePictoBackgroundColor()) != 0) {
										paint.setColor(pictoBackgroundColor);
										float arc = 4 * density;
										RoundRectDrawing.drawRoundRect(canvas,
												xSaintsRetour - 2 * density, top,
												xSaintsRetour + heightCellule + 2 * density, bottom,
												arc, paint);
									}

									Typeface old = paint.getTypeface();
									// The picto type is used as the font key and the picto colour as
									// a colour string. An unparsable colour falls back to black.
									paint.setTypeface(FontStyler.getTypeface(context, styleEvent.getPictoType()));
									int parseColor = 0;
									if (!TextUtils.isEmpty(styleEvent.getPictoColor())) {
										try {
											parseColor = Color.parseColor(styleEvent.getPictoColor());
										} catch (Exception e) {
											// couleur invalide : noir par défaut
										}
									}
									if (parseColor != 0) {
										paint.setColor(parseColor);
									} else {
										paint.setColor(Color.BLACK);
									}
									paint.setTextSize(heightCellule * 0.9f);
									paint.setStyle(Paint.Style.FILL);
									// The baseline is 3 dp above the row bottom, and the glyph is
									// 0.9 of the row height.
									canvas.drawText(styleEvent.getPicto(), xSaintsRetour, top + bottom - top - 3*density, paint);
									paint.setStyle(Paint.Style.FILL);
									paint.setTypeface(old);
									xSaintsRetour = (int) (xSaintsRetour - leXPerso);
								}
							}
						}
					}
				}
				paint.setStyle(Paint.Style.FILL);

				// Daylight-change days use the 1-based dateKey, unlike the holiday map. A
				// translucent black marker about 25 dp wide is drawn at the right edge, starting
				// half a row above the top, and the label is written on it in white at 70% size.
				labelledItem = joursChangeLheureMap.get(dateKey);
				if (labelledItem != null) {
					xSaintsRetour = (int) (width - 25 * density);
					int ySaintsRetour = top - heightCellule / 2;
					{
						List<Integer> colors = Arrays.asList(Color.argb(200, 0, 0, 0));
						drawEventBars(paint, density, xSaintsRetour, xSaintsRetour, ySaintsRetour, 25,
								rectTrapez, colors, canvas, heightCellule);
					}

					paint.setColor(Color.WHITE);
					paint.setTextSize(textSize * density * 0.7f);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawText(String.valueOf(labelledItem.getLabel()), xSaintsRetour + 5, ySaintsRetour + heightCellule / 2 + textSize * 0.7f, paint);
				}
				paint.setStyle(Paint.Style.FILL);
			}

			// numéro de semaine, sinon quantième
			if (leXCompteur != 0 && leNumeroDeLaSemaine != 0) {
				paint.setColor(lightGrayColor);
				paint.setTextSize(textSize * density);
				paint.setShadowLayer(2, 0, 0, Color.BLACK);
				canvas.drawText(String.valueOf(leNumeroDeLaSemaine), (int) (width - leXCompteur) , textBaseline, paint);
			} else if (leXQuantieme != 0 && jourDeLAnnee != 0) {
				paint.setColor(whiteColor);
				paint.setTextSize(textSize * density * 0.8f);
				paint.setShadowLayer(1, 1, 1, darkGrayColor);
				canvas.drawText(String.valueOf(jourDeLAnnee), (int) (width -
						leXQuantieme) , textBaseline, paint);
			}
			paint.setShadowLayer(0, 0,0, textColor);

			// préparation au jour suivant, incrémentation de la position (y du widget)
			cal.add(Calendar.DAY_OF_MONTH, 1);
			top = bottom;
			bottom = top + heightCellule;
		}
		// The paint is left transparent and in FILL style for the caller.
		paint.setColor(Color.TRANSPARENT);
		paint.setStyle(Paint.Style.FILL);
		return resultBitmap;
	}



	/**
	 * Follows one level of style reference: a non-zero styleModeleId names another event's index whose
	 * style is used. If that event is missing, it logs and keeps the event's own style. The result
	 * is never null for a non-null input.
	 */
	private static PersonalEvent resolveStyleModel(Map<Integer, PersonalEvent> persoEventMap, PersonalEvent displayEvent) {
		if (displayEvent.getStyleModeleId() != null && displayEvent.getStyleModeleId() != 0) {
			PersonalEvent styleEvent = persoEventMap.get(displayEvent.getStyleModeleId());
			if (styleEvent != null) {
				displayEvent = styleEvent;
			} else {
				Log.e("MODELE", "ModeleForStyle (modele " + displayEvent.getIndex() + ", modeleForStyle=" + displayEvent.getStyleModeleId() + " non trouvé");
			}
		}
		return displayEvent;
	}

	/**
	 * Fills equal-width bars, one per colour, from x_debut to xMax plus bandePixelWidth dp, inset
	 * vertically to keep the middle of the row. It adds 2 px rounded caps outside the first and
	 * last bar and draws a black outline around the whole group. It reuses the caller's RectF and
	 * leaves the paint in STROKE style.
	 */
	private static void drawEventBars(Paint paint, float density, int x_debut, int xMax, int top, int bandePixelWidth,
											  RectF rectTrapez, List<Integer> listCouleurs,
											  Canvas canvas, int hauteur_case) {
		int couleurListSize = listCouleurs.size();
		if (couleurListSize > 0) {
			// Vertical inset is half of a sixth of the row, using integer division. For a 60 px
			// row, (60 - (60 - 10)) / 2 = 5, so bars span top + 5 to top + 55.
			float hautIntern = ((float) hauteur_case - ((hauteur_case - hauteur_case / 6))) / 2;
			rectTrapez.top = (int) (top + hautIntern);
			rectTrapez.bottom = (int) (top + hauteur_case - hautIntern);
			// For example, x_debut 8, xMax 52, a width of 14 at density 2 and two colours give (52
			// + 28 - 6) / 2 = 37 px per bar.
			int barWidth = (int) (xMax + bandePixelWidth * density - (x_debut - 2)) / couleurListSize;
			int pos = -1;
			for (int couleur : listCouleurs) {
				pos++;
				paint.setColor(couleur);
				rectTrapez.left = pos * barWidth + x_debut;
				rectTrapez.right = rectTrapez.left + barWidth;
				// The last bar is trimmed 2 px to leave room for its right cap.
				if (pos + 1 == couleurListSize) {
					rectTrapez.right -= 2;
				}
				clampRect(rectTrapez);
				canvas.drawRect(rectTrapez, paint);
				// The left cap is a 2 px sliver just left of the first bar, drawn only once.
				if (pos == 0) {
					rectTrapez.left -= 2;
					rectTrapez.right = rectTrapez.left + 2;
					clampRect(rectTrapez);
					RoundRectDrawing.drawRoundRectInBounds(canvas, rectTrapez, 2, paint);
				}
				if (pos + 1 == couleurListSize) {
					rectTrapez.left = rectTrapez.right - 2;
					rectTrapez.right = rectTrapez.right + 2;
					clampRect(rectTrapez);
					RoundRectDrawing.drawRoundRectInBounds(canvas, rectTrapez, 2, paint);
				}
			}
			// The outline spans from 2 px before the first bar to the end of the group and is
			// drawn in black with the STROKE style.
			rectTrapez.left = x_debut - 2;
			rectTrapez.right = xMax + bandePixelWidth * density;
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			clampRect(rectTrapez);
			RoundRectDrawing.drawRoundRectInBounds(canvas, rectTrapez, 2, paint);
		}
	}

	/**
	 * Orders case-insensitively and breaks ties with case-sensitive order, so "AB" and "ab" get a
	 * fixed order ("AB" first) instead of comparing equal.
	 */
	private static Comparator<String> nameComparator = new Comparator<String>() {
		@Override
		public int compare(String lhs, String rhs) {
			int result = String.CASE_INSENSITIVE_ORDER.compare(lhs, rhs);
			return result == 0 ? lhs.compareTo(rhs) : result;
		}
	};

	/**
	 * Moves negative coordinates to 0 and then swaps reversed edges, so the rectangle is ordered
	 * within non-negative space. For example, left -3 and right 5 become 0 and 5, while left 10
	 * and right 4 become 4 and 10.
	 */
	private static void clampRect(RectF rectTrapez) {
		if (rectTrapez.left < 0) {
			rectTrapez.left = 0;
		}
		if (rectTrapez.right < 0) {
			rectTrapez.right = 0;
		}
		if (rectTrapez.bottom < 0) {
			rectTrapez.bottom = 0;
		}
		if (rectTrapez.top < 0) {
			rectTrapez.top = 0;
		}
		if (rectTrapez.top > rectTrapez.bottom) {
			float temp = rectTrapez.top;
			rectTrapez.top = rectTrapez.bottom;
			rectTrapez.bottom = temp;
		}
		if (rectTrapez.left > rectTrapez.right) {
			float temp = rectTrapez.right;
			rectTrapez.right = rectTrapez.left;
			rectTrapez.left = temp;
		}
	}

}
