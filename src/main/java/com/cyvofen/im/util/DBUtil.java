/*
 * Opens or creates the app's private database and its chat message table, then shares the handle
 * through a static field. initDB must run before any getDB call, which returns null until then; a
 * later initDB replaces the shared handle.
 */
package com.cyvofen.im.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the app's local database and creates the chat message table.
 */
public class DBUtil {
    public static final String TABLE_CHAT_MESSAGE = "chat_message";

    private static SQLiteDatabase db;
    private final Context context;

    public DBUtil(Context context) {
        this.context = context;
    }

    public void initDB(String name) {
        db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        // rowid is declared INTEGER PRIMARY KEY AUTOINCREMENT, so it is SQLite's row id and is
        // never reused, which keeps rowid order equal to insert order.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CHAT_MESSAGE + " ("
                + "rowid INTEGER PRIMARY KEY AUTOINCREMENT, message_id INTEGER, unique_id TEXT, local_id INTEGER, "
                + "category TEXT, type TEXT, status TEXT, is_read INTEGER, send_time INTEGER, "
                + "sender_id TEXT, sender_name TEXT, sender_portrait TEXT, "
                + "receiver_id TEXT, receiver_name TEXT, receiver_portrait TEXT, receiver_type TEXT, "
                + "content TEXT, local_content TEXT, voice_duration INTEGER)");
    }

    public static SQLiteDatabase getDB() {
        return db;
    }
}
