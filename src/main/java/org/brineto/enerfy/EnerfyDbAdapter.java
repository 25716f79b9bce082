/*
 * Keeps a running count per user and app pair in one SQLite table. open must be called before
 * appendNotifications or getNotificationHeads, because both use the database handle that open sets
 * and close clears. appendNotifications merges incoming heads into the stored rows by adding their
 * counts, and getNotificationHeads reads one user's rows back. The two data methods are
 * synchronized on the adapter, so on one instance they never interleave.
 */
package org.brineto.enerfy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the note counts per user and app.
 */
public class EnerfyDbAdapter {
    private static final String DATABASE_NAME = "enerfy.db";
    /**
     * Raising this number makes onUpgrade drop the table, which loses every stored count.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_HEADS = "note_heads";

    private final Context mContext;
    private DbHelper mHelper;
    private SQLiteDatabase mDb;

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The table has no unique constraint on user_id and app_id. appendNotifications keeps
            // one row per pair by looking the pair up before it inserts.
            db.execSQL("CREATE TABLE " + TABLE_HEADS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "user_id INTEGER NOT NULL, app_id INTEGER NOT NULL, count INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades discard the old rows rather than migrate them.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_HEADS);
            onCreate(db);
        }
    }

    public EnerfyDbAdapter(Context context) {
        // Only the application context is kept, so the adapter does not hold the caller's own
        // context.
        mContext = context.getApplicationContext();
    }

    /**
     * Returns this so that open can be chained after the constructor.
     */
    public EnerfyDbAdapter open() {
        mHelper = new DbHelper(mContext);
        mDb = mHelper.getWritableDatabase();
        return this;
    }

    /**
     * Can be called before open or twice, because of the null check. Until open runs again, mDb is
     * null.
     */
    public void close() {
        if (mHelper != null)
            mHelper.close();
        mHelper = null;
        mDb = null;
    }

    /**
     * Adds each head's count to the stored count of its user and app.
     */
    public synchronized void appendNotifications(List<EnerfyNoteHead> heads) {
        // One transaction covers the whole list. If any head throws, endTransaction runs without
        // setTransactionSuccessful and the changes for earlier heads are rolled back too.
        mDb.beginTransaction();
        try {
            for (EnerfyNoteHead head : heads) {
                String[] args = { String.valueOf(head.getUserId()), String.valueOf(head.getAppId()) };
                Cursor cursor = mDb.query(TABLE_HEADS, new String[] { "_id", "count" },
                        "user_id = ? AND app_id = ?", args, null, null, null);
                try {
                    // A row exists, so counts add up. For example, a stored 3 plus a head count of
                    // 2 gives 5. Only the first matching row is used.
                    if (cursor.moveToFirst()) {
                        ContentValues values = new ContentValues();
                        values.put("count", cursor.getInt(1) + head.getCount());
                        mDb.update(TABLE_HEADS, values, "_id = ?", new String[] { String.valueOf(cursor.getLong(0)) });
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("user_id", head.getUserId());
                        values.put("app_id", head.getAppId());
                        values.put("count", head.getCount());
                        mDb.insert(TABLE_HEADS, null, values);
                    }
                } finally {
                    cursor.close();
                }
            }
            // Marked successful only after every head has been merged.
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public synchronized List<EnerfyNoteHead> getNotificationHeads(int userId) {
        List<EnerfyNoteHead> heads = new ArrayList<EnerfyNoteHead>();
        // Rows come back sorted by ascending app_id. A user with no rows gives an empty list.
        Cursor cursor = mDb.query(TABLE_HEADS, new String[] { "_id", "user_id", "app_id", "count" },
                "user_id = ?", new String[] { String.valueOf(userId) }, null, null, "app_id");
        try {
            while (cursor.moveToNext()) {
                // The column indexes follow the projection above: _id, user_id, app_id, count.
                heads.add(new EnerfyNoteHead(cursor.getLong(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3)));
            }
        } finally {
            cursor.close();
        }
        return heads;
    }
}
