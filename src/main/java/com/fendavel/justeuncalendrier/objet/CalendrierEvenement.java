/*
 * An event record (key, id, title, detail, colour, start and end dates, all-day flag and comment)
 * that can be passed through an Android Parcel. writeToParcel and the Parcel constructor must keep
 * the same field order, because Parcel values are read back by position. The four-argument
 * constructor leaves detail, dates and comment null and allDay false.
 */
package com.fendavel.justeuncalendrier.objet;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class CalendrierEvenement implements Parcelable {

    private String eventId;
    private String title;
    private String detail;
    private int color;
    private String key;
    private String comment;
    private Date startDate;
    private Date endDate;
    private boolean allDay;

    public CalendrierEvenement(String key, String eventId, String title, String detail, int color,
                               Date startDate, Date endDate, boolean allDay) {
        this.eventId = eventId;
        this.title = title;
        this.detail = detail;
        this.color = color;
        this.startDate = startDate;
        this.endDate = endDate;
        this.key = key;
        this.setAllDay(allDay);
    }

    public CalendrierEvenement(String key, String eventId, String title, int color) {
        this.eventId = eventId;
        this.title = title;
        this.color = color;
        this.key = key;
    }

    public String getEventId() {
        return eventId;
    }

    public String getTitle() {
        return title;
    }

    public int getColor() {
        return color;
    }

    public String getDetail() {
        return this.detail;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean getAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public String getKey() {
        return key;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is key, eventId, detail, title, detail again, color, start, end, allDay
        // and comment. The Parcel constructor reads the same ten values in the same order, so
        // adding or moving a field needs the same change on both sides.
        dest.writeString(this.key);
        dest.writeString(this.eventId);
        dest.writeString(this.detail);
        dest.writeString(this.title);
        dest.writeString(this.detail);
        dest.writeInt(this.color);

        // A null date is written as 0 and read back as null, so a date at exactly epoch
        // millisecond 0 also comes back as null.
        if (this.startDate != null) {
            dest.writeLong(this.startDate.getTime());
        } else {
            dest.writeLong(0);
        }

        if (this.endDate != null) {
            dest.writeLong(this.endDate.getTime());
        } else {
            dest.writeLong(0);
        }
        // The flag is sent as the string "true" or "false" and restored with Boolean.valueOf,
        // which gives false for null or any other text.
        dest.writeString(String.valueOf(this.allDay));
        dest.writeString(this.comment);
    }

    public static final Creator<CalendrierEvenement> CREATOR = new Creator<CalendrierEvenement>() {
        public CalendrierEvenement createFromParcel(Parcel in) {
            return new CalendrierEvenement(in);
        }

        public CalendrierEvenement[] newArray(int size) {
            return new CalendrierEvenement[size];
        }
    };

    public CalendrierEvenement(Parcel in) {
        this.key = in.readString();
        this.eventId = in.readString();
        this.detail = in.readString();
        this.title = in.readString();
        // The second detail value overwrites the first, matching the two detail slots written by
        // writeToParcel.
        this.detail = in.readString();
        this.color = in.readInt();

        long startLong = in.readLong();
        if (startLong != 0) {
            this.startDate  = new Date(startLong);
        }

        long endLong = in.readLong();
        if (endLong != 0) {
            this.endDate  = new Date(endLong);
        }

        this.allDay = Boolean.valueOf(in.readString());
        this.comment = in.readString();
    }
}
