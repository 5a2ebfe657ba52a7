/*
 * Builds the description of one downloadable calendar, either from a JSON entry or from a code,
 * label and detail given directly. The JSON constructor requires "code". A missing or non-string
 * "libelle" is logged and left null. Errors reading "detail" are ignored. The optional
 * "liste_pays", "type" and "bgcolor" keys are read only when present.
 */
package com.fendavel.justeuncalendrier.settings.download;

import android.content.Context;

import com.fendavel.justeuncalendrier.error.ExceptionLog;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarDescriptor {

    private String code;
    private String libelle;
    private String detail;
    private List<String> countries;
    /**
     * Stays 0 when the JSON has no "type" key, and always with the three-string constructor.
     */
    private int type = 0;
    private String bgColor;

    public CalendarDescriptor(Context context, JSONObject json) throws JSONException {
        // json.get throws JSONException when "code" is absent, so construction fails instead of
        // producing a descriptor without a code.
        this.code = (String) json.get("code");
        try {
            this.libelle = (String) json.get("libelle");
        } catch (Exception e) {
            ExceptionLog.logException(context, e, "json calendar libelle for "+code);
        }
        try {
            if(json.has("detail")) {
                this.detail = (String) json.get("detail");
            }
        } catch (Exception e) {}
        if(json.has("liste_pays")) {
            String countriesList = (String) json.get("liste_pays");
            if (countriesList != null) {
                // Countries are separated by semicolons, so "FR;BE" gives a fixed-size list of
                // "FR" and "BE". The list stays null when the key is absent.
                countries = Arrays.asList(countriesList.split(";"));
            }
        }
        if(json.has("type")) {
            type = json.getInt("type");
        }
        if(json.has("bgcolor")) {
            bgColor = json.getString("bgcolor");
        }
    }

    public CalendarDescriptor(String code, String libelle, String detail) {
        this.code = code;
        this.libelle = libelle;
        this.detail = detail;
    }

    public String getCode() {
        return code;
    }

    public String getLibelle() {
        return libelle;
    }

    public String getDetail() {
        return detail;
    }

    public List<String> getCountries() {
        return countries;
    }

    public int getType() { return type; }

    public String getBgColor() {
        return bgColor;
    }

}
