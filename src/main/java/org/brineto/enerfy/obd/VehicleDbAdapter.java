/*
 * Holds recorded drive chunks in two SQLite tables, with samples linked to their chunk by
 * drive_id. open() must run before any other call, and close() undoes it. Each chunk row also
 * stores three ten-slot string arrays, flattened by join into ";"-separated text and rebuilt by
 * split. The recording side inserts and updates chunks and samples. endDrives and findCurrentDrive
 * decide at start-up whether an open chunk is closed or resumed. Upload reads getFinishedDrives
 * and getSamples, then calls removeDrive. Most public methods synchronize on the adapter, so calls
 * from different threads run one at a time.
 */
package org.brineto.enerfy.obd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SQLite store of drive chunks and their samples. A chunk is open while its end time is null;
 * closed chunks wait for upload until removeDrive. Chunks never bound to a user (user id null)
 * are dropped with their samples when closed, not uploaded.
 */
public class VehicleDbAdapter {
    private static final String DATABASE_NAME = "vehicle.db";
    /**
     * Raising this version runs onUpgrade, which drops both tables, so every stored chunk and
     * sample is lost.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_DRIVES = "drives";
    private static final String TABLE_SAMPLES = "samples";

    /**
     * The order here fixes the cursor indices read in queryDrives (0 is _id, 10 to 12 are the
     * joined arrays); reordering it breaks reading.
     */
    private static final String[] DRIVE_COLUMNS = { "_id", "drive_start_time", "start_time", "end_time",
            "device_mode", "final_chunk", "user_id", "vin", "serial_no", "box_removed", "pids", "init_pids",
            "init_pid_values" };
    /**
     * The order here fixes the indices read in getSamples: 0 to 12 go to the constructor, 13 and
     * 14 are rpm and speed, and 15 + i is pid slot i.
     */
    private static final String[] SAMPLE_COLUMNS = { "drive_id", "timestamp", "gps_altitude", "gps_course",
            "gps_latitude", "gps_longitude", "gps_speed", "acc_x", "acc_y", "acc_z", "rot_x", "rot_y", "rot_z",
            "rpm", "speed", "pid0", "pid1", "pid2", "pid3", "pid4", "pid5", "pid6", "pid7", "pid8", "pid9" };

