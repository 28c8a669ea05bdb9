/*
 * SQLiteOpenHelper runs onCreate only when the file has no schema yet, from whichever of
 * createDataBase or openDataBase opens it first; later calls reuse the open handle. The creation
 * order of the table's columns is what DBAdapter's indexes depend on, so adding a column means
 * appending it at the end.
 */
package com.braletra.scandock.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * Opens the app's database and creates the "content" table on first use. Its columns follow the
 * order of DBAdapter's CONTENT_ indexes.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "scandock.db";
    /**
     * With an empty onUpgrade, raising this number would open an existing file with its old table
     * unchanged.
     */
    private static final int DB_VERSION = 1;

    private static final String CREATE_CONTENT = "CREATE TABLE content ("
            + "content_id INTEGER PRIMARY KEY AUTOINCREMENT, content_name TEXT, group_id INTEGER, "
            + "group_name TEXT, image_name TEXT, date_time TEXT, has_iq INTEGER, content_type INTEGER, "
            + "enhancement INTEGER, crop_position TEXT, iq_data TEXT)";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public void createDataBase() throws IOException {
        // Called only for its side effect: opening for writing makes onCreate run on a new file,
        // and the handle is dropped.
        getWritableDatabase();
    }

    public SQLiteDatabase openDataBase() {
        return getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CONTENT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
