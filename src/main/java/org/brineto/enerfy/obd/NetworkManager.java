/*
 * Base of the car-adapter links: a subclass such as NetworkBT supplies reconnect, soonReconnect
 * and sendData and calls the protected on… methods, which pass each notice to every registered
 * listener with this network as its first argument. Subclasses share the fields here: the device
 * list to try, the started flag, the connected device, the time of the last state change and the
 * fast-connect flag. The start and stop methods here only stamp the time, so a subclass calls
 * super and then does its own work.
 */
package org.brineto.enerfy.obd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the links to the car adapters. Several protocol managers may listen to one network;
 * every notice goes to each of them.
 */
public abstract class NetworkManager {
    public interface NetworkListener {
        void onConnect(NetworkManager netMan, DeviceItem deviceItem);
        void onConnectFailed(NetworkManager netMan, Exception ex);
        void onLostContact(NetworkManager netMan, Exception ex);
        void onDebugMessage(NetworkManager netMan, String debugMessage);
        void onStateChange(NetworkManager netMan, DeviceItem.NetworkType netType, DeviceItem deviceItem, String descStr, short netStep, short maxNetStep);
        void onReceive(NetworkManager netMan, byte[] data, int length);
        void onSent(NetworkManager netMan, boolean result);
    }

    protected Context mContext;
    protected OBDLogService mLogService;
    protected DeviceItem.NetworkType mNetworkType;
    protected ArrayList<DeviceItem> mDevices;
    /**
     * Volatile so that a value written on one thread is seen by reads on another.
     */
    protected volatile boolean mIsStarted;
    protected volatile DeviceItem mConnectedDevice;
    /**
     * Stamped on construction, start, stop and, in subclasses, on each state change; it is not
     * volatile.
     */
    protected Date mLastStateTime;
    protected volatile boolean mFastConnect;
    /**
     * A copy-on-write list lets a listener add or remove listeners during a notice without
     * breaking the loop, since each loop walks a snapshot.
     */
    private final List<NetworkListener> mListeners = new CopyOnWriteArrayList<NetworkListener>();

    public NetworkManager(Context context, OBDLogService logService) {
        mContext = context;
        mLogService = logService;
        mNetworkType = DeviceItem.NetworkType.Bluetooth;
        mDevices = new ArrayList<DeviceItem>();
        mIsStarted = false;
        mConnectedDevice = null;
        mLastStateTime = new Date();
    }

    public void addNetworkListener(NetworkListener listener) {
        // A listener registered twice still gets each notice only once.
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeNetworkListener(NetworkListener listener) {
        mListeners.remove(listener);
    }

    public DeviceItem.NetworkType getNetworkType() {
        return mNetworkType;
    }

    public void setDeviceList(ArrayList<DeviceItem> devices) {
        // The list is copied, so later changes to the caller's list do not change what reconnect
        // walks; the DeviceItem objects themselves are shared, so a UUID set on one is seen by the
        // caller.
        mDevices = new ArrayList<DeviceItem>(devices);
    }

    /**
     * While fast connect is on (OBD started), lost links are retried sooner.
     */
    public void setFastConnect(boolean fastConnect) {
        mFastConnect = fastConnect;
    }

    public void start() {
        mLastStateTime = new Date();
    }

    public void stop(boolean willReconnect) {
        mLastStateTime = new Date();
    }

    public abstract void reconnect();

    public abstract void soonReconnect();

    public abstract void sendData(byte[] data);

    protected void onConnect(DeviceItem deviceItem) {
        for (NetworkListener listener : mListeners)
            listener.onConnect(this, deviceItem);
    }

    protected void onConnectFailed(Exception ex) {
        for (NetworkListener listener : mListeners)
            listener.onConnectFailed(this, ex);
    }

    protected void onLostContact(Exception ex) {
        for (NetworkListener listener : mListeners)
            listener.onLostContact(this, ex);
    }

    protected void onStateChange(DeviceItem deviceItem, String descStr, short netStep, short maxNetStep) {
        for (NetworkListener listener : mListeners)
            listener.onStateChange(this, mNetworkType, deviceItem, descStr, netStep, maxNetStep);
    }

    protected void onReceive(byte[] data, int length) {
        for (NetworkListener listener : mListeners)
            listener.onReceive(this, data, length);
    }

    protected void onSent(boolean result) {
        for (NetworkListener listener : mListeners)
            listener.onSent(this, result);
    }
}
