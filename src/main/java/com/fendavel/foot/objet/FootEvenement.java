/*
 * Carries one match's teams, country and league keys, date and label between components as a
 * Parcelable. The Parcel constructor must read the fields in exactly the order writeToParcel
 * writes them, and CREATOR is what Android calls to rebuild instances from a Bundle.
 */
package com.fendavel.foot.objet;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One match; travels in a Bundle as a Parcelable.
 */
public class FootEvenement implements Parcelable {
    public int homeTeamId;
    public int awayTeamId;
    public String countryKey;
    public String leagueKey;
    /**
     * May be null; it is flattened to its epoch milliseconds, with 0 written when there is no
     * date.
     */
    public Date date;
    public String label;

    public FootEvenement(String label) {
        this.label = label;
    }

    public FootEvenement(Parcel in) {
        this.homeTeamId = in.readInt();
        this.awayTeamId = in.readInt();
        this.countryKey = in.readString();
        this.leagueKey = in.readString();
        long time = in.readLong();
        // Reverses the 0 marker of writeToParcel, so an instant of exactly 0 also comes back as
        // null.
        this.date = time != 0 ? new Date(time) : null;
        this.label = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.homeTeamId);
        dest.writeInt(this.awayTeamId);
        dest.writeString(this.countryKey);
        dest.writeString(this.leagueKey);
        dest.writeLong(this.date != null ? this.date.getTime() : 0);
        dest.writeString(this.label);
    }

    public static final Creator<FootEvenement> CREATOR = new Creator<FootEvenement>() {
        public FootEvenement createFromParcel(Parcel in) {
            return new FootEvenement(in);
        }

        public FootEvenement[] newArray(int size) {
            return new FootEvenement[size];
        }
    };
}
