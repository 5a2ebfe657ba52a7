/*
 * Immutable value holding one coloured period for month drawing; the constructor sets every field
 * once.
 */
package com.fendavel.justeuncalendrier.objet;

/**
 * A period drawn as a vertical strip: start and end are inclusive yyyymmdd (1-based month), row
 * is the strip rank.
 */
public class EventRange {
    private int start;
    private int end;
    /**
     * Periods that share a row are drawn in the same strip; EventUtils.addZone gives all the
     * periods of one resource the same row.
     */
    private int row;
    private int color;

    public EventRange(int start, int end, int row, int color) {
        this.start = start;
        this.end = end;
        this.row = row;
        this.color = color;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getRow() {
        return row;
    }

    public int getColor() {
        return color;
    }
}
