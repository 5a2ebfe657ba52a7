package com.fendavel.justeuncalendrier.evenementperso;

import android.graphics.Color;

import com.fendavel.common.CalendarUtils;

/**
 * A personal event whose colours are kept as strings and whose mmjj packs a month and a day. Only
 * index is set at construction. enabled and modele start true, and the other flags start false.
 */
public class PersonalEvent {

	private Integer index;
	private String name;
	private String text;
	private String textColor;
	private String backgroundColor;
	private String barColor;
	private String pictoType;
	private String picto;
	private String pictoColor;
	private String pictoBackgroundColor;
	
	private Integer mmjj;
	private Integer yearOrigin;
	private Integer styleModeleId;
	private String downloadedCalendarCode;

	private boolean enabled = true;
	private boolean modele = true;
	private boolean alignRight = false;
	private boolean notifInAdvance = false;
	private boolean notifSameDay = false;
	private boolean showAge = false;
	private boolean showRemainingTime = false;
	
	public PersonalEvent(Integer index) {
		this.index = index;
	}

	public Integer getIndex() {
		return index;
	}
	public void setIndex(Integer index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getTextColor() {
		return textColor;
	}
	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}

	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}
	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	/**
	 * Returns 0 when backgroundColor is null or cannot be parsed. 0 is also fully transparent, so
	 * callers cannot tell a failure from a transparent colour. The other parse methods follow the
	 * same rule.
	 */
	public int parseBackgroundColor() {
		int result = 0;
		try {
			result = Color.parseColor(backgroundColor);
		} catch (Exception e) {}
		return result;
	}
	public int parsePictoBackgroundColor() {
		int result = 0;
		try {
			result = Color.parseColor(pictoBackgroundColor);
		} catch (Exception e) {}
		return result;
	}
	public int parseTextColor() {
		int result = 0;
		try {
			result = Color.parseColor(textColor);
		} catch (Exception e) {}
		return result;
	}
	
	public String getBarColor() {
		return barColor;
	}
	public int parseBarColor() {
		int result = 0;
		try {
			result = Color.parseColor(barColor);
		} catch (Exception e) {}
		return result;
	}
	public void setBarColor(String barColor) {
		this.barColor = barColor;
	}
	/**
	 * If conversion throws, barColor is cleared to null, and parseBarColor then returns 0.
	 */
	public void setBarColorFromInt(int color) {

		try {
			this.barColor = CalendarUtils.toHexColor(color);
			
		} catch (Exception e) {
			this.barColor = null;
		}
	}

	public String getPictoType() {
		return pictoType;
	}
	public void setPictoType(String pictoType) {
		this.pictoType = pictoType;
	}

	public String getPicto() {
		return picto;
	}
	public void setPicto(String picto) {
		this.picto = picto;
	}

	public String getPictoColor() {
		return pictoColor;
	}
	public void setPictoColor(String pictoColor) {
		this.pictoColor = pictoColor;
	}

	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isModele() {
		return modele;
	}
	public void setModele(boolean modele) {
		this.modele = modele;
	}

	public Integer getMmjj() {
		return mmjj;
	}
	/**
	 * mmjj holds month * 100 + day, so 1203 gives month 12 and day 3. A null mmjj reads as 0 for
	 * both.
	 */
	public Integer getMmjjMonth() {
		return (this.mmjj == null ? 0 : this.mmjj / 100);
	}
	public Integer getMmjjDay() {
		return (this.mmjj == null ? 0 : this.mmjj % 100);
	}
	/**
	 * False for a null mmjj, and true from 101 (1 January) upward.
	 */
	public boolean isEachYear() {
		return (this.mmjj != null && this.mmjj >= 101);
	}
	public void setMmjj(Integer mmjj) {
		this.mmjj = mmjj;
	}
	/**
	 * Keeps the two low digits and replaces the rest. Month 5 on mmjj 1203 gives 503, and a null
	 * month leaves 3. A null mmjj starts from 0.
	 */
	public void setMmjjMonth(Integer month) {
		if (this.mmjj == null)
			this.mmjj = 0;
		if (month == null) {
			this.mmjj = this.mmjj % 100;
		}
		else {
			this.mmjj = this.mmjj % 100 + month * 100;
		}
	}
	/**
	 * Keeps the month and replaces the two low digits. A day above 99 carries into the month, so
	 * day 150 on 1200 gives 1350, which has month 13.
	 */
	public void setMmjjDay(Integer day) {
		if (this.mmjj == null)
			this.mmjj = 0;
		if (day == null) {
			this.mmjj = this.mmjj / 100 * 100;
		}
		else {
			this.mmjj = this.mmjj / 100 * 100 + day;
		}
	}

	public Integer getStyleModeleId() {
		return styleModeleId;
	}
	public void setStyleModeleId(Integer styleModeleId) {
		this.styleModeleId = styleModeleId;
	}

	public String getPictoBackgroundColor() {
		return pictoBackgroundColor;
	}
	public void setPictoBackgroundColor(String pictoBackgroundColor) {
		this.pictoBackgroundColor = pictoBackgroundColor;
	}

	public boolean isNotifSameDay() {
		return notifSameDay;
	}
	public void setNotifSameDay(boolean notifSameDay) {
		this.notifSameDay = notifSameDay;
	}

	public boolean isNotifInAdvance() {
		return notifInAdvance;
	}
	public void setNotifInAdvance(boolean notifInAdvance) {
		this.notifInAdvance = notifInAdvance;
	}

	public boolean isShowAge() {
		return showAge;
	}
	public void setShowAge(boolean showAge) {
		this.showAge = showAge;
	}

	public boolean isShowRemainingTime() {
		return showRemainingTime;
	}
	public void setShowRemainingTime(boolean showRemainingTime) {
		this.showRemainingTime = showRemainingTime;
	}

	public Integer getYearOrigin() {
		return yearOrigin;
	}
	public void setYearOrigin(Integer yearOrigin) {
		this.yearOrigin = yearOrigin;
	}

	public String getDownloadedCalendarCode() {
		return downloadedCalendarCode;
	}
	public void setDownloadedCalendarCode(String downloadedCalendarCode) {
		this.downloadedCalendarCode = downloadedCalendarCode;
	}

	public boolean isAlignRight() {
		return alignRight;
	}
	public void setAlignRight(boolean alignRight) {
		this.alignRight = alignRight;
	}


}
