/*
 * Lazily creates one shared instance that wraps the OBDLogService singleton and parses that
 * service's current log file into time and message pairs. Calling flushFile first makes buffered
 * lines visible. Each getLoggedLines call reopens the file and reads it from the start.
 */
package org.brineto.enerfy;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.brineto.enerfy.obd.OBDLogService;

/**
 * The log screen's view of the app's log: the lines that OBDLogService wrote to its current file,
 * each with its time and message.
 */
public class TemplateLogService {
    private static TemplateLogService instance;
    private final OBDLogService mLogService;

    public static class LogLineInfo {
        private final String mLogTime;
        private final String mMessage;

        public LogLineInfo(String logTime, String message) {
            mLogTime = logTime;
            mMessage = message;
        }

        public String getLogTime() {
            return mLogTime;
        }

        public String getMessage() {
            return mMessage;
        }
    }

    private TemplateLogService(Context context) {
        mLogService = OBDLogService.getSingleton(context);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. Only the first
     * caller's context reaches OBDLogService; contexts passed later are ignored.
     */
    public static synchronized TemplateLogService getInstance(Context context) {
        if (instance == null)
            instance = new TemplateLogService(context);
        return instance;
    }

    /**
     * Writes the buffered lines to the file so that getLoggedLines sees them.
     */
    public void flushFile() {
        mLogService.flush();
    }

    public List<LogLineInfo> getLoggedLines() {
        List<LogLineInfo> lines = new ArrayList<LogLineInfo>();
        File file = mLogService.getLogFile();
        // If there is no log file yet, the result is an empty list, not an error.
        if (file == null || !file.exists())
            return lines;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line is split at its first tab. For example, "12:00:01\tConnected"
                    // gives the time "12:00:01" and the message "Connected". Any later tabs stay
                    // in the message, and lines without a tab are dropped.
                    int tab = line.indexOf('\t');
                    if (tab != -1)
                        lines.add(new LogLineInfo(line.substring(0, tab), line.substring(tab + 1)));
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // On a read error, the lines parsed so far are still returned.
            e.printStackTrace();
        }
        return lines;
    }
}
