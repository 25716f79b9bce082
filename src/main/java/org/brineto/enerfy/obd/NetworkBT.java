package org.brineto.enerfy.obd;

import android.content.Context;

/**
 * The classic Bluetooth serial (RFCOMM) link to the car adapter.
 */
public class NetworkBT extends NetworkManager {
    public interface PairDeviceListener {
        void onAlreadyBonded();
        void onSuccess();
        void onError();
        void onStop();
    }

    public NetworkBT(Context context, OBDLogService logService) {
        super(context, logService);
        mNetworkType = DeviceItem.NetworkType.Bluetooth;
    }

    public void pairDevice(DeviceItem deviceItem, PairDeviceListener listener) {
    }

    @Override
    public void reconnect() {
    }

    @Override
    public void soonReconnect() {
    }

    @Override
    public void sendData(byte[] data) {
    }
}
