package com.fendavel.justeuncalendrier.evenementperso;

import android.graphics.Color;

import com.fendavel.common.CalendarUtils;

/**
 * A personal event whose colours are kept as strings and whose numeric code packs a group and an
 * item. Only index is set at construction. enabled and visible start true, and the other flags
 * start false.
 */
public class PersonalEvent {

	private Integer index;
	private String name;
	private String subtitle;
	private String textColor;
	private String backgroundColor;
	private String colorHex;
	private String note;
	private String description;
	private String location;
	private String accentColor;
	
	private Integer code;
	private Integer limit;
	private Integer rank;
	private String url;

	private boolean enabled = true;
	private boolean visible = true;
	private boolean repeating = false;
	private boolean highlighted = false;
	private boolean selected = false;
	private boolean pinned = false;
	private boolean archived = false;
	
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

	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}
	/**
	 * Writes backgroundColor, not the colorHex field, despite the parameter name.
	 */
	public void setBackgroundColor(String colorHex) {
		this.backgroundColor = colorHex;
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
	public int parseAccentColor() {
		int result = 0;
		try {
			result = Color.parseColor(accentColor);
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
	
	public String getColorHex() {
		return colorHex;
	}
	public int parseColorHex() {
		int result = 0;
		try {
			result = Color.parseColor(colorHex);
		} catch (Exception e) {}
		return result;
	}
	public void setColorHex(String colorHex) {
		this.colorHex = colorHex;
	}
	/**
	 * If conversion throws, colorHex is cleared to null, and parseColorHex then returns 0.
	 */
	public void setColorFromInt(int color) {

		try {
			this.colorHex = CalendarUtils.toHexColor(color);
			
		} catch (Exception e) {
			this.colorHex = null;
		}
	}

	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public Integer getCode() {
		return code;
	}
	/**
	 * code holds group * 100 + item, so 1203 gives group 12 and item 3. A null code reads as 0 for
	 * both.
	 */
	public Integer getCodeGroup() {
		return (this.code == null ? 0 : this.code / 100);
	}
	public Integer getCodeItem() {
		return (this.code == null ? 0 : this.code % 100);
	}
	/**
	 * False for a null code, and true from 101 (1 January) upward.
	 */
	public boolean isLargeCode() {
		return (this.code != null && this.code >= 101);
	}
	public void setCode(Integer code) {
		this.code = code;
	}
	/**
	 * Keeps the two low digits and replaces the rest. Group 5 on code 1203 gives 503, and a null
	 * group leaves 3. A null code starts from 0.
	 */
	public void setCodeGroup(Integer codeGroup) {
		if (this.code == null)
			this.code = 0;
		if (codeGroup == null) {
			this.code = this.code % 100;
		}
		else {
			this.code = this.code % 100 + codeGroup * 100;
		}
	}
	/**
	 * Keeps the group and replaces the two low digits. An item above 99 carries into the group, so
	 * item 150 on 1200 gives 1350, which has group 13.
	 */
	public void setCodeItem(Integer codeItem) {
		if (this.code == null)
			this.code = 0;
		if (codeItem == null) {
			this.code = this.code / 100 * 100;
		}
		else {
			this.code = this.code / 100 * 100 + codeItem;
		}
	}

	public Integer getRank() {
		return rank;
	}
	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public String getAccentColor() {
		return accentColor;
	}
	public void setAccentColor(String colorHex) {
		this.accentColor = colorHex;
	}

	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isHighlighted() {
		return highlighted;
	}
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public boolean isPinned() {
		return pinned;
	}
	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	public boolean isArchived() {
		return archived;
	}
	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public Integer getLimit() {
		return limit;
	}
	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isRepeating() {
		return repeating;
	}
	public void setRepeating(boolean repeating) {
		this.repeating = repeating;
	}


}
