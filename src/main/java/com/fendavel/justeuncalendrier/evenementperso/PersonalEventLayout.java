package com.fendavel.justeuncalendrier.evenementperso;

/**
 * Holds an instance count, which starts at -1, plus the earliest and latest aaaammjj dates.
 */
public class PersonalEventLayout {

	public int instanceCount = -1;
	public int minAaaammjj;
	public int maxAaaammjj;

}
