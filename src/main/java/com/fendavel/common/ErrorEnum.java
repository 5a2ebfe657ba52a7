/*
 * Lists download error codes, each pairing a numeric id with a localized message resource and an
 * internal description. A constant can carry the exception that caused it. Because each constant
 * is a single shared object, setException on one replaces the exception seen by every holder of
 * that constant. getErrorFromId maps a numeric id back to its constant.
 */
package com.fendavel.common;

import android.content.Context;

import com.fendavel.justeuncalendrier.pro.R;

public enum ErrorEnum {
    DOWNLOAD_FILE_INCORRECT_VALIDATION(100,R.string.download_file_incorrect_validation,"Fichier downloadé ne commence pas par START"),
    DOWNLOAD_FILE_INCORRECT_VALIDATION_END(104,R.string.download_file_incorrect_validation_end,"Fichier downloadé ne commence pas par END"),
    DOWNLOAD_FILE_MALFORMEDURLEXCEPTION(101,R.string.download_file_malformedurlexception,"Erreur download"),
    DOWNLOAD_FILE_EXCEPTION(102,R.string.download_file_exception,"Erreur download"),
    DOWNLOAD_FILE_SAVE_INTERNAL_STORAGE(103,R.string.download_file_save_internal_storage,"Erreur save du fichier sur l'appareil"),
    DOWNLOAD_FILE_DECRYPT(105,R.string.download_file_decrypt,"Erreur decrypt du fichier sur l'appareil"),
    DOWNLOAD_FILE_NO_DATA(106,R.string.download_file_no_data,"Erreur fichier downloadé : aucune donnée"),
    DOWNLOAD_FILE_NO_INTERNET(107,R.string.download_file_no_internet,"Aucune connexion internet"),
    DOWNLOAD_NO_CODE_TO_DOWNLOAD(108,R.string.download_file_no_code_provided,"Code obligatoire pour download de fichier");

    /**
     * Ids run from 100 to 108 and are not in declaration order: 104 is declared second.
     */
    public Integer id = null;
    public Integer messageStringId = null;
    private String messageInterne = null;

    private ErrorEnum(Integer id, Integer messageStringId, String messageInterne) {
        this.id = id;
        this.messageStringId = messageStringId;
        this.messageInterne = messageInterne;
    }

    /**
     * Resolves the resource through the given Context, so the text follows that context's locale.
     */
    public String getMessage(Context context) {
        return context.getString(messageStringId);
    }

    /**
     * Mutable state on an enum constant: it persists across uses until it is set again.
     */
    private Exception exception = null;

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return this.exception;
    }

    /**
     * Linear scan over all constants; returns null when no id matches.
     */
    public static ErrorEnum getErrorFromId(int id) {
        for (ErrorEnum error : ErrorEnum.values()) {
            if (error.id == id) {
                return error;
            }
        }
        return null;
    }
}
