package com.fendavel.justeuncalendrier.holidays;

import android.content.res.Resources;

import com.fendavel.justeuncalendrier.pro.R;

public class SpanishHolidays {
	
	public static String[] getSpanishHolidays(Resources res, int year) {
		if(year == 0) return res.getString(R.string.esFetes1).split(";");
		if(year == 1) return res.getString(R.string.esFetes2).split(";");
		if(year == 2) return res.getString(R.string.esFetes3).split(";");
		if(year == 3) return res.getString(R.string.esFetes4).split(";");
		if(year == 4) return res.getString(R.string.esFetes5).split(";");
		if(year == 5) return res.getString(R.string.esFetes6).split(";");
		if(year == 6) return res.getString(R.string.esFetes7).split(";");
		if(year == 7) return res.getString(R.string.esFetes8).split(";");
		if(year == 8) return res.getString(R.string.esFetes9).split(";");
		if(year == 9) return res.getString(R.string.esFetes10).split(";");
		if(year == 10) return res.getString(R.string.esFetes11).split(";");
		if(year == 11) return res.getString(R.string.esFetes12).split(";");
		return new String[0];
	}
}
