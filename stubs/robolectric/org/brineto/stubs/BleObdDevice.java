package org.brineto.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the BLE OBD device (protocol type OBD22), which can't be had here, written from its
 * callers NetworkBLE and ProtocolOBD22 on Robolectric's Bluetooth shadows. It advertises its name
 * and RSSI to the running LE scans every second while no link is connected; it takes GATT
 * connections, offers a service with the write (2A09) and notify (2A05) characteristics, and
 * answers each request line written to it (ProtocolOBD22 describes them) with notifications of at
 * most 20 bytes, from a simulated car and the travel records it stores; as a real device, it
 * notifies only once the app enabled that in the notify characteristic's client configuration.
 * As the Bluetooth stack does, it delivers the app's callbacks later (on the main looper), never
 * within the call, and none after the app closed the link.
 */
public class BleObdDevice {
    private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID = UUID.fromString("00002a09-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISE_INTERVAL_MS = 1000;
    private static final int NOTIFY_SIZE = 20;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice mDevice;
    private int mRssi;
    private final String mSerialNo;
    private final Car mCar;
    private final List<Link> mLinks = new ArrayList<>();
    private final List<String> mRequests = new ArrayList<>();
    private final List<long[]> mTravels = new ArrayList<>();
    private int mUploadedTravelId = -1;

    public BleObdDevice(String address, String name, int rssi, String serialNo, String vin) {
        mRssi = rssi;
        mSerialNo = serialNo;
        mCar = new Car(850, 0, 90, 1250, vin);
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::accept);
        mHandler.post(mAdvertise);
    }

    /** The signal strength from now on, as when the phone comes nearer. */
    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    public void setCar(int rpm, int speed) {
        mCar.rpm = rpm;
        mCar.speed = speed;
    }

    /** A travel the device recorded on its own; it gets the next travel id. */
    public void addTravel(long startTime, long endTime, int distance) {
        long id = Math.max(mUploadedTravelId, mTravels.isEmpty() ? 0 : mTravels.get(mTravels.size() - 1)[0]) + 1;
        mTravels.add(new long[] {id, startTime, endTime, distance});
    }

    public List<Integer> getTravelIds() {
        List<Integer> ids = new ArrayList<>();
        for (long[] travel : mTravels)
            ids.add((int) travel[0]);
        return ids;
    }

    /** The last travel id the app said the back end holds, -1 before. */
    public int getUploadedTravelId() {
        return mUploadedTravelId;
    }

    /** The request lines received, oldest first. */
    public List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    private final Runnable mAdvertise = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (mLinks.isEmpty() && scanner != null) {
                ScanResult result = new ScanResult(mDevice, null, mRssi, SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks()))
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            mHandler.postDelayed(this, ADVERTISE_INTERVAL_MS);
        }
    };

    /**
     * A GATT client of the app: the device takes the connection at once.
     */
    private void accept(BluetoothGatt gatt) {
        Link link = new Link(gatt, shadowOf(gatt).getGattCallback());
        shadowOf(gatt).setGattCallback(link);
        shadowOf(gatt).addDiscoverableService(link.mService);
        for (BluetoothGattCharacteristic characteristic : link.mService.getCharacteristics())
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        gatt.connect();
    }

    private class Link extends BluetoothGattCallback {
        final BluetoothGatt mGatt;
        final BluetoothGattCallback mApp;
        final BluetoothGattService mService = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic mNotify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        final StringBuilder mInLine = new StringBuilder();
        boolean mNotifying;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            mGatt = gatt;
            mApp = app;
            mService.addCharacteristic(new BluetoothGattCharacteristic(WRITE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            mService.addCharacteristic(mNotify);
            mNotify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }

        void deliver(Runnable callback) {
            mHandler.post(() -> {
                if (!shadowOf(mGatt).isClosed())
                    callback.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mLinks.remove(this);
            if (newState == BluetoothProfile.STATE_CONNECTED)
                mLinks.add(this);
            deliver(() -> mApp.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            deliver(() -> mApp.onReadRemoteRssi(gatt, mRssi, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            deliver(() -> mApp.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            deliver(() -> mApp.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String text = new String(characteristic.getValue(), StandardCharsets.US_ASCII);
            deliver(() -> mApp.onCharacteristicWrite(gatt, characteristic, status));
            deliver(() -> receive(text));
        }

        void receive(String text) {
            mInLine.append(text);
            int end;
            while ((end = mInLine.indexOf("\r")) >= 0) {
                String line = mInLine.substring(0, end);
                mInLine.delete(0, end + 1);
                mRequests.add(line);
                byte[] reply = (answer(line) + "\r").getBytes(StandardCharsets.US_ASCII);
                for (int ix = 0; mNotifying && ix < reply.length; ix += NOTIFY_SIZE) {
                    byte[] chunk = Arrays.copyOfRange(reply, ix, Math.min(reply.length, ix + NOTIFY_SIZE));
                    deliver(() -> {
                        mNotify.setValue(chunk);
                        mApp.onCharacteristicChanged(mGatt, mNotify, chunk);
                    });
                }
            }
        }
    }

    /**
     * The reply to one request line; several lines are joined by '\r'.
     */
    private String answer(String line) {
        if (line.equals("DI"))
            return String.format("DI:%s,%d,%d", mSerialNo, mTravels.isEmpty() ? 2 : 4, 0);
        if (line.equals("DT")) {
            StringBuilder reply = new StringBuilder();
            for (long[] travel : mTravels)
                reply.append(String.format("DT:%d,%d,%d,%d\r", travel[0], travel[1], travel[2], travel[3]));
            return reply.append("DT:END").toString();
        }
        if (line.startsWith("DU:") || line.startsWith("DC:")) {
            int travelId = Integer.parseInt(line.substring(3));
            if (line.startsWith("DU:"))
                mUploadedTravelId = travelId;
            for (Iterator<long[]> it = mTravels.iterator(); it.hasNext(); ) {
                if (it.next()[0] <= travelId)
                    it.remove();
            }
            return line.substring(0, 3) + "OK";
        }
        if (line.equals("0902")) {
            StringBuilder reply = new StringBuilder("4902");
            for (char c : mCar.vin.toCharArray())
                reply.append(String.format("%02X", (int) c));
            return reply.toString();
        }
        if (line.length() == 4 && line.startsWith("01")) {
            int pid = Integer.parseInt(line.substring(2), 16);
            // The device lists the supported PIDs 01-20 only; it has no data for the later ranges.
            int[] data = pid == 0 || pid % 0x20 != 0 ? mCar.mode01(pid) : null;
            if (data == null)
                return "NO DATA";
            StringBuilder reply = new StringBuilder(String.format("41%02X", pid));
            for (int b : data)
                reply.append(String.format("%02X", b));
            return reply.toString();
        }
        return "?";
    }
}