    private final Context mContext;
    private DbHelper mHelper;
    /**
     * Null before open() and after close(); any query or write in that state throws
     * NullPointerException.
     */
    private SQLiteDatabase mDb;

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // end_time and user_id are nullable because a null end_time marks an open chunk and a
            // null user_id marks a chunk that is dropped on close.
            db.execSQL("CREATE TABLE " + TABLE_DRIVES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "drive_start_time INTEGER NOT NULL, start_time INTEGER NOT NULL, end_time INTEGER, "
                    + "device_mode INTEGER NOT NULL, final_chunk INTEGER NOT NULL, user_id INTEGER, vin TEXT, "
                    + "serial_no TEXT, box_removed INTEGER NOT NULL, pids TEXT, init_pids TEXT, init_pid_values TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_SAMPLES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "drive_id INTEGER NOT NULL, timestamp INTEGER NOT NULL, gps_altitude REAL, gps_course REAL, "
                    + "gps_latitude REAL, gps_longitude REAL, gps_speed REAL, acc_x REAL, acc_y REAL, acc_z REAL, "
                    + "rot_x REAL, rot_y REAL, rot_z REAL, rpm INTEGER, speed INTEGER, pid0 INTEGER, pid1 INTEGER, "
                    + "pid2 INTEGER, pid3 INTEGER, pid4 INTEGER, pid5 INTEGER, pid6 INTEGER, pid7 INTEGER, "
                    + "pid8 INTEGER, pid9 INTEGER)");
            // Serves every per-chunk lookup: getSamples, removeDrive and the join in endDrives.
            db.execSQL("CREATE INDEX samples_drive ON " + TABLE_SAMPLES + " (drive_id)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SAMPLES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DRIVES);
            onCreate(db);
        }
    }

    public VehicleDbAdapter(Context context) {
        // Keeps the application context, so the adapter does not hold a shorter-lived context
        // alive.
        mContext = context.getApplicationContext();
    }

    public VehicleDbAdapter open() {
        mHelper = new DbHelper(mContext);
        // The first open of a new file runs onCreate here and creates both tables.
        mDb = mHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        if (mHelper != null)
            mHelper.close();
        // Cleared so that a later open() builds a new helper instead of reusing a closed one.
        mHelper = null;
        mDb = null;
    }

    public synchronized void insertDrive(DriveItem drive) {
        // insert returns the new row id, or -1 on failure. That id becomes the drive's id, which
        // updateDrive and samples' drive_id rely on.
        long id = mDb.insert(TABLE_DRIVES, null, driveValues(drive));
        drive.setId((int) id);
    }

    public synchronized void updateDrive(DriveItem drive) {
        // Rewrites every column of the row whose _id matches. The drive must already carry the id
        // set by insertDrive, or no row is updated.
        mDb.update(TABLE_DRIVES, driveValues(drive), "_id = ?", new String[] { String.valueOf(drive.getId()) });
    }

    public synchronized void insertSample(SampleItem sample) {
        ContentValues values = new ContentValues();
        values.put("drive_id", sample.getDriveId());
        // Stored as epoch milliseconds, the same unit endDrives compares against.
        values.put("timestamp", sample.getTimestamp().getTime());
        values.put("gps_altitude", sample.getGpsAltitude());
        values.put("gps_course", sample.getGpsCourse());
        values.put("gps_latitude", sample.getGpsLatitude());
        values.put("gps_longitude", sample.getGpsLongitude());
        values.put("gps_speed", sample.getGpsSpeed());
        values.put("acc_x", sample.getAccX());
        values.put("acc_y", sample.getAccY());
        values.put("acc_z", sample.getAccZ());
        values.put("rot_x", sample.getRotX());
        values.put("rot_y", sample.getRotY());
        values.put("rot_z", sample.getRotZ());
        values.put("rpm", sample.getRpm());
        values.put("speed", sample.getSpeed());
        // Exactly ten slots, pid0 to pid9, matching the schema and SAMPLE_COLUMNS.
        for (int i = 0; i < 10; ++i)
            values.put("pid" + i, sample.getPidValue(i));
        mDb.insert(TABLE_SAMPLES, null, values);
    }

    /**
     * Closes every open chunk at now; totalEnd marks them as the drive's final chunk.
     */
    public void endDrives(Date now, boolean totalEnd) {
        endDrives(now, null, totalEnd);
    }

    /**
     * Closes the open chunks whose last sample (or start, without samples) is more than seconds
     * before now: the app stopped while they were recording. A younger open chunk is left open, so
     * findCurrentDrive resumes it.
     */
    public void endDrives(Date now, int seconds, boolean totalEnd) {
        // For example, with seconds 300 and now at 10:00:00 the cut-off is 09:55:00. A chunk last
        // sampled at 09:54 is closed; one sampled at 09:57 stays open. Multiplying by 1000L keeps
        // the product from overflowing int.
        endDrives(now, Long.valueOf(now.getTime() - seconds * 1000L), totalEnd);
    }

    private synchronized void endDrives(Date now, Long activeBefore, boolean totalEnd) {
        List<int[]> stale = new ArrayList<int[]>();
        // Column 1 is 1 when user_id is null. Column 2 is the last sample's time, or start_time
        // for a chunk without samples, because the LEFT JOIN makes MAX null there.
        Cursor cursor = mDb.rawQuery("SELECT d._id, d.user_id IS NULL, COALESCE(MAX(s.timestamp), d.start_time) FROM "
                + TABLE_DRIVES + " d LEFT JOIN " + TABLE_SAMPLES + " s ON s.drive_id = d._id "
                + "WHERE d.end_time IS NULL GROUP BY d._id", null);
        try {
            while (cursor.moveToNext()) {
                // A null cut-off comes from the two-argument overload and closes every open chunk.
                if (activeBefore == null || cursor.getLong(2) < activeBefore.longValue())
                    stale.add(new int[] { cursor.getInt(0), cursor.getInt(1) });
            }
        } finally {
            cursor.close();
        }
        // Rows are changed only after the cursor is closed, from the ids collected above.
        for (int[] drive : stale) {
            if (drive[1] == 1) {
                // A chunk without a user is deleted with its samples rather than closed, so it
                // never reaches upload.
                removeDrive(drive[0]);
            } else {
                ContentValues values = new ContentValues();
                values.put("end_time", now.getTime());
                // Chunks closed as stale with totalEnd false stay intermediate chunks of the
                // drive.
                values.put("final_chunk", totalEnd ? 1 : 0);
                mDb.update(TABLE_DRIVES, values, "_id = ?", new String[] { String.valueOf(drive[0]) });
            }
        }
    }

    /**
     * The newest open chunk, or null when none is open.
     */
    public synchronized DriveItem findCurrentDrive() {
        // AUTOINCREMENT ids grow with insertion, so the highest _id is the most recently inserted
        // open chunk.
        List<DriveItem> drives = queryDrives("end_time IS NULL", "_id DESC");
        return drives.isEmpty() ? null : drives.get(0);
    }

    /**
     * The number of closed chunks waiting for upload.
     */
    public synchronized int getDrivesCount() {
        Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM " + TABLE_DRIVES + " WHERE end_time IS NOT NULL", null);
        try {
            // COUNT always yields one row; the 0 fallback only covers a cursor with no row.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The closed chunks waiting for upload, oldest first.
     */
    public synchronized List<DriveItem> getFinishedDrives() {
        return queryDrives("end_time IS NOT NULL", "_id");
    }

    public synchronized void removeDrive(int id) {
        String[] args = { String.valueOf(id) };
        // Samples go first; the schema has no foreign key, so nothing else would remove them.
        mDb.delete(TABLE_SAMPLES, "drive_id = ?", args);
        mDb.delete(TABLE_DRIVES, "_id = ?", args);
    }

    /**
     * The samples of a chunk in time order.
     */
    public synchronized List<SampleItem> getSamples(int driveId) {
        List<SampleItem> samples = new ArrayList<SampleItem>();
        Cursor cursor = mDb.query(TABLE_SAMPLES, SAMPLE_COLUMNS, "drive_id = ?",
                new String[] { String.valueOf(driveId) }, null, null, "timestamp, _id");
        try {
            while (cursor.moveToNext()) {
                // Nullable REAL columns come back as null through getDouble rather than as 0.
                SampleItem sample = new SampleItem(cursor.getInt(0), new Date(cursor.getLong(1)),
                        getDouble(cursor, 2), getDouble(cursor, 3), getDouble(cursor, 4), getDouble(cursor, 5),
                        getDouble(cursor, 6), getDouble(cursor, 7), getDouble(cursor, 8), getDouble(cursor, 9),
                        getDouble(cursor, 10), getDouble(cursor, 11), getDouble(cursor, 12));
                sample.setRpm(getInteger(cursor, 13));
                sample.setSpeed(getInteger(cursor, 14));
                for (int i = 0; i < 10; ++i)
                    sample.setPidValue(getInteger(cursor, 15 + i), i);
                samples.add(sample);
            }
        } finally {
            cursor.close();
        }
        return samples;
    }

    private List<DriveItem> queryDrives(String selection, String orderBy) {
        List<DriveItem> drives = new ArrayList<DriveItem>();
        Cursor cursor = mDb.query(TABLE_DRIVES, DRIVE_COLUMNS, selection, null, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                // A null end_time stays a null Date, so open chunks read back as open.
                DriveItem drive = new DriveItem(new Date(cursor.getLong(1)), new Date(cursor.getLong(2)),
                        cursor.isNull(3) ? null : new Date(cursor.getLong(3)), cursor.getInt(4), cursor.getInt(5) != 0,
                        getInteger(cursor, 6), cursor.getString(7), cursor.getString(8), cursor.getInt(9) != 0);
                drive.setId(cursor.getInt(0));
                // split always returns ten entries, so the loop below is safe even when the stored
                // text is null or shorter.
                String[] pids = split(cursor.getString(10));
                String[] initPids = split(cursor.getString(11));
                String[] initPidValues = split(cursor.getString(12));
                for (int i = 0; i < 10; ++i) {
                    drive.setPid(pids[i], i);
                    drive.setInitPid(initPids[i], i);
                    drive.setInitPidValue(initPidValues[i], i);
                }
                drives.add(drive);
            }
        } finally {
            cursor.close();
        }
        return drives;
    }

    private static ContentValues driveValues(DriveItem drive) {
        ContentValues values = new ContentValues();
        values.put("drive_start_time", drive.getDriveStartTime().getTime());
        values.put("start_time", drive.getStartTime().getTime());
        // A null end time is written as SQL NULL, which keeps the chunk open for findCurrentDrive
        // and endDrives.
        values.put("end_time", drive.getEndTime() != null ? Long.valueOf(drive.getEndTime().getTime()) : null);
        values.put("device_mode", drive.getDeviceMode());
        values.put("final_chunk", drive.getFinalChunk() ? 1 : 0);
        values.put("user_id", drive.getUserId());
        values.put("vin", drive.getVin());
        values.put("serial_no", drive.getSerialNo());
        values.put("box_removed", drive.getBoxRemoved() ? 1 : 0);
        String[] pids = new String[10];
        String[] initPids = new String[10];
        String[] initPidValues = new String[10];
        for (int i = 0; i < 10; ++i) {
            pids[i] = drive.getPid(i);
            initPids[i] = drive.getInitPid(i);
            initPidValues[i] = drive.getInitPidValue(i);
        }
        values.put("pids", join(pids));
        values.put("init_pids", join(initPids));
        values.put("init_pid_values", join(initPidValues));
        return values;
    }

    /**
     * Ten values joined by ";", a missing one as an empty string.
     */
    private static String join(String[] values) {
        // For example, only slot 0 set to "010C" gives "010C;;;;;;;;;", with nine separators for
        // ten slots.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; ++i) {
            if (i > 0)
                builder.append(';');
            if (values[i] != null)
                builder.append(values[i]);
        }
        return builder.toString();
    }

    private static String[] split(String joined) {
        String[] values = new String[10];
        // The -1 limit keeps trailing empty parts. Empty parts turn back into null, which reverses
        // join, so "010C;;;;;;;;;" yields "010C" and nine nulls.
        String[] parts = joined != null ? joined.split(";", -1) : new String[0];
        for (int i = 0; i < values.length && i < parts.length; ++i)
            values[i] = parts[i].isEmpty() ? null : parts[i];
        return values;
    }

    private static Double getDouble(Cursor cursor, int column) {
        // Checks isNull first, so a missing value is kept apart from 0.0.
        return cursor.isNull(column) ? null : Double.valueOf(cursor.getDouble(column));
    }

    private static Integer getInteger(Cursor cursor, int column) {
        // Checks isNull first, so a missing value is kept apart from 0; for example, a null
        // user_id in queryDrives stays null.
        return cursor.isNull(column) ? null : Integer.valueOf(cursor.getInt(column));
    }
}
