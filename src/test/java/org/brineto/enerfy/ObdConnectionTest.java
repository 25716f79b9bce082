/*
 * Exercises OBDService in Robolectric with ElmAdapter's shadowed classic Bluetooth classes and a
 * BackendServer. The service is driven through the Drive plugin's exec calls and checked through
 * monitor events, callback results and broadcasts. start stores the DeviceUsed preference,
 * launches, logs a user in, waits for Drive and opens a monitor whose id keys all later event
 * lookups. Time moves only through step, and runUntil repeats step until its condition holds or a
 * bound is reached. completed reads the last DE_STEP2 event, so it also turns false again when a
 * connection is lost.
 */
package org.brineto.enerfy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.brineto.enerfy.enerfy.Drive;
import org.brineto.stubs.BackendServer;
import org.brineto.stubs.ElmAdapter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * OBDService with the back-end and adapter stand-ins: the execution it runs on, and the classic
 * Bluetooth adapters it pairs, connects and samples, seen through the Drive plugin.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ElmAdapter.AdapterShadow.class, ElmAdapter.DeviceShadow.class})
public class ObdConnectionTest {
    private BackendServer backend;
    private AppHost host;
    private OBDService service;
    // Set by start from the login answer; backend.chosenDevice is looked up by it.
    private int userId;
    // Callback id of startMonitor; host.events returns this monitor's events under it.
    private String monitorId;

    @Before
    public void setUp() throws Exception {
        // Only the back end starts here; host comes up in start, so tests can first set the
        // execution or bond adapters.
        backend = BackendServer.start();
    }

    @After
    public void tearDown() {
        // host stays null when a test fails before calling start.
        if (host != null)
            host.close();
    }

    /**
     * Launches the app with the device chosen, signs in and starts the Drive monitor.
     */
    private void start(int deviceId) throws Exception {
        host = new AppHost();
        // commit writes synchronously, so the chosen device is stored before launch.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("DeviceUsed", deviceId).commit();
        host.launch();
        userId = ((JSONObject) Reply.logIn(host, "driver").value).getInt("userId");
        // waitReady is issued before startMonitor, and the monitor id returned is what the event
        // lookups use.
        host.exec("Drive", "waitReady", new JSONArray());
        monitorId = host.exec("Drive", "startMonitor", new JSONArray());
        service = host.service(OBDService.class);
    }

    /**
     * Moves the clock on in small steps, giving the adapter's and the HTTP threads time to
     * answer, until done holds.
     */
    private void runUntil(Callable<Boolean> done) throws Exception {
        // 400 steps advance the looper clock by up to 20 s, with at least 2 s of real sleep. done
        // is checked once more in the assertion, so a condition met on the last step still passes.
        for (int i = 0; i < 400 && !done.call(); ++i)
            step();
        assertTrue(done.call());
    }

    private void step() throws Exception {
        // The main looper's clock moves first so its timers fire, then the OBD worker's queued
        // messages run. The 5 ms sleep lets the adapter's and HTTP threads answer before the next
        // check.
        host.idleFor(Duration.ofMillis(50));
        shadowOf(host.worker().getLooper()).idle();
        Thread.sleep(5);
    }

    private boolean completed() throws Exception {
        List<JSONObject> steps = host.events(monitorId, Drive.DE_STEP2);
        // Only the latest step event counts, so a later completed=false after a dropped link makes
        // this false again.
        return !steps.isEmpty() && steps.get(steps.size() - 1).getBoolean("completed");
    }

    private ElmAdapter bondedAdapter(String name) {
        ElmAdapter elm = new ElmAdapter(name, "00:0D:18:A0:4E:01", "1234");
        // Bonded before start, so the tests that call startObd connect without calling pairDevice.
        elm.bond();
        return elm;
    }

    private AppHost.Result call(String action, JSONArray args) throws Exception {
        // exec only queues the call; steps run until its callback id has a result, and only the
        // first result is returned.
        String callbackId = host.exec("Drive", action, args);
        runUntil(() -> !host.results(callbackId).isEmpty());
        return host.results(callbackId).get(0);
    }

