package org.brineto.enerfy.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The classic Bluetooth serial (RFCOMM) link to the car adapter: the first bonded adapter whose
 * name matches a device item's network name. Connecting and reading run on the link's own thread;
 * every notice is handed to the thread that created the network, where the protocol managers run.
 */
public class NetworkBT extends NetworkManager {
    public interface PairDeviceListener {
        void onAlreadyBonded();
        void onSuccess();
        void onError();
        void onStop();
    }

    // The serial port profile that the adapters offer.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int SOON_RECONNECT_MS = 500;
    // The next try after a failed or lost link: sooner while fast connect is on (OBD started).
    private static final int FAST_RECONNECT_MS = 5000;
    private static final int SLOW_RECONNECT_MS = 60000;
    private static final short STEP_CONNECTING = 0;
    private static final short STEP_CONNECTED = 1;

    private BluetoothAdapter mAdapter;
    private Handler mHandler;
    private volatile LinkThread mLink;
    private BroadcastReceiver mPairReceiver;

    private final Runnable mReconnectTask = new Runnable() {
        @Override
        public void run() {
            reconnect();
        }
    };

    public NetworkBT(Context context, OBDLogService logService) {
        super(context, logService);
        mNetworkType = DeviceItem.NetworkType.Bluetooth;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = new Handler();
    }

    @Override
    public void start() {
        // Every protocol manager on this network starts it; the first start counts.
        if (mIsStarted)
            return;
        mIsStarted = true;
        mLogService.logFile("NetworkBT start", true);
        super.start();
        soonReconnect();
    }

    @Override
    public void stop(boolean willReconnect) {
        super.stop(willReconnect);
        // stop(false) while connected keeps the link: the manager that connected shares this
        // network. stop(true), or a stop while still connecting, tears it down.
        if (!willReconnect && mConnectedDevice != null)
            return;
        mIsStarted = false;
        mLogService.logFile("NetworkBT stop", true);
        mHandler.removeCallbacks(mReconnectTask);
        closeLink();
    }

    /**
     * Connects to the first bonded adapter that matches a device item, in the list's order, or
     * tries again later when none is bonded.
     */
    @Override
    public void reconnect() {
        mHandler.removeCallbacks(mReconnectTask);
        if (!mIsStarted || mLink != null)
            return;
        for (DeviceItem item : mDevices) {
            BluetoothDevice device = findBonded(item);
            if (device != null) {
                item.setUuidString(device.getAddress());
                mLastStateTime = new Date();
                onStateChange(item, "Connecting", STEP_CONNECTING, STEP_CONNECTED);
                mLink = new LinkThread(device, item);
                mLink.start();
                return;
            }
        }
        scheduleReconnect();
    }

    @Override
    public void soonReconnect() {
        mHandler.removeCallbacks(mReconnectTask);
        mHandler.postDelayed(mReconnectTask, SOON_RECONNECT_MS);
    }

    private void scheduleReconnect() {
        if (!mIsStarted)
            return;
        mHandler.removeCallbacks(mReconnectTask);
        mHandler.postDelayed(mReconnectTask, mFastConnect ? FAST_RECONNECT_MS : SLOW_RECONNECT_MS);
    }

    @Override
    public void sendData(byte[] data) {
        LinkThread link = mLink;
        onSent(link != null && link.write(data));
    }

    private void closeLink() {
        LinkThread link = mLink;
        mLink = null;
        mConnectedDevice = null;
        if (link != null)
            link.close();
    }

    private BluetoothDevice findBonded(DeviceItem item) {
        Set<BluetoothDevice> bonded = mAdapter != null ? mAdapter.getBondedDevices() : null;
        if (bonded == null)
            return null;
        for (BluetoothDevice device : bonded) {
            if (nameMatches(item, device))
                return device;
        }
        return null;
    }

    /**
     * The network name is a case-insensitive regex that the whole Bluetooth name must match.
     */
    private static boolean nameMatches(DeviceItem item, BluetoothDevice device) {
        Pattern pattern = Pattern.compile(item.getNetworkName(), Pattern.CASE_INSENSITIVE);
        return device.getName() != null && pattern.matcher(device.getName()).matches();
    }

