/*
 * Stores and reads chat history in the DbHelper table through one static database handle; rows are
 * tagged with, and most queries filtered by, the current account CBApplication.USER. An instance
 * must be built and open() called before any static method, since they all use the shared db
 * field. tryLoadingChat fills CBApplication.conChats and the unread counts with one entry per
 * peer, while getChats returns one conversation trimmed to CBApplication.MSG_LIMIT, handing the
 * surplus row ids to a Timer that deletes them shortly after.
 */
package com.alpha.chatxmpp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HistoryDS {


    /**
     * Shared by every instance and static method; null until open() runs.
     */
    private static SQLiteDatabase db;
    private static DbHelper dbHelper;
    private static String[] allColumnsChat = {DbHelper.COLUMN_ID,
            DbHelper.COLUMN_USER_NAME, DbHelper.COLUMN_MESSAGE, DbHelper.COLUMN_DATE};

    /**
     * Single background Timer thread that runs the delayed deletions scheduled by getChats.
     */
    private static Timer timer = new Timer();
    public HistoryDS(Context context) {
        // Each new instance replaces the shared helper, which open() then uses.
        dbHelper = new DbHelper(context);
    }

    public void open() throws SQLException {
        // Reopens only when there is no handle or it was closed, so repeated calls reuse one
        // database.
        if (db == null || !db.isOpen())
            db = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public static void addMessage(String msg, String user, String from,int unread, String packetId) {
        ContentValues values = new ContentValues();
        values.put(DbHelper.COLUMN_MESSAGE, msg);
        values.put(DbHelper.COLUMN_USER_NAME, user);
        values.put(DbHelper.COLUMN_FROM, from);
        values.put(DbHelper.COLUMN_UNREAD, unread);
        // New rows start with send status 0; ConnectionHandler later sets 2 by packet id once the
        // message is sent.
        values.put(DbHelper.COLUMN_SEND_STATUS, 0);
        values.put(DbHelper.COLUMN_PACKET_ID, packetId);
        values.put(DbHelper.COLUMN_DATE,  System.currentTimeMillis());
        values.put(DbHelper.COLUMN_ACCOUNT,  CBApplication.USER);

        // Insert failures, such as a null value in a column the schema requires, are swallowed and
        // the message is simply not stored.
        try {
            db.insert(DbHelper.TABLE_CHAT_HISTORY, null,
                    values);
        } catch (Exception ex) {

        }
    }

    public static void deleteMessage(long id) {
        try {
            db.delete(DbHelper.TABLE_CHAT_HISTORY, DbHelper.COLUMN_ID
                    + " = " + id, null);
        } catch (Exception ex) {

        }
    }

    public static void deleteConvrsation(String user) {
        try {
            db.delete(DbHelper.TABLE_CHAT_HISTORY, DbHelper.COLUMN_USER_NAME
                    + " = ? AND "+DbHelper.COLUMN_ACCOUNT+" = ?",
                    new String[]{String.valueOf(user), String.valueOf(CBApplication.USER)});
        } catch (Exception ex) {

        }
    }

    /**
     * ids is a comma-separated list of row ids placed inside IN (...), e.g. "3, 7, 9" as built by
     * deleteTask; the delete is not limited to the current account.
     */
    public static void deleteOldChats(String ids){
        try {
            db.execSQL(String.format( "DELETE FROM "
                    + DbHelper.TABLE_CHAT_HISTORY + " WHERE " + DbHelper.COLUMN_ID
                    + " IN (%s);",ids));
        } catch (Exception ex) {

        }
    }

    /**
     * True when any row exists for this user name, across all accounts.
     */
    static boolean isRoomExist(String rm) {
        boolean isRoomExist = false;
        Cursor cursor = db.query(DbHelper.TABLE_CHAT_HISTORY,
                allColumnsChat, DbHelper.COLUMN_USER_NAME + " = ?", new String[]{String.valueOf(rm)}, null, null,
                null);
        if (cursor != null && cursor.moveToFirst())
            isRoomExist = true;
        cursor.close();
        return isRoomExist;
    }

    public static void loadChat() {
        try {
            tryLoadingChat();
        } catch (Exception ex) {
            Log.i("loadChat() erroe ", " error" + ex.getLocalizedMessage());
        }
    }

    public static void tryLoadingChat() {
        Cursor cursor;
        // The map is cleared first, so peers whose rows were deleted drop out of it.
        CBApplication.conChats.clear();
        // Distinct rows grouped by user name give one entry per peer for this account; which row
        // of a group supplies message, date and unread is left to SQLite.
        cursor = db.query(true,DbHelper.TABLE_CHAT_HISTORY,
                null, DbHelper.COLUMN_ACCOUNT + " = ?", new String[]{String.valueOf(CBApplication.USER)},DbHelper.COLUMN_USER_NAME, null, null,null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            String msg = cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_MESSAGE));
            String user = cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_USER_NAME));
            long date = cursor.getLong(cursor.getColumnIndex(DbHelper.COLUMN_DATE));
            String from = cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_FROM));
            long id = cursor.getInt(cursor.getColumnIndex(DbHelper.COLUMN_ID));
            int unread = cursor.getInt(cursor.getColumnIndex(DbHelper.COLUMN_UNREAD));

            CBMessage message = new CBMessage(msg, from, user);
            message.setTime(date);
            message.setId(id);
            message.setUnreadCount(unread);
            CBApplication.initUnreadForUser(message.getUser(), unread);
            CBApplication.conChats.put(message.getJid(), message);


            cursor.moveToNext();
            Log.i("loadChat()", "User " + user + " , msg ," +
                    "inread " + unread);
        }
        // Make sure to close the cursor
        cursor.close();
    }

    /**
     * Clears the unread flag on every row of the conversation, not just the latest.
     */
    public static void clearUnead(String user) {
        ContentValues values = new ContentValues();
        values.put(DbHelper.COLUMN_UNREAD, 0);
        db.update(DbHelper.TABLE_CHAT_HISTORY, values, DbHelper.COLUMN_USER_NAME
                + " = ? AND "+DbHelper.COLUMN_ACCOUNT+" = ?",
                new String[]{String.valueOf(user), String.valueOf(CBApplication.USER)});
    }

    public static void setUnead(String user) {
        ContentValues values = new ContentValues();
        values.put(DbHelper.COLUMN_UNREAD, 1);
        db.update(DbHelper.TABLE_CHAT_HISTORY, values, DbHelper.COLUMN_USER_NAME
                + " = ? AND "+DbHelper.COLUMN_ACCOUNT+" = ?",
                new String[]{String.valueOf(user), String.valueOf(CBApplication.USER)});
    }

    /**
     * Matches on packet id within the current account; a packet id absent from the history updates
     * nothing.
     */
    public static void setMessageStatus(String packetId, int status) {
        ContentValues values = new ContentValues();
        values.put(DbHelper.COLUMN_SEND_STATUS, status);
        db.update(DbHelper.TABLE_CHAT_HISTORY, values, DbHelper.COLUMN_PACKET_ID
                + " = ? AND "+DbHelper.COLUMN_ACCOUNT+" = ?",
                new String[]{String.valueOf(packetId), String.valueOf(CBApplication.USER)});
    }


    public static ArrayList<CBMessage> getChats(String user) {
        String selectQuery =
                "SELECT  * FROM " + DbHelper.TABLE_CHAT_HISTORY + " WHERE "
                        + DbHelper.COLUMN_USER_NAME + " = ? AND "+DbHelper.COLUMN_ACCOUNT+" = ?";
        ArrayList<CBMessage> chats = new ArrayList<CBMessage>();
        // No ORDER BY is given, so rows arrive in whatever order SQLite returns them.
        Cursor cursor = db.rawQuery(selectQuery,
                new String[]{String.valueOf(user), String.valueOf(CBApplication.USER)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            String msg = cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_MESSAGE));
            String from = cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_FROM));
            String packetID = cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_PACKET_ID));
            int status = cursor.getInt(cursor.getColumnIndex(DbHelper.COLUMN_SEND_STATUS));
            long date = cursor.getLong(cursor.getColumnIndex(DbHelper.COLUMN_DATE));
            long id = cursor.getLong(cursor.getColumnIndex(DbHelper.COLUMN_ID));

            CBMessage message = new CBMessage(msg, from, user);
            message.setTime(date);
            message.setId(id);
            message.setPacketId(packetID);
            message.setStatus(status);
            chats.add(message);
            cursor.moveToNext();
        }
        cursor.close();
        // Rows are removed from the front of the list in query order until MSG_LIMIT remain; e.g.
        // with a limit of 50 and 53 rows, the first three leave the result and their ids are
        // deleted about 500 ms later.
        if(chats.size()>CBApplication.MSG_LIMIT){
            ArrayList<Long> toDelete = new ArrayList<Long>();
            while (chats.size()>CBApplication.MSG_LIMIT){
                CBMessage  msg = chats.remove(0);
                toDelete.add(msg.getId());
            }
            timer.schedule(new deleteTask(toDelete),500);
        }
        return chats;
    }

    /**
     * Turns the id list into one comma-separated string for deleteOldChats; a null or empty list
     * does nothing.
     */
    public static class deleteTask extends TimerTask{
        ArrayList<Long> toDelete;

        public deleteTask(ArrayList<Long> data){
            toDelete  = data;
        }

        @Override
        public void run() {
            if(toDelete!=null && toDelete.size()>0){
                String s = android.text.TextUtils.join(", ", toDelete);
                deleteOldChats(s);
                Log.i("DELETing","DELETEed rows "+toDelete.size());
            }
        }
    }

}
