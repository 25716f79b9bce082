/*
 * Checks the app's log as the log screen shows it: each test launches the app, builds LogActivity
 * under Robolectric, and reads each list row's message and time. Lines are logged through the
 * OBDLogService singleton. Switching logging off through OBDService's worker leaves only the event
 * lines, and initNewLog begins a new file whose rows replace the old ones.
 */
package org.brineto.enerfy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.brineto.enerfy.obd.OBDLogService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's log and the log screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LogScreenTest {
    private AppHost host;
    private OBDLogService log;

    @Before
    public void setUp() {
        host = new AppHost();
        host.launch();
        log = OBDLogService.getSingleton(host.app);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The log screen's rows, message to time. */
    private Map<String, String> logScreenRows() {
        // A fresh activity on each call, so the rows match the log at that moment.
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < adapter.getCount(); ++i) {
            android.view.View row = adapter.getView(i, null, list);
            // text2 holds the message and text1 the time; rows are keyed by message, so a repeated
            // message keeps only its last time.
            rows.put(((TextView) row.findViewById(R.id.text2)).getText().toString(),
                    ((TextView) row.findViewById(R.id.text1)).getText().toString());
        }
        return rows;
    }

    @Test
    public void linesLoggedWhileObdServiceStartsAppearInLogActivity() {
        String time = logScreenRows().get("OBDService for Android started (app version 18).");
        // The time must have a four-digit year, the date, and the time down to milliseconds.
        assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
    }

    @Test
    public void loggingSwitchedOffKeepsOnlyTheEventLines() throws Exception {
        // OBDService's stop-log timer falls due: its worker switches logging off.
        Handler worker = host.worker();
        // The value of MSG_STOP_LOG is read from OBDService by reflection and sent to its worker,
        // whose looper is then idled so the message is handled.
        worker.sendEmptyMessage(AppHost.<Integer>get(host.service(OBDService.class), "MSG_STOP_LOG"));
        shadowOf(worker.getLooper()).idle();
        assertFalse(log.isLogEnabled());

        log.logFile("ObdStep step=3, completed=false", false);
        log.logFile(true, new byte[] { 0x01, 0x0C }, 2);
        host.service(OBDService.class).startObd();

        Map<String, String> rows = logScreenRows();
        // The startObd line still appears, while the step line and the byte line, which would read
        // > 01 0C, are left out.
        assertTrue(rows.containsKey("OBDService for Android started (startObd)."));
        assertFalse(rows.containsKey("ObdStep step=3, completed=false"));
        assertFalse(rows.containsKey("> 01 0C"));
    }

    @Test
    public void initNewLogStartsANewFile() {
        File first = log.getLogFile();
        log.initNewLog();
        // logUserId writes into the new file; with nobody signed in it reads nil.
        host.service(OBDService.class).logUserId();

        File second = log.getLogFile();
        assertNotEquals(first, second);
        assertTrue(first.exists());
        Map<String, String> rows = logScreenRows();
        assertTrue(rows.containsKey("active userId: nil"));
        // The launch line went into the first file, which still exists, yet the screen shows only
        // the new one.
        assertFalse(rows.containsKey("OBDService for Android started (app version 18)."));
    }
}
