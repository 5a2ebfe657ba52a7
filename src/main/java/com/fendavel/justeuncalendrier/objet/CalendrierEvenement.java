package com.fendavel.justeuncalendrier.objet;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Event passed between components as a Parcelable. writeToParcel and the Parcel constructor must
 * stay mirrored, value for value and type for type.
 */
public class CalendrierEvenement implements Parcelable {

    private String title;
    private String location;
    private String detail;
    private int category;
    private String key;
    private String comment;
    private Date startDate;
    private Date endDate;
    private boolean allDay;

    public CalendrierEvenement(String key, String title, String location, String detail, int category,
                               Date startDate, Date endDate, boolean allDay) {
        this.title = title;
        this.location = location;
        this.detail = detail;
        this.category = category;
        this.startDate = startDate;
        this.endDate = endDate;
        this.key = key;
        this.setAllDay(allDay);
    }

    /**
     * This constructor leaves detail, comment and both dates null, and allDay false.
     */
    public CalendrierEvenement(String key, String title, String location, int category) {
        this.title = title;
        this.location = location;
        this.category = category;
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public int getCategory() {
        return category;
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
        dest.writeString(this.key);
        dest.writeString(this.title);
        dest.writeString(this.detail);
        dest.writeString(this.location);
        dest.writeString(this.detail);
        dest.writeInt(this.category);

        // A null date is written as 0, and the reader turns 0 back into null. An event dated
        // exactly at epoch time 0 therefore comes back with no date.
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
        // allDay travels as the text "true" or "false". Boolean.valueOf gives false for any other
        // text, including null.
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

    /**
     * Reads in exactly the order writeToParcel writes. Moving or adding a field on one side only
     * shifts every later value.
     */
    public CalendrierEvenement(Parcel in) {
        this.key = in.readString();
        this.title = in.readString();
        this.detail = in.readString();
        this.location = in.readString();
        this.detail = in.readString();
        this.category = in.readInt();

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
