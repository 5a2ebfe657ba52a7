/*
 * Opens the app's SQLite file and builds its schema: two base tables, one for personal event types
 * and one for their dated instances, then a chain of migration steps. onCreate creates the base
 * tables and their indexes, then runs onUpgrade from version 0. A fresh install and an upgraded
 * install therefore reach the same columns through the same steps. VERSION must be raised along
 * with any new step in onUpgrade, or existing databases never run that step.
 */
package com.fendavel.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Schema version given to SQLiteOpenHelper; onUpgrade runs when the stored version is lower
     * than this.
     */
    private final static int VERSION = 12;

    public DatabaseHelper(Context context) {
        super(context, "database.db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // INFORMATION_PERSO_TYPE
        db.execSQL("CREATE TABLE INFORMATION_PERSO_TYPE (_id INTEGER PRIMARY KEY AUTOINCREMENT,libelle TEXT,text TEXT,text_color TEXT"
                + ",background_color TEXT,barre_verticale_color TEXT,picto TEXT,picto_color TEXT,picto_type TEXT,actif INTEGER DEFAULT 1 )");

        db.execSQL("CREATE TABLE INFORMATION_PERSO (id_type INTEGER,date_aaaammjj INTEGER " + ")");
        db.execSQL("CREATE INDEX i_info_perso_aaaammjj ON INFORMATION_PERSO(date_aaaammjj);");
        db.execSQL("CREATE INDEX i_info_perso_type_id ON INFORMATION_PERSO(id_type);");

        // apply every migration on top of the base schema
        onUpgrade(db, 0, VERSION);
    }

    /**
     * Steps are cumulative and ordered: each block runs when oldVersion is below its threshold.
     * Upgrading from 3 skips the first two blocks and runs those for 4 through 12, and the call
     * from onCreate passes 0, which runs them all. ALTER TABLE ADD COLUMN fails if the column
     * already exists, so each block must run only once per database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE INFORMATION_PERSO_TYPE ADD COLUMN is_modele INTEGER DEFAULT 1");
            db.execSQL("CREATE INDEX i_info_perso_type_is_modele ON INFORMATION_PERSO_TYPE(is_modele);");
        }

        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE INFORMATION_PERSO ADD COLUMN id_type_parent INTEGER");
            db.execSQL("CREATE INDEX i_info_perso_type_id_parent ON INFORMATION_PERSO(id_type_parent);");
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE INFORMATION_PERSO_TYPE ADD COLUMN mmjj INTEGER");
            db.execSQL("CREATE INDEX i_info_perso_type_mmjj ON INFORMATION_PERSO_TYPE(mmjj);");
        }
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE INFORMATION_PERSO_TYPE ADD COLUMN id_modele_for_style INTEGER");
            db.execSQL("CREATE INDEX i_info_perso_type_id_modele_style ON INFORMATION_PERSO_TYPE(id_modele_for_style);");
        }

        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE INFORMATION_PERSO_TYPE ADD COLUMN picto_background_color TEXT");
        }
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE INFORMATION_PERSO_TYPE ADD COLUMN is_notif_jour_meme INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE INFORMATION_PERSO_TYPE ADD COLUMN is_notif_en_avance INTEGER DEFAULT 0");
        }

        if (oldVersion < 10) {
            db.execSQL("ALTER TABLE INFORMATION_PERSO_TYPE ADD COLUMN show_age INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE INFORMATION_PERSO_TYPE ADD COLUMN show_time_remain INTEGER DEFAULT 0");
        }
        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE INFORMATION_PERSO_TYPE ADD COLUMN aaaa INTEGER");
        }
        if (oldVersion < 12) {
            db.execSQL("ALTER TABLE INFORMATION_PERSO_TYPE ADD COLUMN is_align_right INTEGER");
        }

    }

}
