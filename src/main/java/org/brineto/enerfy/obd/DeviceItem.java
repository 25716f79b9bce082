package org.brineto.enerfy.obd;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One OBD device (computer) of the execution: how it is reached and which protocol it speaks.
 * Built from the execution file's "computers" entries or from the back end's answer.
 */
public class DeviceItem {
    public enum NetworkType {
        Bluetooth,
        CoreBluetooth;

        /**
         * The execution file stores the network type as its ordinal; out-of-range values map to
         * Bluetooth.
         */
        public static NetworkType valueOf(int ordinal) {
            NetworkType[] values = values();
            if (ordinal >= 0 && ordinal < values.length)
                return values[ordinal];
            return Bluetooth;
        }
    }

    public enum ProtocolType {
        ELM,
        GoPoint,
        OBD2,
        OBD22,
        External
    }

    /**
     * RSSI floor used when the execution gives none.
     */
    private static final int DEFAULT_BT_STRENGTH = -100;

    private int mComputerId;
    private String mDeviceName;
    private NetworkType mNetworkType;
    private String mNetworkName;
    private String mFriendlyNetworkName;
    private String mPinCode;
    private ProtocolType mProtocolType;
    private String mImageUrl;
    private String mDescription;
    private boolean mComputerUsed;
    private int mObdTimeout;
    private int mBtStrength;
    private String mUuidString;

    public DeviceItem(int computerId, String deviceName, NetworkType networkType, String networkName,
                      String friendlyNetworkName, String pinCode, ProtocolType protocolType, String imageUrl,
                      String description, boolean computerUsed, int obdTimeout) {
        mComputerId = computerId;
        mDeviceName = deviceName;
        mNetworkType = networkType;
        mNetworkName = networkName;
        mFriendlyNetworkName = friendlyNetworkName;
        mPinCode = pinCode;
        mProtocolType = protocolType;
        mImageUrl = imageUrl;
        mDescription = description;
        mComputerUsed = computerUsed;
        mObdTimeout = obdTimeout;
        mBtStrength = DEFAULT_BT_STRENGTH;
    }

    /**
     * Reads the same keys as DriveService.parseComputer, plus the optional "btStrength". The
     * protocol type is given by name.
     */
    public DeviceItem(JSONObject json) throws JSONException {
        this(json.getInt("computerId"),
                json.getString("descriptiveName"),
                NetworkType.valueOf(json.getInt("networkType")),
                json.getString("networkName"),
                json.optString("friendlyNetworkName", ""),
                json.optString("pinCode", ""),
                ProtocolType.valueOf(json.getString("protocolType")),
                json.optString("imageUrl", ""),
                json.optString("description", ""),
                json.optBoolean("computerUsed", false),
                json.optInt("obdTimeout", 2000));
        mBtStrength = json.optInt("btStrength", DEFAULT_BT_STRENGTH);
    }

    public int getComputerId() {
        return mComputerId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public NetworkType getNetworkType() {
        return mNetworkType;
    }

    /**
     * A regular expression that the Bluetooth name of the device must match as a whole.
     */
    public String getNetworkName() {
        return mNetworkName;
    }

    public String getPinCode() {
        return mPinCode;
    }

    public ProtocolType getProtocolType() {
        return mProtocolType;
    }

    /**
     * Reply timeout in milliseconds.
     */
    public int getObdTimeout() {
        return mObdTimeout;
    }

    /**
     * The weakest RSSI at which a BLE link is accepted.
     */
    public int getBtStrength() {
        return mBtStrength;
    }

    public String getUuidString() {
        return mUuidString;
    }

    public void setUuidString(String uuidString) {
        mUuidString = uuidString;
    }

    @Override
    public String toString() {
        return String.format("%d %s (%s, %s, %s)", mComputerId, mDeviceName, mNetworkType, mNetworkName, mProtocolType);
    }
}
