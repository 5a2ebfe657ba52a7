/*
 * Returns the Spanish name days for a month as the semicolon-separated entries of one string
 * resource per month.
 */
package com.fendavel.justeuncalendrier.holidays;

import android.content.res.Resources;

import com.fendavel.justeuncalendrier.pro.R;

public class SpanishHolidays {
	
	public static String[] getSpanishFetes(Resources res, int month) {
		// month is zero-based: 0 reads esFetes1 and 11 reads esFetes12; any other value gives an
		// empty array.
		if(month == 0) return res.getString(R.string.esFetes1).split(";");
		if(month == 1) return res.getString(R.string.esFetes2).split(";");
		if(month == 2) return res.getString(R.string.esFetes3).split(";");
		if(month == 3) return res.getString(R.string.esFetes4).split(";");
		if(month == 4) return res.getString(R.string.esFetes5).split(";");
		if(month == 5) return res.getString(R.string.esFetes6).split(";");
		if(month == 6) return res.getString(R.string.esFetes7).split(";");
		if(month == 7) return res.getString(R.string.esFetes8).split(";");
		if(month == 8) return res.getString(R.string.esFetes9).split(";");
		if(month == 9) return res.getString(R.string.esFetes10).split(";");
		if(month == 10) return res.getString(R.string.esFetes11).split(";");
		if(month == 11) return res.getString(R.string.esFetes12).split(";");
		return new String[0];
	}
}
