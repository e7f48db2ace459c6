/*
 * Opens the app's SQLite database at version 1, which holds table cetak with a single column adr.
 */
package com.norreria.service_advisor;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataHelper extends SQLiteOpenHelper {
    public DataHelper(Context context) {
        super(context, "serviceadvisor.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table cetak(adr text)");
        // Inserts the one row with adr null. The empty values need the nullColumnHack to name adr.
        // MainActivity's update without a WHERE clause and its select both rely on this single
        // row.
        db.insert("cetak", "adr", new ContentValues());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
