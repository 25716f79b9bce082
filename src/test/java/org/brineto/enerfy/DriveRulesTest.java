/*
 * Checks OBDService's drive rules through DriveHost, which launches the app, injects samples, runs
 * the service's tick and idles its worker. Tests move time forward by back-dating private fields
 * with backDate instead of waiting, and they read or set private state with AppHost.get and set.
 * Break outcomes come from the last OBD_BREAK_INTENT broadcast, while chunk and upload outcomes
 * come from the vehicle database and the chunks the stub server received. Each test gets a fresh
 * DriveHost that is closed afterwards.
 */
package org.brineto.enerfy;

import static org.brineto.enerfy.AppHost.get;
import static org.brineto.enerfy.AppHost.set;
import static org.brineto.enerfy.DriveHost.backDate;
import static org.brineto.enerfy.DriveHost.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.brineto.enerfy.OBDService.BreakRuleType;
import org.brineto.enerfy.obd.DeviceItem;
import org.brineto.enerfy.obd.DriveItem;
import org.brineto.enerfy.obd.ProtocolManager;
import org.brineto.enerfy.obd.SampleItem;
import org.brineto.enerfy.obd.VehicleDbAdapter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the drive's life rests on: chunk roll, break rules and their countdown, upload
 * back-off, and the chunks found at worker start.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveRulesTest {
    private DriveHost d;

    @Before
    public void setUp() {
        d = new DriveHost();
    }

    @After
    public void tearDown() {
        d.close();
    }

    /**
     * The rule must match exactly, but secondsLeft gets a delta of 3, since the int arguments
     * select assertEquals' delta overload.
     */
    private void assertBreak(BreakRuleType rule, int secondsLeft) {
        Intent countdown = d.host.last(OBDService.OBD_BREAK_INTENT);
        assertEquals(rule.ordinal(), countdown.getIntExtra("BreakRule", -1));
        assertEquals(secondsLeft, countdown.getIntExtra("SecondsLeft", 0), 3);
    }

    @Test
    public void chunkRollsOnlyWhileNoChunkWaitsForUpload() throws Exception {
        d.launch().login("driver", false);
        d.inject(sample(0, 1000, 30));
        d.tick();
        d.obd.stopObd();
        d.idle();
        // stopObd closed the recorded drive, leaving one chunk waiting for upload.
        assertEquals(1, d.db.getDrivesCount());

        d.inject(sample(0, 1000, 30));
        DriveItem drive = d.drive();
        // Back-dating the new chunk past the drive data interval would otherwise roll it, but with
        // a chunk waiting the same chunk stays current.
        backDate(drive, "mStartTime", d.obd.getDriveDataInterval() + 1);
        d.tick();
        assertEquals(drive.getId(), d.drive().getId());
    }

    @Test
    public void breakRulesOverrideInOrderAndKeepTheirCountdown() throws Exception {
        d.launch().login("driver", false);
        // rpm and speed unchanged for 65 s, last OK reading 11 s ago: same rpm over idle
        d.inject(sample(65, 800, 50), sample(11, 800, 50), sample(0, null, null));
        d.tick();
        // Expected seconds left: 300 - 65 = 235, within 3.
        assertBreak(BreakRuleType.SameRpmExceeded, 300 - 65);
        // zero readings for 4 s: zero over idle, the countdown keeps its start
        d.inject(sample(4, 0, 0));
        d.tick();
        assertBreak(BreakRuleType.ZeroExceeded, 300 - 65);
        // the connection steps fall back from completed: lost connection over all
        step(3);
        step(1);
        d.tick();
        assertBreak(BreakRuleType.LostConnection, 300 - 65);
        // connected and moving again: no break, and the latch is cleared
        step(3);
        d.inject(sample(0, 900, 60));
        d.tick();
        assertBreak(BreakRuleType.NoBreak, 0);
        assertNull(get(d.obd, "mLastBreakTime"));
    }

    private void step(int pclStep) throws Exception {
        // Takes the service's private protocol listener and feeds it a state change in which only
        // the PCL step varies, run through d.onWorker on the service's worker.
        ProtocolManager.ProtocolListener listener = get(d.obd, "mProtocolListener");
        DeviceItem device = d.obd.getDeviceItems().get(0);
        d.onWorker(() -> listener.onStateChange(d.protocol, DeviceItem.NetworkType.Bluetooth, device, "", (short) 3,
                (short) 3, DeviceItem.ProtocolType.ELM, (short) 0, "", (short) pclStep, (short) 3));
    }

    @Test
    public void sameSpotBreaksAGpsDriveUntilItMoves() throws Exception {
        d.launch().login("walker", false);
        // The GPS provider is enabled on the shadow LocationManager before startObd, and one fix
        // at zero speed is then delivered.
        shadowOf(d.locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        d.obd.startObd();
        d.idle();
        d.fix(59.33, 18.06, 0f);
        // 300 s of fixes without movement, last checked over 10 s ago
        set(d.obd, "mGpsDistanceEndIx", 300);
        backDate(d.obd, "mGpsLastDistanceCheck", 11);
        d.tick();
        assertBreak(BreakRuleType.SameSpot, 300);

        // With every distance set to 1 the drive has moved, so the next check after another 11 s
        // back-date clears the break.
        Arrays.fill((int[]) get(d.obd, "mGpsDistances"), 1);
        backDate(d.obd, "mGpsLastDistanceCheck", 11);
        d.tick();
        assertBreak(BreakRuleType.NoBreak, 0);
    }

    @Test
    public void unboundDriveEndsAfterItsLostConnectionWindow() throws Exception {
        d.launch().login("driver", false);
        // Device 1 is chosen and OBD started while nobody is bound to the drive, as the null user
        // id confirms.
        d.obd.setDevice(1);
        d.obd.startObd();
        d.idle();
        DriveItem drive = d.drive();
        assertNull(drive.getUserId());
        // OBD started: 900 s from the drive's start
        backDate(drive, "mDriveStartTime", 890);
        // At 890 s the 900 s window has not passed, so the drive remains.
        d.tick();
        assertNotNull(d.drive());
        // Back-dating the break time to 901 s ago passes the window: the drive ends and OBD stops.
        backDate(d.obd, "mLastBreakTime", 901);
        d.tick();
        assertNull(d.drive());
        assertFalse(d.obd.isObdStarted());
        assertEquals(0, d.db.getDrivesCount()); // never bound to a user: dropped
    }

    @Test
    public void uploadBackOffDoublesUpToEightySecondsAndResets() throws Exception {
        d.launch().login("driver", false);
        d.inject(sample(0, 1000, 30));
        d.tick();
        d.obd.stopObd();
        d.idle();
        String token = d.app.getAuthToken();
        // With an expired token every upload fails, so each try doubles the wait.
        d.app.setAuthToken("expired");
        List<Double> waits = new ArrayList<>();
        for (int i = 0; i < 8; ++i) {
            // releaseUploads lets the next upload run at once, so each iteration records the
            // interval after one failed try.
            d.releaseUploads();
            d.upload();
            waits.add((Double) get(d.obd, "mUploadInterval"));
        }
        // Doubling from 1 gives 2 through 64; the next doubling, 128, is capped at 80.
        assertEquals(Arrays.asList(2.0, 4.0, 8.0, 16.0, 32.0, 64.0, 80.0, 80.0), waits);
        int tries = d.host.broadcasts(OBDService.OBD_UPLOAD_DONE_INTENT).size();
        // Without a release, an upload inside the wait makes no try and sends no broadcast.
        d.upload();
        assertEquals(tries, d.host.broadcasts(OBDService.OBD_UPLOAD_DONE_INTENT).size());

        d.app.setAuthToken(token);
        d.releaseUploads();
        d.upload();
        // Success resets the interval to 1, the server holds one chunk, and the database holds no
        // drives.
        assertEquals(1.0, (Double) get(d.obd, "mUploadInterval"), 0);
        assertEquals(1, d.server.chunks().size());
        assertEquals(0, d.db.getDrivesCount());
    }

    @Test
    public void workerStartClosesStaleChunksAndResumesTheCurrentOne() throws Exception {
        Context context = d.host.app;
        VehicleDbAdapter db = new VehicleDbAdapter(context).open();
        // Three chunks made before launch: user 7's from 600 s ago, last sampled 120 s ago; one
        // with no user; and user 7's current one, sampled 5 s ago.
        DriveItem stale = chunk(db, 600, 7, 120);
        chunk(db, 600, null, 300);
        DriveItem current = chunk(db, 30, 7, 5);
        db.close();
        // Signed in earlier with auto-connect on, so the service keeps a resumed drive.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("AutoConnectDevice", true).commit();
        context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putString(EnerfyApp.AUTH_TOKEN, "old").commit();
        try (FileOutputStream out = context.openFileOutput("user2", Context.MODE_PRIVATE)) {
            out.write("{\"userId\":7}".getBytes("UTF-8"));
        }

        d.launch();
        // At worker start the current chunk is resumed and only the stale chunk of user 7 is
        // closed, marked as a final chunk; the chunk with no user is not among the finished
        // drives.
        assertEquals(current.getId(), d.drive().getId());
        List<DriveItem> closed = d.db.getFinishedDrives();
        assertEquals(1, closed.size());
        assertEquals(stale.getId(), closed.get(0).getId());
        assertTrue(closed.get(0).getFinalChunk());
    }

    /**
     * Inserts a drive whose drive start and chunk start are startedAgo seconds back, then ties one
     * sample from sampledAgo seconds back to the id the insert gave it.
     */
    private static DriveItem chunk(VehicleDbAdapter db, int startedAgo, Integer userId, int sampledAgo) {
        Date start = new Date(System.currentTimeMillis() - startedAgo * 1000L);
        DriveItem drive = new DriveItem(start, start, null, 0, false, userId, "", "", false);
        db.insertDrive(drive);
        SampleItem sample = sample(sampledAgo, 900, 40);
        sample.setDriveId(drive.getId());
        db.insertSample(sample);
        return drive;
    }
}
