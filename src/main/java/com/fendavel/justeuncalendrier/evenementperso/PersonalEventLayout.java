package com.fendavel.justeuncalendrier.evenementperso;

/**
 * Holds a selected index, which starts at -1, plus a row count and a column count.
 */
public class PersonalEventLayout {

	public int selectedIndex = -1;
	public int rowCount;
	public int columnCount;

}
