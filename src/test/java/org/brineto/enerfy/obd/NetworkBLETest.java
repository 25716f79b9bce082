/*
 * Runs NetworkBLE under Robolectric with the adapter switched on and BleObdDevice objects as the
 * devices it can find. The tests check which device it links to, what its scans report and how
 * bound devices are stored. network() builds it from the execution's CoreBluetooth entries, listen
 * turns listener callbacks into text lines, and bind writes the BoundDevices preference before the
 * network is built. Time passes only through run, which advances the main looper's clock instead
 * of sleeping. bluetooth broadcasts an adapter state change and then runs the looper briefly.
 */
package org.brineto.enerfy.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.brineto.enerfy.AppHost;
import org.brineto.enerfy.R;
import org.brineto.stubs.BleObdDevice;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * NetworkBLE's rules for discoveries, the active link and the bound devices, with the device
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkBLETest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        AppHost.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * A NetworkBLE for the execution's BLE device, as OBDService sets it up.
     */
    private NetworkBLE network() throws Exception {
        NetworkBLE network = new NetworkBLE(context, OBDLogService.getSingleton(context));
        OBDExecution exec = new OBDExecution();
        // The \A delimiter makes Scanner return the whole stream as one token, so next() yields
        // the full JSON text.
        exec.readFromJson(new JSONObject(new Scanner(context.getResources().openRawResource(R.raw.obd)).useDelimiter("\\A").next()));
        ArrayList<DeviceItem> devices = new ArrayList<>();
        for (DeviceItem item : exec.getComputers()) {
            // Only CoreBluetooth entries are kept, such as the OBD22 entry at index 3 of the
            // bundled execution.
            if (item.getNetworkType() == DeviceItem.NetworkType.CoreBluetooth)
                devices.add(item);
        }
        network.setDeviceList(devices);
        return network;
    }

    private static void run(long ms) {
        // idleFor moves the main looper's clock forward by ms and runs each task that falls due,
        // so timers posted to that looper fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<String> uuids(JSONArray devices) throws Exception {
        List<String> uuids = new ArrayList<>();
        for (int i = 0; i < devices.length(); ++i)
            uuids.add(devices.getJSONObject(i).getString("uuid"));
        return uuids;
    }

    /**
     * What the network tells its listener, as lines: "connect <uuid>", "lost", the state, and
     * "receive <text>".
     */
    private static List<String> listen(NetworkBLE network) {
        List<String> events = new ArrayList<>();
        network.addNetworkListener(new NetworkManager.NetworkListener() {
            public void onConnect(NetworkManager netMan, DeviceItem deviceItem) {
                events.add("connect " + deviceItem.getUuidString());
            }
            // Connect failures, debug messages and send results are dropped, so tests see only
            // connects, losses, states and received text.
            public void onConnectFailed(NetworkManager netMan, Exception ex) { }
            public void onLostContact(NetworkManager netMan, Exception ex) {
                events.add("lost");
            }
            public void onDebugMessage(NetworkManager netMan, String debugMessage) { }
            public void onStateChange(NetworkManager netMan, DeviceItem.NetworkType netType, DeviceItem deviceItem, String descStr, short netStep, short maxNetStep) {
                // Only descStr is kept, so a state line is the bare description, such as
                // Connecting.
                events.add(descStr);
            }
            public void onReceive(NetworkManager netMan, byte[] data, int length) {
                // Only the first length bytes are decoded, with the platform's default charset.
                events.add("receive " + new String(data, 0, length));
            }
            public void onSent(NetworkManager netMan, boolean result) { }
        });
        return events;
    }

    private void bind(String... addresses) throws Exception {
        JSONArray bound = new JSONArray();
        for (String address : addresses)
            bound.put(new JSONObject().put("name", "Enerfy mini").put("uuid", address).put("isElectric", false));
        // commit writes synchronously, so a NetworkBLE built right after sees the value. Each test
        // binds before it calls network().
        prefs.edit().putString("BoundDevices", bound.toString()).commit();
    }

    private void bluetooth(int state) {
        // The new state travels in EXTRA_STATE, as in the system broadcast. The 100 ms run lets
        // registered receivers and the work they post run.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        run(100);
    }

    @Test
    public void bluetoothSwitchedBeforeAnyScanIsTaken() throws Exception {
        // There is no assertion: the test passes if switching Bluetooth off and on before start or
        // startScan does not throw.
        network();
        bluetooth(BluetoothAdapter.STATE_OFF);
        bluetooth(BluetoothAdapter.STATE_ON);
    }

    @Test
    public void aDeviceComingNearLaterBecomesTheLink() throws Exception {
        bind("00:00:00:00:00:01");
        // The bound device stays at -95 for five seconds without a connect. Its signal is then
        // raised on the same object, and the running network must link to it within the next seven
        // seconds without a restart.
        BleObdDevice device = new BleObdDevice("00:00:00:00:00:01", "Enerfy mini 1", -95, "SN1", "VIN");
        NetworkBLE network = network();
        List<String> events = listen(network);
        network.start();
        run(5000);
        assertFalse(events.contains("connect 00:00:00:00:00:01"));
        device.setRssi(-70);
        run(7000);
        assertTrue(events.contains("connect 00:00:00:00:00:01"));
    }

    @Test
    public void theLinkReceivesTheDevicesRepliesAndIsLostWhenBluetoothGoesOff() throws Exception {
        bind("00:00:00:00:00:01");
        // The object is not kept; creating it is enough for the network to find it.
        new BleObdDevice("00:00:00:00:00:01", "Enerfy mini 1", -70, "SN1", "VIN");
        NetworkBLE network = network();
        List<String> events = listen(network);
        network.start();
        run(2000);
        // A 010C request ending in CR must come back as the device's 410C0D48 reply, as the latest
        // event.
        network.sendData("010C\r".getBytes());
        run(100);
        assertEquals("receive 410C0D48\r", events.get(events.size() - 1));
        // Turning off must report the link lost and then a Connecting state, as the last two
        // events.
        bluetooth(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals(List.of("lost", "Connecting"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void boundDevicesAreNeverOfferedAsDiscoveries() throws Exception {
        bind("00:00:00:00:00:01");
        new BleObdDevice("00:00:00:00:00:01", "Enerfy mini 1", -60, "SN1", "VIN");
        new BleObdDevice("00:00:00:00:00:02", "Enerfy mini 2", -70, "SN2", "VIN");
        NetworkBLE network = network();
        List<JSONObject> scans = new ArrayList<>();
        network.startScan(scans::add);
        // The scan callback may report more than once; only the last report after 2.5 seconds is
        // checked.
        run(2500);

        JSONObject last = scans.get(scans.size() - 1);
        assertEquals(List.of("00:00:00:00:00:02"), uuids(last.getJSONArray("discoveredDevices")));
        assertEquals(List.of("00:00:00:00:00:01"), uuids(last.getJSONArray("boundedDevices")));
    }

    @Test
    public void discoveriesAreOrderedByRssiWithAMissingRssiFirst() throws Exception {
        new BleObdDevice("00:00:00:00:00:01", "Enerfy mini 1", -50, "SN1", "VIN");
        // An rssi of 0 is reported as null and sorted first. The others run from -80 to -50,
        // lowest value first.
        new BleObdDevice("00:00:00:00:00:02", "Enerfy mini 2", 0, "SN2", "VIN");
        new BleObdDevice("00:00:00:00:00:03", "Enerfy mini 3", -80, "SN3", "VIN");
        NetworkBLE network = network();
        network.startScan(info -> { });
        run(2500);

        JSONArray found = network.getDiscoveryInfo().getJSONArray("discoveredDevices");
        assertEquals(List.of("00:00:00:00:00:02", "00:00:00:00:00:03", "00:00:00:00:00:01"), uuids(found));
        assertTrue(found.getJSONObject(0).isNull("rssi"));
    }

    @Test
    public void theRssiFloorDecidesTheActiveLink() throws Exception {
        // Both devices are bound. Only the one at -70 may link, and a request must reach only that
        // device, as getRequests shows. The bundled BLE entry's strength, -90, lies between the
        // two.
        bind("00:00:00:00:00:01", "00:00:00:00:00:02");
        BleObdDevice weak = new BleObdDevice("00:00:00:00:00:01", "Enerfy mini 1", -95, "SN1", "VIN");
        BleObdDevice strong = new BleObdDevice("00:00:00:00:00:02", "Enerfy mini 2", -70, "SN2", "VIN");
        NetworkBLE network = network();
        List<String> events = listen(network);
        network.start();
        run(2000);

        assertEquals(List.of("connect 00:00:00:00:00:02"),
                events.stream().filter(e -> e.startsWith("connect ")).collect(Collectors.toList()));
        network.sendData("010C\r".getBytes());
        run(100);
        assertEquals(List.of("010C"), strong.getRequests());
        assertTrue(weak.getRequests().isEmpty());
    }

    @Test
    public void theOlderPreferenceKeysMigrateIntoBoundDevicesOnce() throws Exception {
        // The older format: DeviceAllowedAddresses holds name=address pairs split by |, and
        // DeviceUsedAddress holds one more address.
        prefs.edit().putString("DeviceAllowedAddresses", "Mini A=00:00:00:00:00:01|Mini B=00:00:00:00:00:02")
                .putString("DeviceUsedAddress", "00:00:00:00:00:03").commit();
        JSONArray migrated = network().getBoundDevices();
        // Migration keeps that order, takes names from before =, gives the used address the name
        // Enerfy mini, and stores the list under BoundDevices.
        assertEquals(List.of("00:00:00:00:00:01", "00:00:00:00:00:02", "00:00:00:00:00:03"), uuids(migrated));
        assertEquals("Mini A", migrated.getJSONObject(0).getString("name"));
        assertEquals("Enerfy mini", migrated.getJSONObject(2).getString("name"));
        assertEquals(migrated.toString(), prefs.getString("BoundDevices", null));

        // Once BoundDevices holds the migrated list, a new NetworkBLE must ignore a later change
        // to the older key.
        prefs.edit().putString("DeviceAllowedAddresses", "Mini C=00:00:00:00:00:09").commit();
        assertEquals(migrated.toString(), network().getBoundDevices().toString());
    }
}
