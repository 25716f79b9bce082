/*
 * Runs the Bluetooth LE OBD device's jobs end to end under Robolectric, from discovery and pairing
 * to travel upload and electric mode. Each test creates BleObdDevice objects, launches the app
 * through AppHost with the preferences it needs, and starts a Drive monitor; it then calls Drive
 * plugin actions through the Cordova bridge. The app's Bluetooth callbacks run on the main looper
 * and OBDService's work runs on its worker looper, so the run helpers idle both in turn while
 * moving the clock. What the app did is read back as monitor events, plugin results, broadcasts,
 * preferences or what the BackendServer received.
 */
package org.brineto.enerfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.brineto.enerfy.enerfy.Drive;
import org.brineto.enerfy.obd.DriveService;
import org.brineto.stubs.BackendServer;
import org.brineto.stubs.BleObdDevice;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The BLE device's jobs through the Drive plugin and OBDService, with the device and back-end
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {
    /**
     * The bound and expected device; the other devices use other addresses, so the filtering and
     * the order of bound devices can be told apart.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private AppHost host;
    /**
     * Read after launch, mostly so tests can look at its private mDeviceMode.
     */
    private OBDService obd;
    /**
     * The looper of OBDService's background handler, taken once at launch so run can idle it
     * directly.
     */
    private Looper worker;
    /**
     * Callback id of the startMonitor call; every event the tests look for arrives as a result
     * under this id.
     */
    private String monitorId;
    /**
     * Set only by login, so it stays null in tests that never log in.
     */
    private BackendServer backend;

    /**
     * Closes the host only if launch got as far as creating it, so a test that failed earlier
     * reports its own error rather than a second one.
     */
    @After
    public void tearDown() {
        if (host != null)
            host.close();
    }

    /**
     * Launches the app with Bluetooth on, device 4 chosen and the given devices bound, and starts
     * the monitor.
     */
    private void launch(JSONArray bound) throws Exception {
        host = new AppHost();
        // The permission and the enabled adapter are set before launch, because launch runs the
        // activity's setup and delivers the services it starts straight away.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // commit writes synchronously, so both preferences are stored before launch reads them;
        // the deviceId of 4 is the same one that discovery reports and pairDevice is given.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putInt("DeviceUsed", 4).putString("BoundDevices", bound.toString()).commit();
        host.launch();
        // Fetched after launch, since AppHost clears EnerfyApp's singleton and the launch creates
        // a new one.
        obd = EnerfyApp.getSingleton(host.app).getObdService();
        worker = host.worker().getLooper();
        // waitReady's result is never read; only startMonitor's callback id is kept, because
        // events come back as further results under it.
        host.exec("Drive", "waitReady", new JSONArray());
        monitorId = host.exec("Drive", "startMonitor", new JSONArray());
    }

    /**
     * Builds the one-entry array stored under BoundDevices and passed to setBoundDevices; uuid
     * carries the device's address and isElectric decides one of the electric tests.
     */
    private static JSONArray bound(String address, boolean electric) throws Exception {
        return new JSONArray().put(new JSONObject().put("name", "Enerfy mini").put("uuid", address).put("isElectric", electric));
    }

    /**
     * Signs in at the back-end stand-in and logs the app in, the user holding the insurances given.
     */
    private String login(JSONArray insurances) throws Exception {
        // Each login starts a new BackendServer and keeps it, so tests can later read what the app
        // posted, as with backend.travels.
        backend = BackendServer.start();
        Reply answer = Reply.signIn(host, "driver");
        JSONObject user = (JSONObject) answer.value;
        // The insurances go into the returned user object, not into the server, so only the app's
        // login sees them.
        user.getJSONObject("pluginData").put("insurances", insurances);
        EnerfyApp.getSingleton(host.app).login(answer.token, user);
        // Lets the main looper run whatever login posted before the test goes on.
        host.idle();
        return answer.token;
    }

    /**
     * Moves the clock on in small steps, letting the main looper (Bluetooth callbacks) and the OBD
     * worker run what falls due.
     */
    private void run(long ms) {
        // Moves 20 ms per step, so run(6000) makes 300 steps and run(11900) makes 595, reaching
        // exactly 11.9 s of looper time.
        for (long t = 0; t < ms; t += 20) {
            host.idleFor(Duration.ofMillis(20));
            // Loops because either looper's work can post to the other; it moves on only once the
            // main looper has nothing due.
            do {
                shadowOf(worker).idle();
                host.idle();
            } while (!shadowOf(Looper.getMainLooper()).isIdle());
        }
    }

    /** Runs until the condition holds, at most 10 s of real time. */
    private void runUntil(BooleanSupplier condition) {
        // The limit is wall-clock time, not looper time: each pass moves the clock only 100 ms, so
        // a condition that never holds stops the loop after about 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            run(100);
        // Checked once more, so a timeout fails here rather than in a later assertion.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Launches with the device bound, logs in and starts OBD; runs until the device's VIN event.
     */
    private void connect(JSONArray bound, JSONArray insurances) throws Exception {
        launch(bound);
        login(insurances);
        // OBD starts only after login, and connect returns once a VIN event has reached the
        // monitor, which the tests below treat as connected.
        host.exec("Drive", "startObd", new JSONArray());
        runUntil(() -> has(Drive.DE_VIN));
    }

    /**
     * Turns the checked exception from events into an unchecked one, so has can serve as a
     * BooleanSupplier for runUntil.
     */
    private boolean has(int eventType) {
        try {
            return !host.events(monitorId, eventType).isEmpty();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * For actions that answer once: the first result for the call must be a success, and json()
     * throws ClassCastException if its payload is not a JSON object.
     */
    private JSONObject answer(String action, JSONArray args) throws Exception {
        List<AppHost.Result> results = host.results(host.exec("Drive", action, args));
        assertTrue(results.get(0).success);
        return results.get(0).json();
    }

    @Test
    public void discoveryReportsScannedDevicesAndHidesIgnoredOnesUntilCleared() throws Exception {
        // Two devices are in range, but only this one is expected in discoveredDevices, with
        // deviceId 4 and its RSSI of -60.
        new BleObdDevice(ADDRESS, "Enerfy mini 7", -60, "SN1001", "VIN");
        new BleObdDevice("00:11:22:33:44:66", "Other device", -50, "SN1002", "VIN");
        launch(new JSONArray());
        String discoverId = host.exec("Drive", "discoverDevices", new JSONArray());
        // Six seconds of looper time let the scan report; only the latest result under discoverId
        // is checked.
        run(6000);

        List<AppHost.Result> scans = host.results(discoverId);
        JSONArray found = scans.get(scans.size() - 1).json().getJSONArray("discoveredDevices");
        assertEquals(1, found.length());
        assertEquals(ADDRESS, found.getJSONObject(0).getString("uuid"));
        assertEquals(4, found.getJSONObject(0).getInt("deviceId"));
        assertEquals(-60, found.getJSONObject(0).getInt("rssi"));
        assertEquals(1, answer("getDiscoveredDevices", new JSONArray()).getJSONArray("discoveredDevices").length());

        // After ignoring, another scan round leaves the list empty; clearing the ignore list
        // brings the device back within 1.5 s.
        host.exec("Drive", "ignoreDiscoveredDevices", new JSONArray());
        run(6000);
        assertEquals(0, answer("getDiscoveredDevices", new JSONArray()).getJSONArray("discoveredDevices").length());
        host.exec("Drive", "clearIgnoreDiscoveredDevices", new JSONArray());
        run(1500);
        assertEquals(1, answer("getDiscoveredDevices", new JSONArray()).getJSONArray("discoveredDevices").length());
    }

    @Test
    public void boundDevicesAreSetAndRead() throws Exception {
        launch(new JSONArray());
        // setBoundDevices' own result is not read; getBoundDevices' payload and the stored
        // preference must both equal the JSON text that was set.
        host.exec("Drive", "setBoundDevices", new JSONArray().put(bound(ADDRESS, true)));
        List<AppHost.Result> results = host.results(host.exec("Drive", "getBoundDevices", new JSONArray()));
        assertEquals(bound(ADDRESS, true).toString(), results.get(0).payload.toString());
        assertEquals(bound(ADDRESS, true).toString(),
                PreferenceManager.getDefaultSharedPreferences(host.app).getString("BoundDevices", null));
    }

    @Test
    public void pairingWithAnAddressBindsItAtOnce() throws Exception {
        launch(bound(ADDRESS, false));
        // With an address given, pairing succeeds without running the clock, and the new device is
        // listed ahead of the one already bound.
        String pairId = host.exec("Drive", "pairDevice", new JSONArray().put(4).put("00:11:22:33:44:77"));
        assertTrue(host.results(pairId).get(0).success);
        JSONArray devices = (JSONArray) host.results(host.exec("Drive", "getBoundDevices", new JSONArray())).get(0).payload;
        assertEquals("00:11:22:33:44:77", devices.getJSONObject(0).getString("uuid"));
        assertEquals(ADDRESS, devices.getJSONObject(1).getString("uuid"));
    }

    @Test
    public void pairingWithoutAnAddressBindsTheFirstDeviceScanned() throws Exception {
        // A weak signal of -95 and an upper-case name are still accepted; pairing without an
        // address binds the scanned device under its advertised name.
        new BleObdDevice(ADDRESS, "ENERFY MINI 7", -95, "SN1001", "VIN");
        launch(new JSONArray());
        String pairId = host.exec("Drive", "pairDevice", new JSONArray().put(4));
        run(2000);
        assertTrue(host.results(pairId).get(0).success);
        JSONArray devices = (JSONArray) host.results(host.exec("Drive", "getBoundDevices", new JSONArray())).get(0).payload;
        assertEquals(ADDRESS, devices.getJSONObject(0).getString("uuid"));
        assertEquals("ENERFY MINI 7", devices.getJSONObject(0).getString("name"));
    }

    @Test
    public void pairingWithoutAnAddressGivesUpAfterTwelveSeconds() throws Exception {
        launch(new JSONArray());
        String pairId = host.exec("Drive", "pairDevice", new JSONArray().put(4));
        // There is no result at 11.9 s and a failure by 12.1 s, so the pairing timeout falls
        // between the two.
        run(11900);
        assertTrue(host.results(pairId).isEmpty());
        run(200);
        AppHost.Result result = host.results(pairId).get(0);
        assertFalse(result.success);
        assertEquals("Device not found", result.json().getString("message"));
    }

    @Test
    public void boundDeviceConnectsAndItsSamplesReachTheMonitor() throws Exception {
        BleObdDevice device = new BleObdDevice(ADDRESS, "Enerfy mini 7", -60, "SN1001", "WVWZZZ1JZXW000001");
        // The rpm and speed set here are expected back in the first sample event.
        device.setCar(2000, 52);
        connect(bound(ADDRESS, false), new JSONArray());
        runUntil(() -> has(Drive.DE_SAMPLE));

        JSONObject sample = host.events(monitorId, Drive.DE_SAMPLE).get(0).getJSONArray("samples").getJSONObject(0);
        assertEquals(2000, sample.getInt("rpm"));
        assertEquals(52, sample.getInt("speed"));
        JSONObject vin = host.events(monitorId, Drive.DE_VIN).get(0);
        assertEquals("WVWZZZ1JZXW000001", vin.getString("vin"));
        assertEquals("SN1001", vin.getString("serialNo"));
        assertEquals(ADDRESS, vin.getString("uuid"));
        List<JSONObject> steps = host.events(monitorId, Drive.DE_STEP2);
        assertTrue(steps.get(steps.size() - 1).getBoolean("completed"));
        // The first PID read during initialisation is expected to be 01 00, with the device's
        // answer as its value.
        JSONArray initPids = answer("getObdInfo", new JSONArray()).getJSONArray("initPids");
        assertEquals("01 00", initPids.getJSONObject(0).getString("pid"));
        assertEquals("08190001", initPids.getJSONObject(0).getString("value"));
    }

    @Test
    public void liveModeHandsTheLastUploadedTravelToTheDeviceAndAsksForInsuranceBinding() throws Exception {
        BleObdDevice device = new BleObdDevice(ADDRESS, "Enerfy mini 7", -60, "SN1001", "VIN");
        launch(bound(ADDRESS, false));
        String token = login(new JSONArray());
        // A travel with id 7 is posted before OBD starts; the test waits until the device has been
        // handed travel 7. It then expects a bind-insurance broadcast for a user logged in with no
        // insurances, and the mode to stay Obd.
        new DriveService(host.app, token).postTravelData("SN1001", new JSONArray().put(new JSONObject().put("travelId", 7)));
        host.exec("Drive", "startObd", new JSONArray());
        runUntil(() -> device.getUploadedTravelId() == 7);

        assertFalse(host.broadcasts(OBDService.BIND_INSURANCE_INTENT).isEmpty());
        assertEquals(OBDService.DeviceMode.Obd, AppHost.get(obd, "mDeviceMode"));
    }

    @Test
    public void storedTravelsArePostedAndThenClearedFromTheDevice() throws Exception {
        BleObdDevice device = new BleObdDevice(ADDRESS, "Enerfy mini 7", -60, "SN1001", "VIN");
        // Two travels stored on the device; the test waits until the device's list is empty, then
        // expects both at the back-end under its serial number in order, the first with its
        // distance of 23400.
        device.addTravel(1700000000, 1700001800, 23400);
        device.addTravel(1700003600, 1700004000, 5100);
        connect(bound(ADDRESS, false), new JSONArray());
        runUntil(() -> device.getTravelIds().isEmpty());

        List<JSONObject> travels = backend.travels("SN1001");
        assertEquals(2, travels.size());
        assertEquals(1, travels.get(0).getInt("travelId"));
        assertEquals(23400, travels.get(0).getInt("distance"));
        assertEquals(2, travels.get(1).getInt("travelId"));
    }

    @Test
    public void insuranceOfConnectionTypeTwoSwitchesTheDriveToElectric() throws Exception {
        new BleObdDevice(ADDRESS, "Enerfy mini 7", -60, "SN1001", "VIN");
        // An insurance for this serial number with connectionType 2 is enough for Electric even
        // though the bound device has isElectric false, and no bind-insurance request is
        // broadcast.
        connect(bound(ADDRESS, false), new JSONArray().put(new JSONObject().put("serialNo", "SN1001").put("connectionType", 2)));
        assertEquals(OBDService.DeviceMode.Electric, AppHost.get(obd, "mDeviceMode"));
        assertTrue(host.broadcasts(OBDService.BIND_INSURANCE_INTENT).isEmpty());
    }

    @Test
    public void boundDeviceMarkedElectricSwitchesTheDriveToElectric() throws Exception {
        new BleObdDevice(ADDRESS, "Enerfy mini 7", -60, "SN1001", "VIN");
        // Here the insurance has connectionType 1, so it is the bound device's isElectric flag
        // that leads to Electric.
        connect(bound(ADDRESS, true), new JSONArray().put(new JSONObject().put("serialNo", "SN1001").put("connectionType", 1)));
        assertEquals(OBDService.DeviceMode.Electric, AppHost.get(obd, "mDeviceMode"));
        assertTrue(host.broadcasts(OBDService.BIND_INSURANCE_INTENT).isEmpty());
    }
}