    /**
     * Answers onAlreadyBonded for a bonded adapter; otherwise discovers it, bonds with the device
     * item's pin code and answers onSuccess or onError, or onStop when discovery does not find it.
     * The answers come on the main thread.
     */
    public void pairDevice(final DeviceItem deviceItem, final PairDeviceListener listener) {
        if (findBonded(deviceItem) != null) {
            listener.onAlreadyBonded();
            return;
        }
        stopPairing();
        mPairReceiver = new BroadcastReceiver() {
            private BluetoothDevice mFound;

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    if (mFound == null && nameMatches(deviceItem, device)) {
                        mFound = device;
                        mAdapter.cancelDiscovery();
                        mLogService.logFile(String.format("NetworkBT bonding %s", device.getName()), true);
                        if (!device.createBond()) {
                            stopPairing();
                            listener.onError();
                        }
                    }
                } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                    if (device.equals(mFound))
                        device.setPin(deviceItem.getPinCode().getBytes());
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    if (!device.equals(mFound) || state == BluetoothDevice.BOND_BONDING)
                        return;
                    stopPairing();
                    if (state == BluetoothDevice.BOND_BONDED)
                        listener.onSuccess();
                    else
                        listener.onError();
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    if (mFound == null) {
                        stopPairing();
                        listener.onStop();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(mPairReceiver, filter);
        if (mAdapter == null || !mAdapter.startDiscovery()) {
            stopPairing();
            listener.onStop();
        }
    }

    private void stopPairing() {
        if (mPairReceiver != null) {
            mContext.unregisterReceiver(mPairReceiver);
            mPairReceiver = null;
        }
    }

    /**
     * Connects the socket, then reads until the link fails. What it learns is posted to the
     * network's thread, where a link that was closed on purpose (no longer mLink) is ignored.
     */
    private class LinkThread extends Thread {
        private final BluetoothDevice mDevice;
        private final DeviceItem mItem;
        private volatile BluetoothSocket mSocket;
        private volatile InputStream mIn;
        private volatile OutputStream mOut;

        LinkThread(BluetoothDevice device, DeviceItem item) {
            super("NetworkBT link");
            mDevice = device;
            mItem = item;
        }

        @Override
        public void run() {
            try {
                // Discovery slows a connect down.
                mAdapter.cancelDiscovery();
                mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mSocket.connect();
                mIn = mSocket.getInputStream();
                mOut = mSocket.getOutputStream();
            } catch (final IOException e) {
                close();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLink != LinkThread.this)
                            return;
                        mLink = null;
                        onConnectFailed(e);
                        scheduleReconnect();
                    }
                });
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mLink != LinkThread.this) {
                        // Stopped while connecting
                        close();
                        return;
                    }
                    mLogService.logFile(String.format("NetworkBT connected to %s", mDevice.getName()), true);
                    mConnectedDevice = mItem;
                    mLastStateTime = new Date();
                    onStateChange(mItem, "Connected", STEP_CONNECTED, STEP_CONNECTED);
                    onConnect(mItem);
                }
            });
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    int length = mIn.read(buffer);
                    if (length < 0)
                        throw new IOException("Link closed by the adapter");
                    final byte[] data = Arrays.copyOf(buffer, length);
                    mLogService.logFile(false, data, length);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mLink == LinkThread.this)
                                onReceive(data, data.length);
                        }
                    });
                }
            } catch (final IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLink != LinkThread.this)
                            return;
                        closeLink();
                        mLastStateTime = new Date();
                        onStateChange(mItem, "Connecting", STEP_CONNECTING, STEP_CONNECTED);
                        onLostContact(e);
                        scheduleReconnect();
                    }
                });
            }
        }

        boolean write(byte[] data) {
            mLogService.logFile(true, data, data.length);
            try {
                mOut.write(data);
                mOut.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            // The interrupt also ends a read blocked in a stream that the socket's close does
            // not reach.
            interrupt();
            try {
                if (mIn != null)
                    mIn.close();
                if (mOut != null)
                    mOut.close();
                if (mSocket != null)
                    mSocket.close();
            } catch (IOException e) {
                // Closing anyway
            }
        }
    }
}
