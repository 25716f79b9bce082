package org.brineto.enerfy.obd;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: timestamped lines in files under the files directory's "logs" folder, one file
 * per log started. Lines logged with always true are written even while logging is switched off;
 * the frequent ones (false) and the link traffic only while it is on.
 */
public class OBDLogService {
    private static final String LOG_DIRECTORY = "logs";
    private static final String TAG = "OBDLogService";

    private static OBDLogService singleton;

    private final File mLogDir;
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private final SimpleDateFormat mFileFormat = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US);
    private volatile boolean mLogEnabled;
    private File mLogFile;
    private BufferedWriter mWriter;

    private OBDLogService(Context context) {
        mLogDir = new File(context.getApplicationContext().getFilesDir(), LOG_DIRECTORY);
        mLogEnabled = true;
    }

    public static synchronized OBDLogService getSingleton(Context context) {
        if (singleton == null)
            singleton = new OBDLogService(context);
        return singleton;
    }

    public void setLogEnabled(boolean logEnabled) {
        mLogEnabled = logEnabled;
    }

    public boolean isLogEnabled() {
        return mLogEnabled;
    }

    /**
     * Closes the current file; the next line starts a new one.
     */
    public synchronized void initNewLog() {
        closeWriter();
        mLogFile = null;
    }

    public void logFile(String message, boolean always) {
        if (!always && !mLogEnabled)
            return;
        writeLine(message);
    }

    /**
     * Logs data sent to (sent true) or received from the adapter as hex.
     */
    public void logFile(boolean sent, byte[] data, int length) {
        if (!mLogEnabled)
            return;
        StringBuilder builder = new StringBuilder(sent ? "> " : "< ");
        for (int i = 0; i < length && i < data.length; ++i)
            builder.append(String.format("%02X ", data[i]));
        writeLine(builder.toString().trim());
    }

    /**
     * The file that lines go to now, null before the first line.
     */
    public synchronized File getLogFile() {
        return mLogFile;
    }

    public synchronized void flush() {
        try {
            if (mWriter != null)
                mWriter.flush();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    private synchronized void writeLine(String message) {
        Date now = new Date();
        Log.d(TAG, message);
        try {
            if (mWriter == null) {
                mLogDir.mkdirs();
                mLogFile = new File(mLogDir, String.format("log-%s.txt", mFileFormat.format(now)));
                // A new log started within the same millisecond gets its own file too.
                for (int i = 1; mLogFile.exists(); ++i)
                    mLogFile = new File(mLogDir, String.format("log-%s-%d.txt", mFileFormat.format(now), i));
                mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mLogFile, true), "UTF-8"));
            }
            mWriter.write(mTimeFormat.format(now));
            mWriter.write('\t');
            mWriter.write(message.replace('\n', ' '));
            mWriter.write('\n');
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    private void closeWriter() {
        try {
            if (mWriter != null)
                mWriter.close();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
        mWriter = null;
    }
}