    @Test
    public void elmAdapterConnectsAndItsSamplesReachTheMonitor() throws Exception {
        ElmAdapter elm = bondedAdapter("OBDII");
        start(1);
        host.exec("Drive", "startObd", new JSONArray());

        runUntil(() -> completed() && !host.events(monitorId, Drive.DE_SAMPLE).isEmpty());
        // elm.car holds the values the adapter answers with; the VIN event and the first sample's
        // rpm and speed must match them.
        assertEquals(elm.car.vin, host.events(monitorId, Drive.DE_VIN).get(0).getString("vin"));
        JSONObject sample = host.events(monitorId, Drive.DE_SAMPLE).get(0).getJSONArray("samples").getJSONObject(0);
        assertEquals(elm.car.rpm, sample.getInt("rpm"));
        assertEquals(elm.car.speed, sample.getInt("speed"));

        JSONObject info = call("getObdInfo", new JSONArray()).json();
        assertEquals(elm.car.vin, info.getString("vin"));
        // Entry 1 of initPids must hold PID "01 51" with the adapter's answer "01".
        JSONArray initPids = info.getJSONArray("initPids");
        assertEquals("01 51", initPids.getJSONObject(1).getString("pid"));
        assertEquals("01", initPids.getJSONObject(1).getString("value"));
    }

