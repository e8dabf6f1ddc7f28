/*
 * Wraps a SQLite table of history rows, each holding a file path, a registration time, a type
 * code, two data array strings, and a width and height. open must be called before any other
 * method because it creates the helper and the writable database; close releases them. Inserts act
 * as upserts keyed on path alone, while deletes and path queries match both path and type.
 */
package com.velvitia.face.paste.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class HistoryDatabase {
    public static final String COL_UID = "uid";
    public static final String COL_PATH = "path";
    public static final String COL_REG_DATE = "reg_date";

    public static final String COL_DATA_ARRAY = "data_array";
    public static final String COL_DATA_ARRAY_MOD = "data_array_mod";
    public static final String COL_WIDTH = "width";
    public static final String COL_HEIGHT = "height";
    public static final String COL_TYPE = "type";

    /**
     * Type codes stored in the type column and used to filter queries and deletes.
     */
    public static final int TYPE_LOCAL = 0;
    public static final int TYPE_REMOTE = 1;
    public static final int TYPE_SAVED = 2;
    public static final int TYPE_CUSTOM = 3;

    private static final String DB_NAME = "hfacefollow.db";
    private static final String TABLE_LOCAL_HIST = "local_hist";
    private static final int DB_VERSION = 1;

    private HistoryOpenHelper helper;
    private SQLiteDatabase database;
    private final Context context;

    /**
     * Creates the table on first open, with column names that match the COL_ constants. onUpgrade
     * does nothing, so raising DB_VERSION leaves the existing schema as it is.
     */
    private static class HistoryOpenHelper extends SQLiteOpenHelper {

        public HistoryOpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table local_hist ( uid integer primary key autoincrement, "
                    + "path TEXT, reg_date integer, type integer, data_array TEXT, data_array_mod TEXT, width integer, height integer)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    public HistoryDatabase(Context context){
        this.context = context;
    }

    /**
     * Matches the path under any type.
     */
    private boolean pathExists(String tableName, String path){
        Cursor cursor = database.query(true, tableName,
                new String[]{COL_UID},
                COL_PATH + "=?",
                new String[]{path}, null, null, null, null);

        boolean exists = (cursor.getCount() > 0);

        if(!cursor.isClosed())
            cursor.close();

        return exists;
    }

    private boolean deleteByPath(String tableName, String path, int type){
        if(path == null || path.length() == 0) return false;

        // A null or empty path returns false without touching the database; otherwise it returns
        // true when at least one row matched both the path and the type.
        return database.delete(tableName, COL_PATH + "=?" + " and " + COL_TYPE + "=" + type, new String[]{path}) > 0;
    }

    private Cursor queryByPath(String tableName, String path, int type){
        return database.query(tableName,
                new String[]{COL_UID, COL_PATH, COL_REG_DATE, COL_DATA_ARRAY, COL_WIDTH, COL_HEIGHT, COL_TYPE, COL_DATA_ARRAY_MOD},
                COL_PATH + "=? and " + COL_TYPE + "=" + type,
                new String[]{String.valueOf(path)}, null, null, null);
    }

    /**
     * The order-by argument also carries a limit clause, so at most the 300 newest rows by
     * reg_date come back. The caller must close the cursor.
     */
    private Cursor queryByType(String tableName, int type){
        return database.query(tableName,
                new String[]{COL_UID, COL_PATH, COL_REG_DATE, COL_DATA_ARRAY, COL_WIDTH, COL_HEIGHT, COL_TYPE, COL_DATA_ARRAY_MOD},
                COL_TYPE + "=" + "'" + type + "'",
                null, null, null, COL_REG_DATE + " desc limit 0, 300");
    }

    /**
     * An existing path of any type is updated instead, and 0 is returned whatever the update did,
     * even when testExist stops it. With testExist, a missing file returns -1 before any insert.
     * Otherwise the result is the new row id, or -1 if SQLite's insert fails. Example: inserting
     * the same path twice returns a row id, then 0.
     */
    private long insertRecord(String tableName, String path, String dataArray, int width, int height, int type, String dataArrayMod, boolean testExist){
        if(pathExists(tableName, path)){
            updateRecord(tableName, path, dataArray, width, height, type, dataArrayMod, testExist);
            return 0;
        }

        if(testExist && !new File(path).exists()){
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put(COL_PATH, path);
        values.put(COL_REG_DATE, System.currentTimeMillis());
        values.put(COL_DATA_ARRAY, dataArray);
        values.put(COL_WIDTH, width);
        values.put(COL_HEIGHT, height);
        values.put(COL_TYPE, type);
        values.put(COL_DATA_ARRAY_MOD, dataArrayMod);
        return database.insert(tableName, null, values);
    }

    /**
     * Rows match on path alone, so an update can change an existing row's type. reg_date is reset
     * to now, which moves the row to the top of type queries.
     */
    private int updateRecord(String tableName, String path, String dataArray, int width, int height, int type, String dataArrayMod, boolean testExist){

        if(testExist && !new File(path).exists()){
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put(COL_DATA_ARRAY, dataArray);
        values.put(COL_REG_DATE, System.currentTimeMillis());
        values.put(COL_WIDTH, width);
        values.put(COL_HEIGHT, height);
        values.put(COL_TYPE, type);
        values.put(COL_DATA_ARRAY_MOD, dataArrayMod);
        return database.update(tableName, values, COL_PATH + "=?", new String[]{String.valueOf(path)});
    }

    public void close(){
        helper.close();
    }

    public boolean deleteLocalHistory(String path, int type){
        return deleteByPath(TABLE_LOCAL_HIST, path, type);
    }

    /**
     * Deletes every row of every type.
     */
    public void clearLocalHistory(){
        database.delete(TABLE_LOCAL_HIST, null, null);
    }

    public Cursor queryLocalHistory(String path, int type){
        return queryByPath(TABLE_LOCAL_HIST, path, type);
    }

    public Cursor queryLocalHistoryByType(int type){
        return queryByType(TABLE_LOCAL_HIST, type);
    }

    public long insertLocalHistory(String path, String dataArray, int width, int height, int type, String dataArrayMod, boolean testExist){
        return insertRecord(TABLE_LOCAL_HIST, path, dataArray, width, height, type, dataArrayMod, testExist);
    }

    public HistoryDatabase open() throws SQLException{
        helper = new HistoryOpenHelper(context);
        database = helper.getWritableDatabase();
        return this;
    }
}
