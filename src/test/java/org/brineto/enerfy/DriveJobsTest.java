/*
 * Checks OBDService's drive jobs (recording, break countdowns, GPS-only drives, uploads, alerts
 * and file purging) through a DriveHost launched fresh for each test. Tests hand samples or GPS
 * fixes to the service on its worker and advance its timers one second per tick. Instead of
 * waiting, they move the service's or the drive's Date fields into the past with backDate. Results
 * are read from the broadcasts Robolectric recorded, the vehicle database, the chunks and headers
 * the BackendServer received, and the shadow notification manager and media player. Uploads are
 * held at launch until releaseUploads, and upload waits for the upload thread.
 */
package org.brineto.enerfy;

import static org.brineto.enerfy.DriveHost.backDate;
import static org.brineto.enerfy.DriveHost.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;

import java.io.File;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.brineto.enerfy.obd.DriveItem;
import org.brineto.enerfy.obd.DriveService;
import org.brineto.enerfy.obd.SampleItem;
import org.brineto.enerfy.obd.WebServiceException;
import org.brineto.stubs.DriveChunk;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

/**
 * The drive's jobs through OBDService as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest {
    /**
     * Launched before each test and closed after it, so each test starts with reset singletons and
     * its own BackendServer.
     */
    private DriveHost d;

    @Before
    public void setUp() throws Exception {
        d = new DriveHost().launch();
    }

    @After
    public void tearDown() {
        if (d != null)
            d.close();
    }

    @Test
    public void recordingStoresAveragedSamplesAndRollsChunks() throws Exception {
        d.login("driver", false);
        // Three samples in the same second become one stored row averaged per field: rpm
        // (1000+1100+1200)/3 = 1100 and speed (30+40+50)/3 = 40. Each sample still makes its own
        // broadcast, giving three.
        d.inject(sample(0, 1000, 30), sample(0, 1100, 40), sample(0, 1200, 50));
        d.tick();

        DriveItem first = d.drive();
        assertEquals(Integer.valueOf(d.userId), first.getUserId());
        assertEquals("010D", first.getPid(1));
        List<SampleItem> rows = d.db.getSamples(first.getId());
        assertEquals(1, rows.size());
        assertEquals(Integer.valueOf(1100), rows.get(0).getPidValue(0));
        assertEquals(Integer.valueOf(40), rows.get(0).getPidValue(1));
        assertEquals(3, d.host.broadcasts(OBDService.OBD_SAMPLE_INTENT).size());

        // Pushing the chunk's start one second past the drive data interval makes the next tick
        // close it. The new chunk gets a new id but keeps the drive's start time, and the closed
        // one is finished but not final.
        backDate(first, "mStartTime", d.obd.getDriveDataInterval() + 1);
        d.tick();
        DriveItem second = d.drive();
        assertNotEquals(first.getId(), second.getId());
        assertEquals(first.getDriveStartTime(), second.getDriveStartTime());
        assertEquals(first.getId(), d.db.getFinishedDrives().get(0).getId());
        assertFalse(d.db.getFinishedDrives().get(0).getFinalChunk());
    }

    @Test
    public void breakCountdownEndsTheDriveAndStopsObd() throws Exception {
        d.login("driver", false);
        // A device is chosen and OBD started so that the end of the break countdown can be seen
        // stopping OBD.
        d.obd.setDevice(1);
        d.obd.startObd();
        d.idle();
        // A sample taken 11 s ago starts an IdleExceeded countdown, which must show between 281
        // and 289 seconds left.
        d.inject(sample(11, 900, 30));
        d.tick();

        Intent countdown = d.host.last(OBDService.OBD_BREAK_INTENT);
        assertEquals(OBDService.BreakRuleType.IdleExceeded.ordinal(), countdown.getIntExtra("BreakRule", -1));
        int left = countdown.getIntExtra("SecondsLeft", 0);
        assertTrue(left > 280 && left <= 289);
        // Adding 60 s and ticking once must raise the count by more than 55, allowing for the
        // second just spent.
        d.obd.addSecondsBeforeBreak(60);
        d.tick();
        assertTrue(d.host.last(OBDService.OBD_BREAK_INTENT).getIntExtra("SecondsLeft", 0) > left + 55);

        DriveItem drive = d.drive();
        // With the last break 361 s back, the next tick ends the countdown: the drive is closed as
        // its final chunk, OBD stops, and a start-change broadcast says started is false.
        backDate(d.obd, "mLastBreakTime", 361);
        d.tick();
        assertNull(d.drive());
        assertFalse(d.obd.isObdStarted());
        assertFalse(d.host.last(OBDService.OBD_START_CHANGE_INTENT).getBooleanExtra("started", true));
        DriveItem closed = d.db.getFinishedDrives().get(0);
        assertEquals(drive.getId(), closed.getId());
        assertTrue(closed.getFinalChunk());
    }

    @Test
    public void gpsOnlyDriveOpensOnFirstFixAndEndsAtNonObdTimeout() throws Exception {
        d.login("walker", false);
        // With GPS on and no device chosen, startObd is expected to enter non-OBD mode, and the
        // first fix opens a drive in NonObd mode.
        shadowOf(d.locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        d.obd.startObd();
        d.idle();
        assertTrue(d.obd.getNonObdMode());
        d.fix(59.33, 18.06, 10f);

        DriveItem drive = d.drive();
        assertEquals(Integer.valueOf(d.userId), drive.getUserId());
        assertEquals(OBDService.DeviceMode.NonObd.ordinal(), drive.getDeviceMode());
        d.tick();
        Intent sample = d.host.last(OBDService.OBD_SAMPLE_INTENT);
        assertEquals(59.33, sample.getDoubleExtra("GpsLatitude", 0), 1e-9);
        // The fix speed is given in m/s and the broadcast is expected to carry 10 × 3.6 = 36.
        assertEquals(36, sample.getIntExtra("GpsSpeed", 0));

        // Backdating the drive start past the non-OBD timeout, then releasing and running an
        // upload, ends the drive. The chunk sent is final and in format 5, and its first GPS row
        // has six fields with the latitude second.
        backDate(drive, "mDriveStartTime", d.app.getNonObdTimeout() + 1);
        d.releaseUploads();
        d.upload();
        assertNull(d.drive());
        assertFalse(d.obd.isObdStarted());
        DriveChunk chunk = d.server.chunks().get(0);
        assertEquals(5, chunk.format);
        assertTrue(chunk.finalChunk);
        assertEquals("59.33", chunk.samples.get(0)[1]);
        assertEquals(6, chunk.samples.get(0).length);
    }

    /** A drive's first chunk closed at the drive data interval, with uploads let through. */
    private void closeAChunkForUpload() throws Exception {
        // The first tick records the sample, the backdate and second tick close the chunk, and
        // only then are uploads let through, so the next check sends a closed chunk.
        d.inject(sample(0, 3000, 40000));
        d.tick();
        backDate(d.drive(), "mStartTime", d.obd.getDriveDataInterval() + 1);
        d.tick();
        d.releaseUploads();
    }

    @Test
    public void uploadSendsChunksWithProgressAndPartialAlarms() throws Exception {
        d.login("insured", true);
        closeAChunkForUpload();
        d.upload();

        DriveChunk chunk = d.server.chunks().get(0);
        assertEquals(3, chunk.format);
        assertFalse(chunk.finalChunk);
        // The injected speed of 40000 is expected at index 7 of the format-3 chunk's first row,
        // and no drives remain in the database after the upload.
        assertEquals("40000", chunk.samples.get(0)[7]);
        assertEquals(0, d.db.getDrivesCount());
        List<Intent> progress = d.host.broadcasts(OBDService.OBD_UPLOAD_PROGRESS_INTENT);
        assertEquals(OBDService.UploadStatus.Start.ordinal(), progress.get(0).getIntExtra("Status", -1));
        assertEquals(100, progress.get(progress.size() - 1).getIntExtra("Progress", 0));
        JSONObject partial = new JSONObject(d.host.last(OBDService.OBD_UPLOAD_DONE_INTENT).getStringExtra("Result"));
        // The partial result's alarm of 3 is expected with notifications 5 and 4 and alert
        // broadcasts of types 3 then 4.
        assertEquals(3, partial.getInt("alarm"));
        NotificationManager notes = (NotificationManager) d.obd.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notes).getNotification(5));
        assertNotNull(shadowOf(notes).getNotification(4));
        assertEquals(Arrays.asList(3, 4), alertTypes());

        // An external app polls the ongoing drive's result.
        d.app.setExternalApp(true);
        // With the external-app flag set, the external timer runs within 10 s and a second
        // upload-done broadcast must carry the same enerfys value as the partial result.
        d.obd.updateExternalTimer();
        d.host.idleFor(Duration.ofSeconds(10));
        d.idle();
        Reply.waitUntil("the polled result", () -> d.host.broadcasts(OBDService.OBD_UPLOAD_DONE_INTENT).size() == 2);
        Intent polled = d.host.last(OBDService.OBD_UPLOAD_DONE_INTENT);
        assertEquals(partial.getDouble("enerfys"), new JSONObject(polled.getStringExtra("Result")).getDouble("enerfys"), 0);
    }

    @Test
    public void anUploadWhosePartialResultFailsIsStillDone() throws Exception {
        d.login("driver", false);
        closeAChunkForUpload();
        // An extra tick lets the drive upload first; once the database is empty the server answers
        // 503. The later done broadcast must still have no error message, and mUploadInterval must
        // stay at 1.0.
        d.tick();
        Reply.waitUntil("the drive uploaded", () -> d.db.getDrivesCount() == 0);
        d.server.setDown(503);
        d.upload();

        assertNull(d.host.last(OBDService.OBD_UPLOAD_DONE_INTENT).getStringExtra("ErrorMessage"));
        assertEquals(1.0, (Double) AppHost.get(d.obd, "mUploadInterval"), 0);
    }

    @Test
    public void driveCallsSendTheLastFixInTwentyFourHourTimeWithDecimalPoints() throws Exception {
        d.login("driver", false);
        // The fix time is set to 15:30 in the default zone and the locale to German, which writes
        // decimal commas; the headers must still show 24-hour time and a point with six decimals.
        Calendar afternoon = Calendar.getInstance();
        afternoon.set(2024, Calendar.JUNE, 1, 15, 30, 0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.5);
        fix.setTime(afternoon.getTimeInMillis());
        shadowOf(d.locations()).simulateLocation(fix);
        Locale.setDefault(Locale.GERMANY);
        try {
            // The call's outcome is not checked; with no drive yet it may throw, and only the
            // headers the server saw matter.
            new DriveService(d.obd, d.app.getAuthToken()).getLastPartial("SN1");
        } catch (WebServiceException e) {
            // no drive yet
        } finally {
            // Set to US in finally, so later tests in the same run see the US locale even if the
            // call fails.
            Locale.setDefault(Locale.US);
        }
        assertEquals("2024-06-01 15:30:00", d.server.lastHeaders().getFirst("gps_time"));
        assertEquals("59.500000", d.server.lastHeaders().getFirst("gps_lat"));
    }

    @Test
    public void driveCallsReportAnErrorWithoutBodyWithItsStatus() throws Exception {
        d.login("driver", false);
        DriveService api = new DriveService(d.obd, d.app.getAuthToken());
        // An empty file is enough for the upload; with the server answering 503 without a body,
        // each call must throw WebServiceException carrying status 503.
        File chunk = new File(d.host.app.getCacheDir(), "chunk.txt");
        assertTrue(chunk.createNewFile());
        d.server.setDown(503);
        assertEquals(503, assertThrows(WebServiceException.class, () -> api.uploadFile(chunk.getPath(), new Date(), true, null)).getStatusCode());
        assertEquals(503, assertThrows(WebServiceException.class, () -> api.getLastPartial("SN1")).getStatusCode());
        assertEquals(503, assertThrows(WebServiceException.class, api::getLastPartial2).getStatusCode());
    }

    @Test
    public void driveAlertsSoundBreakTimeAndMaxSpeed() throws Exception {
        d.login("driver", false);
        // Both alerts are enabled. A sample at speed 150 and a drive start backdated past the
        // break-time value lead to notifications 3 and 2 and to alert types 2 then 1.
        d.obd.setAlarmBreakTimeEnabled(true);
        d.obd.setAlarmMaxSpeedEnabled(true);
        d.inject(sample(0, 3000, 150));
        assertNull(AppHost.get(d.obd, "mMediaPlayer")); // app 3 has no drive start sound
        d.tick();
        backDate(d.drive(), "mDriveStartTime", d.obd.getAlarmBreakTimeValue() + 1);
        d.tick();
        NotificationManager notes = (NotificationManager) d.obd.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notes).getNotification(3));
        assertNotNull(shadowOf(notes).getNotification(2));
        assertEquals(Arrays.asList(2, 1), alertTypes());

        // Apps 0, 5 and 6 play it on the first sample of a drive.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + d.host.app.getPackageName()
                + "/" + R.raw.enerfydriving), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // With mAppId 5 and the first drive since start-up flagged, the next sample must leave the
        // player started.
        AppHost.set(d.app, "mAppId", 5);
        AppHost.set(d.obd, "mIsFirstDriveSinceStartup", true);
        d.inject(sample(0, 3000, 100));
        MediaPlayer player = AppHost.get(d.obd, "mMediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void driveNotStartedAlertOnAFixWithoutDrive() throws Exception {
        d.login("driver", false);
        // The alert text comes from the language texts. With Bluetooth off, GPS on and the
        // external-app flag set, a fix with no open drive must post notification 6 with that text,
        // raise alert type 5 and record the alert time.
        d.app.setLanguageTexts(new JSONObject().put("Alert_DriveNotStarted", "No drive today"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(d.locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        d.app.setExternalApp(true);
        d.obd.updateLocationService();
        d.fix(59.33, 18.06, 0f);

        NotificationManager notes = (NotificationManager) d.obd.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("No drive today", shadowOf(shadowOf(notes).getNotification(6)).getContentText());
        assertEquals(Arrays.asList(5), alertTypes());
        assertNotNull(d.obd.getAlarmDriveNotStartedTime());
    }

    @Test
    public void foregroundNotificationCloseServiceStopsForeground() throws Exception {
        // The foreground notification's first action is Close Service; sending its PendingIntent
        // and idling must stop the foreground state.
        ShadowService service = shadowOf(d.obd);
        Notification note = service.getLastForegroundNotification();
        assertEquals("Close Service", note.actions[0].title.toString());
        note.actions[0].actionIntent.send();
        d.idle();
        assertTrue(service.isForegroundStopped());
    }

    @Test
    public void purgeKeepsTheNewestTenLogsAndDrives() throws Exception {
        long now = System.currentTimeMillis();
        for (String dir : new String[] { "logs", OBDService.DRIVE_DIRECTORY }) {
            File folder = new File(d.host.app.getFilesDir(), dir);
            folder.mkdirs();
            // Twelve files per folder, with old0 the oldest at 12 minutes and old11 the newest at
            // 1 minute; one tick must purge down to ten, dropping old0 and old1 and keeping old11.
            for (int i = 0; i < 12; ++i) {
                File file = new File(folder, "old" + i + ".txt");
                assertTrue(file.createNewFile());
                file.setLastModified(now - (12 - i) * 60000L);
            }
        }
        d.tick();
        for (String dir : new String[] { "logs", OBDService.DRIVE_DIRECTORY }) {
            File folder = new File(d.host.app.getFilesDir(), dir);
            assertEquals(10, folder.listFiles().length);
            assertFalse(new File(folder, "old1.txt").exists());
            assertTrue(new File(folder, "old11.txt").exists());
        }
    }

    /**
     * The noteType of each alert broadcast so far, oldest first, or 0 where the extra is missing.
     */
    private List<Integer> alertTypes() {
        List<Integer> types = new ArrayList<>();
        for (Intent intent : d.host.broadcasts(OBDService.ALERT_INFO_INTENT))
            types.add(intent.getIntExtra("noteType", 0));
        return types;
    }
}
