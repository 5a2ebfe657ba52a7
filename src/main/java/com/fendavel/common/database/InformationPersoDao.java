/*
 * Reads and writes personal event types (INFORMATION_PERSO_TYPE) and their dated instances
 * (INFORMATION_PERSO) through DatabaseHelper. Every method opens its own database, runs its query
 * or statements, and closes it in a finally block, so no connection is shared between calls.
 * Readers turn rows into PersonalEvent objects keyed by index, or into InformationPerso lists
 * keyed by date_aaaammjj, and the writers take the same shapes back. Each instance write or delete
 * runs in one transaction per call, and its errors are logged through ExceptionLog instead of
 * being thrown.
 */
package com.fendavel.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.fendavel.justeuncalendrier.error.ExceptionLog;
import com.fendavel.justeuncalendrier.evenementperso.InformationPerso;
import com.fendavel.justeuncalendrier.evenementperso.PersonalEvent;
import com.fendavel.justeuncalendrier.evenementperso.PersonalEventLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class InformationPersoDao {

    /**
     * Loads a single type by _id, whatever its is_modele flag, or returns null when no row
     * matches.
     */
    public static PersonalEvent findInformationPersoType(Context context, Integer typeId){

        InformationPersoTypeFilter filter = new InformationPersoTypeFilter();
        filter.typeIds = new HashSet<>();
        filter.typeIds.add(typeId);
        // The filter constructor sets modeleOnly to true; clearing it here keeps non-modele types
        // from being filtered out of the lookup.
        filter.modeleOnly = false;
        Map<Integer, PersonalEvent> result = findInformationPersoTypes(context, filter);
        if (result == null || result.isEmpty()) return null;

        return result.get(typeId);
    }

    /**
     * Builds a WHERE clause from the filter, reads every matching INFORMATION_PERSO_TYPE row into
     * a PersonalEvent and returns them keyed by getIndex(). With no ids and no date bounds set,
     * the clause holds only the modele condition, or nothing at all.
     */
    public static Map<Integer, PersonalEvent> findInformationPersoTypes(Context context, InformationPersoTypeFilter filter){

        // Start time for the duration written to the debug log at the end.
        long debut = new Date().getTime();

        // Column list for the query. Each name is looked up again below with getColumnIndex, so
        // adding a column means adding it here and reading it in the loop.
        String[] from = new String[]{"_id",
                "libelle",
                "picto",
                "picto_type",
                "picto_color",
                "background_color",
                "picto_background_color",
                "text",
                "text_color",
                "barre_verticale_color",
                "actif",
                "is_align_right",
                "is_notif_en_avance",
                "is_notif_jour_meme",
                "show_age",
                "show_time_remain",
                "is_modele",
                "mmjj",
                "aaaa",
                "id_modele_for_style"};
        DatabaseHelper sqLiteHelper = new DatabaseHelper(context);

        // A null filter becomes a default one, whose modeleOnly is true, so only modele types are
        // returned.
        if (filter == null){
            filter = new InformationPersoTypeFilter();
        }
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        List<String> whereList = new ArrayList<>();

        // Joins the ids with commas: ids {3, 7} give the clause _id IN(3,7). The values are
        // Integers, so they are concatenated into the clause rather than bound.
        if (filter.typeIds != null && !filter.typeIds.isEmpty()){
            int i = -1;
            StringBuilder val = new StringBuilder(filter.typeIds.size()*2);
            for (Integer typeId : filter.typeIds) {
                i++;
                if (i>0){
                    val.append(",");
                }
                val.append(typeId);
            }
            whereList.add("_id IN(" + val +")");
        }


        if (filter.modeleOnly){ // modele only
            whereList.add("is_modele=1");
        }
        // Both bounds are needed; with only one set, no mmjj condition is added. mmjjMin 101 and
        // mmjjMax 131 add mmjj>=101 and mmjj<=131, both inclusive.
        if (filter.mmjjMin != null && filter.mmjjMax != null){
            whereList.add("mmjj>=" + filter.mmjjMin);
            whereList.add("mmjj<=" + filter.mmjjMax);
        }

        // Conditions are joined with AND, and an empty list gives an empty selection, which reads
        // the whole table. COLLATE NOCASE applies only to the text term of the sort.
        Cursor cursor = db.query("INFORMATION_PERSO_TYPE", from,
                TextUtils.join(" AND ", whereList), null,
                null, null,
                "libelle,text COLLATE NOCASE ASC");
        // Column positions are resolved once, before the loop, rather than for each row.
        int idIndex = cursor.getColumnIndex("_id");

        int libelleIndex = cursor.getColumnIndex("libelle");
        int pictoIndex = cursor.getColumnIndex("picto");
        int pictoTypeIndex = cursor.getColumnIndex("picto_type");
        int pictoColorIndex = cursor.getColumnIndex("picto_color");
        int backgroundColorIndex = cursor.getColumnIndex("background_color");
        int pictoBackColorIndex = cursor.getColumnIndex("picto_background_color");
        int textIndex = cursor.getColumnIndex("text");
        int textColorIndex = cursor.getColumnIndex("text_color");
        int ruleColorIndex = cursor.getColumnIndex("barre_verticale_color");
        int enableIndex = cursor.getColumnIndex("actif");
        int alignRightIndex = cursor.getColumnIndex("is_align_right");
        int notifEnAvanceIndex = cursor.getColumnIndex("is_notif_en_avance");
        int notifJourEvenementIndex = cursor.getColumnIndex("is_notif_jour_meme");
        int showAgeIndex = cursor.getColumnIndex("show_age");
        int showRemainingTimeIndex = cursor.getColumnIndex("show_time_remain");
        int modeleIndex = cursor.getColumnIndex("is_modele");
        int mmjjIndex = cursor.getColumnIndex("mmjj");
        int yearOriginIndex = cursor.getColumnIndex("aaaa");
        int styleModeleIdIndex = cursor.getColumnIndex("id_modele_for_style");

        Map<Integer, PersonalEvent> map = new HashMap<>();

        try{
            while (cursor.moveToNext()) {
                int id = cursor.getInt(idIndex);
                PersonalEvent perso = new PersonalEvent(id);


                // saveInformationPersoType writes these fields back to the same columns, so both
                // must change together.
                perso.setName(cursor.getString(libelleIndex)); // info perso type : lib
                perso.setPicto(cursor.getString(pictoIndex)); //info perso type : picto
                perso.setPictoType(cursor.getString(pictoTypeIndex)); // info perso type : picto_type
                perso.setPictoColor(cursor.getString(pictoColorIndex)); // info perso type : picto_color
                perso.setBackgroundColor(cursor.getString(backgroundColorIndex));
                perso.setPictoBackgroundColor(cursor.getString(pictoBackColorIndex));

                perso.setText(cursor.getString(textIndex));
                perso.setTextColor(cursor.getString(textColorIndex));

                perso.setBarColor(cursor.getString(ruleColorIndex)); // info perso type : barre_verticale_color


                // A NULL column leaves the PersonalEvent default, and only the value 1 counts as
                // true.
                if (!cursor.isNull(enableIndex)) {
                    perso.setEnabled(cursor.getInt(enableIndex) == 1);
                }

                if (!cursor.isNull(modeleIndex)) {
                    perso.setModele(cursor.getInt(modeleIndex) == 1);
                }
                if (!cursor.isNull(mmjjIndex)) {
                    perso.setMmjj(cursor.getInt(mmjjIndex));
                }
                if (!cursor.isNull(yearOriginIndex)) {
                    perso.setYearOrigin(cursor.getInt(yearOriginIndex));
                }

                perso.setStyleModeleId(cursor.getInt(styleModeleIdIndex));


                if (!cursor.isNull(alignRightIndex)) {
                    perso.setAlignRight(cursor.getInt(alignRightIndex) == 1);
                }
                if (!cursor.isNull(notifEnAvanceIndex)) {
                    perso.setNotifInAdvance(cursor.getInt(notifEnAvanceIndex) == 1);
                }
                if (!cursor.isNull(notifJourEvenementIndex)) {
                    perso.setNotifSameDay(cursor.getInt(notifJourEvenementIndex) == 1);
                }

                if (!cursor.isNull(showAgeIndex)) {
                    perso.setShowAge(cursor.getInt(showAgeIndex) == 1);
                }
                if (!cursor.isNull(showRemainingTimeIndex)) {
                    perso.setShowRemainingTime(cursor.getInt(showRemainingTimeIndex) == 1);
                }


                map.put(perso.getIndex(), perso);
            }
        }finally{
            // Cursor and database are closed even if reading a row throws; the exception still
            // reaches the caller.
            cursor.close();
            db.close();
        }

        long fin = new Date().getTime();
        Log.d("bdd","recherche de " + map.size() +" info perso en bdd en " + (fin-debut) + " ms");
        return map;
    }

    /**
     * Reads every instance whose date_aaaammjj lies between the two bounds, both inclusive, and
     * groups the instances in lists keyed by that date. Each InformationPerso carries its type id
     * and its parent type id.
     */
    public static Map<Integer, List<InformationPerso>> findInformationPersoByDateRange(Context context, int minDate_aaaammjj, int maxDate_aaaammjj) {

        long debut = new Date().getTime();

        String[] from = new String[]{"date_aaaammjj",
                "id_type",
                "id_type_parent"};
        DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        // The bounds are ints concatenated into the selection, so the empty argument array binds
        // nothing. Sorting by id_type keeps each date's list in ascending type order.
        Cursor cursor = db.query("INFORMATION_PERSO", from,
                "date_aaaammjj>=" + minDate_aaaammjj + " AND date_aaaammjj<=" + maxDate_aaaammjj, new String[0],
                null, null,
                "id_type ASC");
        int idTypeIndex = cursor.getColumnIndex("id_type");
        int idDateIndex = cursor.getColumnIndex("date_aaaammjj");
        int idTypeParentIndex = cursor.getColumnIndex("id_type_parent");


        Map<Integer, List<InformationPerso>> map = new HashMap<>();

        try{
            while (cursor.moveToNext()) {
                // Rows missing a type or a date are skipped, since neither the InformationPerso
                // nor its map key could be built without them.
                if (!cursor.isNull(idTypeIndex) && !cursor.isNull(idDateIndex)) {
                    int idType = cursor.getInt(idTypeIndex);
                    int dateAaaammjj = cursor.getInt(idDateIndex);

                    // A NULL id_type_parent becomes 0, the same value that saveInformationPersos
                    // turns back into NULL.
                    int idTypeParent = 0;
                    if (!cursor.isNull(idTypeParentIndex)) {
                        idTypeParent = cursor.getInt(idTypeParentIndex);
                    }
                    InformationPerso infoPerso = new InformationPerso(idType);

                    infoPerso.setParentTypeId(idTypeParent);


                    // Creates the list for a date on its first row. Two rows on the same date with
                    // types 2 and 5 end up in one list holding 2, then 5.
                    List<InformationPerso> list = map.get(dateAaaammjj);
                    if (list == null){
                        list = new ArrayList<>();
                        map.put(dateAaaammjj, list);
                    }
                    list.add(infoPerso);
                }
            }
        }finally{
            cursor.close();
            db.close();
        }

        long fin = new Date().getTime();
        Log.d("bdd","recherche de " + map.size() +" info perso en bdd en " + (fin-debut) + " ms");
        return map;
    }

    /**
     * Inserts the type when it has no index yet and stores the new row id back into it; otherwise
     * it updates the row whose _id equals the index. Returns that id, or 0 for a null event.
     */
    public static long saveInformationPersoType(Context context, PersonalEvent infoPerso) {

        if (infoPerso == null){
            return 0;
        }

        DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        // Booleans are written as 1 or 0 because the reader counts only 1 as true.
        contentValues.put("actif", infoPerso.isEnabled() ? 1 : 0);
        contentValues.put("background_color", infoPerso.getBackgroundColor());
        contentValues.put("picto_background_color", infoPerso.getPictoBackgroundColor());
        contentValues.put("barre_verticale_color", infoPerso.getBarColor());
        contentValues.put("libelle", infoPerso.getName());
        contentValues.put("picto", infoPerso.getPicto());
        contentValues.put("picto_color", infoPerso.getPictoColor());
        contentValues.put("picto_type", infoPerso.getPictoType());
        contentValues.put("text", infoPerso.getText());
        contentValues.put("text_color", infoPerso.getTextColor());
        contentValues.put("is_modele", infoPerso.isModele() ? 1 : 0);

        contentValues.put("id_modele_for_style", infoPerso.getStyleModeleId());
        contentValues.put("mmjj", infoPerso.getMmjj());
        contentValues.put("aaaa", infoPerso.getYearOrigin());


        contentValues.put("is_align_right", infoPerso.isAlignRight() ? 1 : 0);
        contentValues.put("is_notif_en_avance", infoPerso.isNotifInAdvance() ? 1 : 0);
        contentValues.put("is_notif_jour_meme", infoPerso.isNotifSameDay() ? 1 : 0);
        contentValues.put("show_age", infoPerso.isShowAge() ? 1 : 0);
        contentValues.put("show_time_remain", infoPerso.isShowRemainingTime() ? 1 : 0);
        long id = 0;
        try{
            // A null index marks a type that was never saved. After the insert the object carries
            // its id, so a second save of the same object updates the row instead of inserting
            // again.
            if (infoPerso.getIndex() == null) {
                id = db.insert("INFORMATION_PERSO_TYPE", null, contentValues);
                infoPerso.setIndex((int) id);
            } else {
                db.update("INFORMATION_PERSO_TYPE", contentValues, "_id=?", new String[]{String.valueOf(infoPerso.getIndex())});
                id = infoPerso.getIndex();
            }


        }finally{
            // No catch here: an exception reaches the caller after the database is closed.
            db.close();
        }

        return id;
    }

    /**
     * Inserts one INFORMATION_PERSO row per map entry: the key is the date and the value is the
     * instance. Because the map is keyed by date, a single call can hold only one instance per
     * date.
     */
    public static void saveInformationPersos(Context context, Map<Integer, InformationPerso> instances) {

        if (instances == null || instances.isEmpty()){
            return;
        }

        DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

        SQLiteStatement statement;
        String sql;

        try{
            // All inserts share one transaction, so they are written together once it is marked
            // successful.
            db.beginTransaction();

            sql = "INSERT INTO INFORMATION_PERSO (id_type ,date_aaaammjj ,id_type_parent " + ") VALUES (?, ?, ?)";
            // The statement is compiled once and reused for every entry; its parameters are bound
            // by position, 1 to 3.
            statement = db.compileStatement(sql);

            for (Map.Entry<Integer, InformationPerso> entry : instances.entrySet()) {

                try {
                    InformationPerso infoPerso = entry.getValue();
                    Integer index = 1;
                    int dateAaaammjj = entry.getKey();
                    // Clearing the bindings stops a value from the previous entry from being
                    // reused if a position is left unbound.
                    statement.clearBindings();
                    statement.bindLong(index++, infoPerso.getPersoId());
                    statement.bindLong(index++, dateAaaammjj);
                    // A parent of null or 0 is stored as NULL, mirroring the read side, which maps
                    // NULL to 0.
                    if(infoPerso.getParentTypeId() == null || infoPerso.getParentTypeId() == 0) {
                        statement.bindNull(index++);
                    }
                    else {
                        statement.bindLong(index++, infoPerso.getParentTypeId());
                    }

                    statement.executeInsert();

                } catch (Exception ex) {
                    // a failing row is reported and skipped, the others are still saved
                    Log.w("InformationPerso", "save une InformationPerso", ex);
                    ExceptionLog.logException(context, ex);
                }

            }


            // Reached only when compiling the statement did not throw. Failures on single rows are
            // caught inside the loop and do not stop the commit.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.w("InformationPerso", "save InformationPerso", ex);
            ExceptionLog.logException(context, ex);
        } finally {
            // Commits if setTransactionSuccessful ran and rolls back otherwise, then closes the
            // database.
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Deletes the instance matching each entry's type id and date key, inside one transaction.
     * Unlike saveInformationPersos there is no per-row catch, so any failing delete skips
     * setTransactionSuccessful and rolls back every delete of the call.
     */
    public static void deleteInformationPersos(Context context, Map<Integer, InformationPerso> instances) {

        if (instances == null || instances.isEmpty()){
            return;
        }

        DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

        SQLiteStatement statement;
        String sql;

        try{
            db.beginTransaction();

            sql = "DELETE FROM INFORMATION_PERSO WHERE id_type=? AND date_aaaammjj=?";
            statement = db.compileStatement(sql);

            for (Map.Entry<Integer, InformationPerso> entry : instances.entrySet()) {

                InformationPerso infoPerso = entry.getValue();
                Integer index = 1;
                int dateAaaammjj = entry.getKey();
                statement.clearBindings();
                statement.bindLong(index++, infoPerso.getPersoId());
                statement.bindLong(index++, dateAaaammjj);

                statement.executeUpdateDelete();

            }


            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.w("InformationPerso", "delete InformationPerso", ex);
            ExceptionLog.logException(context, ex);
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Removes every instance of one type but keeps the type row itself; deleteInformationPersoType
     * removes both. An id of 0 does nothing.
     */
    public static void deleteInformationPersosByType(Context context, int infoPersoTypeId) {

        if (infoPersoTypeId == 0){
            return;
        }
        DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

        SQLiteStatement statement;
        String sql;

        try {
            db.beginTransaction();

            sql = "DELETE FROM INFORMATION_PERSO WHERE id_type=?";
            statement = db.compileStatement(sql);
            statement.bindLong(1, infoPersoTypeId);
            statement.executeUpdateDelete();

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.w("InformationPerso", "delete InformationPerso", ex);
            ExceptionLog.logException(context, ex);
        } finally {
            db.endTransaction();
            db.close();
        }

    }

    /**
     * Returns a PersonalEventLayout holding the instance count and the earliest and latest
     * aaaammjj. A null id returns the layout untouched.
     */
    public static PersonalEventLayout countInformationPersos(Context context
            , final Integer infoPersoTypeId) {
        PersonalEventLayout count = new PersonalEventLayout();

        if (infoPersoTypeId == null){
            return count;
        }

        DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        StringBuilder sbSql = new StringBuilder();
        sbSql.append("SELECT ");

        // Three scalar subqueries in one SELECT give a single row with the columns nb, aaaammjjmin
        // and aaaammjjmax, each filtered by the same type id.
        sbSql.append("(").append("SELECT COUNT(*) FROM INFORMATION_PERSO WHERE id_type=?").append(") nb");
        sbSql.append(",(").append("SELECT MIN(date_aaaammjj) FROM INFORMATION_PERSO WHERE id_type=?").append(") aaaammjjmin");
        sbSql.append(",(").append("SELECT MAX(date_aaaammjj) FROM INFORMATION_PERSO WHERE id_type=?").append(") aaaammjjmax");

        // The id is passed once for each placeholder, in the order of the three subqueries.
        Cursor cursor = db.rawQuery(sbSql.toString(),
                new String[] {infoPersoTypeId + "", infoPersoTypeId + "", infoPersoTypeId + ""});
        int nbIndex = cursor.getColumnIndex("nb");
        int minDateIndex = cursor.getColumnIndex("aaaammjjmin");
        int maxDateIndex = cursor.getColumnIndex("aaaammjjmax");

        try{
            // The outer SELECT has no FROM clause, so the cursor holds exactly one row and the
            // loop body runs once.
            while (cursor.moveToNext()) {

                count.instanceCount = cursor.getInt(nbIndex);

                Integer minAaaammjj = cursor.getInt(minDateIndex);
                Integer maxAaaammjj = cursor.getInt(maxDateIndex);
                if (minAaaammjj != null){
                    count.minAaaammjj = minAaaammjj;
                    count.maxAaaammjj = maxAaaammjj;
                }
            }
        }finally{
            cursor.close();
            db.close();
        }

        return count;
    }

    /**
     * Deletes a type and all its instances in one transaction, instances first. If either delete
     * throws, the transaction is not marked successful and both deletes are rolled back.
     */
    public static void deleteInformationPersoType(Context context, Integer infoPersoTypeId) {

        if (infoPersoTypeId == null){
            return;
        }
        DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

        SQLiteStatement statement;
        String sql;

        try {
            db.beginTransaction();

            sql = "DELETE FROM INFORMATION_PERSO WHERE id_type=?";
            statement = db.compileStatement(sql);
            statement.bindLong(1, infoPersoTypeId);
            statement.executeUpdateDelete();

            sql = "DELETE FROM INFORMATION_PERSO_TYPE WHERE _id=?";
            statement = db.compileStatement(sql);
            statement.bindLong(1, infoPersoTypeId);
            statement.executeUpdateDelete();

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.w("InformationPerso", "delete InformationPersoType", ex);
            ExceptionLog.logException(context, ex);
        } finally {
            db.endTransaction();
            db.close();
        }

    }

    /**
     * Moves the instance of type idTypeSource on the given date to idTypeDestination and records
     * the previous type in id_type_parent. Any null argument makes the call do nothing.
     */
    public static void replaceInformationPersoType(Context context, Integer dateAaaammjj, Integer idTypeSource, Integer idTypeDestination) {

        if (idTypeDestination == null || idTypeSource == null || dateAaaammjj == null){
            return;
        }
        DatabaseHelper sqLiteHelper = new DatabaseHelper(context);
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();

        SQLiteStatement statement;
        String sql;

        try {
            db.beginTransaction();

            // SQLite evaluates every right-hand side against the row as it was before the update,
            // so id_type_parent receives the source type, not the destination. Example with source
            // 3 and destination 8: the row with id_type 3 and parent NULL becomes id_type 8 with
            // parent 3.
            sql = "UPDATE INFORMATION_PERSO SET id_type_parent=id_type, id_type=? WHERE id_type=? AND date_aaaammjj=?";
            statement = db.compileStatement(sql);
            statement.bindLong(1, idTypeDestination);
            statement.bindLong(2, idTypeSource);
            statement.bindLong(3, dateAaaammjj);
            statement.executeUpdateDelete();

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.w("InformationPerso", "replaceInstanceByType", ex);
            ExceptionLog.logException(context, ex);
        } finally {
            db.endTransaction();
            db.close();
        }
    }


}
