/*
 * Defines and creates the single SQLite table that stores chat history for HistoryDS: one row per
 * message, tagged with the peer, the sender, the logged-in account, a packet id, send status,
 * unread flag and time.
 */
package com.alpha.chatxmpp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    public static final String TABLE_CHAT_HISTORY = "chat_history";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_USER_NAME = "user_name";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_SEND_STATUS = "send_status";
    /**
     * packet_id is not null in the schema, as are user_name, message, msg_from and account, so a
     * row lacking any of them is rejected.
     */
    public static final String COLUMN_PACKET_ID = "packet_id";
    public static final String COLUMN_FROM = "msg_from";
    public static final String COLUMN_ACCOUNT = "account";
    /**
     * Declared DATETIME, but HistoryDS writes and reads it as epoch milliseconds, which SQLite
     * stores as an integer.
     */
    public static final String COLUMN_DATE = "msg_date";
    public static final String COLUMN_UNREAD = "unread";




    private static final String DATABASE_NAME = "chat_history.db";
    /**
     * Raising this makes onUpgrade drop and recreate the table, discarding all stored history.
     */
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String TABLE_CREATE = "create table "
            + TABLE_CHAT_HISTORY + "(" + COLUMN_ID
            + " integer PRIMARY KEY autoincrement, " + COLUMN_USER_NAME
            + " text not null, " + COLUMN_MESSAGE
            + " text  not null,"+ COLUMN_UNREAD
            + " integer, " + COLUMN_SEND_STATUS
            + " integer, " + COLUMN_FROM
            + " text  not null,"+ COLUMN_ACCOUNT
            + " text  not null,"+ COLUMN_PACKET_ID
            + " text  not null,"+ COLUMN_DATE
            + " DATETIME);";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_HISTORY);
        onCreate(db);
    }
}
