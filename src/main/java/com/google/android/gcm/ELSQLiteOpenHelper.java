/*
 * Manages the local SQLite file el_sqlite.db at schema version 1, which holds the single tbl_push
 * table that ELPush writes received pushes into and reads history from.
 */
package com.google.android.gcm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ELSQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public ELSQLiteOpenHelper(final Context context) {
        // Raising the version from 1 makes SQLiteOpenHelper call onUpgrade on existing databases.
        super(context, "el_sqlite.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement _id gives insertion order for the history sort, and getPushHistory
        // reads columns by position in this order.
        db.execSQL(
            "create table tbl_push ( "
                + "_id\t\tinteger\tprimary key autoincrement, "
                + "getDt\t\ttext not null, "
                + "pushid\t\ttext, "
                + "title\t\ttext, "
                + "msg\t\ttext,"
                + "link_url\ttext,"
                + "lndng_url\ttext);"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table and recreates it empty, which discards all stored push
        // history.
        db.execSQL("drop table tbl_push;");
        onCreate(db);
    }
}