    @Test
    public void pairingBondsTheAdapterWithItsPinOrAnswersDeviceNotFound() throws Exception {
        start(1);
        String deniedId = host.exec("Drive", "pairDevice", new JSONArray().put(1));
        // Answers the pending location prompt with DENIED, using the request code the activity
        // last asked with; the pairing call must then fail.
        host.activity.get().onRequestPermissionsResult(shadowOf(host.activity.get()).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(host.results(deniedId).get(0).success);
        // Granted for the rest of the test, so the later pairDevice calls get past the permission
        // step.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // No adapter exists yet, so the search ends in "Device not found".
        AppHost.Result notFound = call("pairDevice", new JSONArray().put(1));
        assertFalse(notFound.success);
        assertEquals("Device not found", notFound.json().getString("message"));

        // Created unbonded after the failed search; pairDevice must now find it and bond it.
        ElmAdapter elm = new ElmAdapter("OBDII v1.5", "00:0D:18:A0:4E:02", "1234");
        AppHost.Result paired = call("pairDevice", new JSONArray().put(1));
        assertTrue(paired.success);
        assertTrue(elm.isBonded());
    }

    @Test
    public void aDownloadedExecutionAndFirmwareAreSavedAndTheExecutionReloaded() throws Exception {
        // Starts from the bundled R.raw.obd execution and renames computer 2, so a reloaded
        // execution can be told from the bundled one by that name.
        JSONObject execution = new JSONObject(new String(RuntimeEnvironment.getApplication().getResources()
                .openRawResource(R.raw.obd).readAllBytes(), StandardCharsets.UTF_8));
        execution.getJSONArray("computers").getJSONObject(2).put("descriptiveName", "OBD2 adapter v2");
        backend.setExecution(execution.toString());
        start(3);
        // Right after start, the service still holds the bundled execution's name for computer 2.
        assertEquals("iOBD2 adapter", service.getObdExecution().getComputers().get(2).getDeviceName());

        File firmware = new File(host.app.getFilesDir(), OBDService.BIN_DIRECTORY + "/iOBD2.bin");
        // Both the firmware file and the saved obd.json must appear. The firmware bytes must equal
        // the back end's image, found under the enerfy.basedir property or else the working
        // directory.
        runUntil(() -> firmware.exists() && new File(host.app.getFilesDir(), OBDService.JSON_DIRECTORY + "/obd.json").exists());
        assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("enerfy.basedir", "."),
                "stubs/backend/images/obdsource/iOBD2_android_1.bin")),
                Files.readAllBytes(firmware.toPath()));
        host.exec("Drive", "startObd", new JSONArray());
        // Only after startObd does the service hold the downloaded execution, whose first computer
        // carries the new name.
        runUntil(() -> "OBD2 adapter v2".equals(service.getObdExecution().getComputers().get(0).getDeviceName()));

        // dumpExecution logs under the OBDService tag; one line must name device 3 with the new
        // name.
        service.dumpExecution();
        boolean dumped = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OBDService"))
            dumped |= item.msg.contains("Device 3 OBD2 adapter v2");
        assertTrue(dumped);
    }

    @Test
    public void connectingUploadsTheChosenDevice() throws Exception {
        bondedAdapter("GoPoint 42");
        start(2);
        host.exec("Drive", "startObd", new JSONArray());

        // First the back end must record device 2 as this user's choice, then a broadcast must
        // report the upload.
        runUntil(() -> Integer.valueOf(2).equals(backend.chosenDevice(userId)));
        runUntil(() -> deviceUploaded(2));
    }

    private boolean deviceUploaded(int deviceId) {
        // Only the first broadcast with DeviceUploaded set decides; it must carry ComputerIdUsed
        // equal to the device asked for.
        for (Intent intent : host.broadcasts(OBDService.OBD_DEVICE_INTENT)) {
            if (intent.getBooleanExtra("DeviceUploaded", false))
                return intent.getIntExtra("ComputerIdUsed", 0) == deviceId;
        }
        return false;
    }

    @Test
    public void aLostLinkReportsLostContactAndTheLostConnectionBreak() throws Exception {
        ElmAdapter elm = bondedAdapter("OBDII");
        start(1);
        host.exec("Drive", "startObd", new JSONArray());
        // The first sample binds the drive to the user; break rules then apply.
        runUntil(() -> completed() && !host.events(monitorId, Drive.DE_SAMPLE).isEmpty());

        // The adapter side ends the link after samples have flowed.
        elm.dropLink();
        // DE_BREAK events carry the rule as the enum's ordinal, so it is compared that way.
        int lostConnection = OBDService.BreakRuleType.LostConnection.ordinal();
        // Passes only once a LostConnection break has arrived and the latest step event is no
        // longer completed.
        runUntil(() -> {
            for (JSONObject event : host.events(monitorId, Drive.DE_BREAK))
                if (event.getInt("breakRule") == lostConnection)
                    return !completed();
            return false;
        });
    }

    @Test
    public void aManagerOfAnotherProtocolTypeIgnoresTheConnection() throws Exception {
        ElmAdapter elm = bondedAdapter("OBDII");
        start(2);
        host.exec("Drive", "startObd", new JSONArray());
        // With device 2 chosen, the adapter is still linked (links above 0).
        runUntil(() -> elm.links() > 0);

        // 60 further steps, 3 s of looper time, must send no command over that link and never
        // complete the step.
        for (int i = 0; i < 60; ++i)
            step();
        assertTrue(elm.commands.isEmpty());
        assertFalse(completed());
    }

    @Test
    public void aPidThatNeverAnswersIsTriedItsTryCountAndSkipped() throws Exception {
        ElmAdapter elm = bondedAdapter("OBDII");
        // Without PID 0x05 the adapter never answers command 0105.
        elm.car.pids.remove(0x05);
        start(1);
        host.exec("Drive", "startObd", new JSONArray());

        runUntil(() -> completed() && !host.events(monitorId, Drive.DE_SAMPLE).isEmpty());
        int coolantTries = 0;
        for (String command : elm.commands)
            coolantTries += command.equals("0105") ? 1 : 0;
        // 0105 must be sent exactly as many times as pid test 2's try count, and the drive still
        // completes and samples, so the silent PID is skipped rather than blocking.
        assertEquals(service.getObdExecution().getPidTests().get(2).getTryCount(), coolantTries);
    }
}
