package org.brineto.enerfy;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user as the back end's login answer describes it, or as the older "user"
 * preferences kept it.
 */
public class EnerfyUserProfile {
    public static class Insurance {
        private final String mSerialNo;
        private final int mConnectionType;

        public Insurance(JSONObject json) {
            mSerialNo = json.optString("serialNo", null);
            mConnectionType = json.optInt("connectionType", 0);
        }

        public String getSerialNo() {
            return mSerialNo;
        }

        /**
         * 2 is an electric car.
         */
        public int getConnectionType() {
            return mConnectionType;
        }
    }

    private int mUserId;
    private int mNonObdTimeout;
    private int mSendDriveDataInterval;
    private int mPackageId;
    private JSONObject mPluginData;
    private List<Insurance> mInsurances;

    /**
     * Seconds a drive without OBD may last when the user object gives no limit.
     */
    private static final int DEFAULT_NON_OBD_TIMEOUT = 7200;

    public EnerfyUserProfile(JSONObject user) throws JSONException {
        mUserId = user.optInt("userId", 0);
        mNonObdTimeout = user.optInt("nonObdTimeout", DEFAULT_NON_OBD_TIMEOUT);
        mSendDriveDataInterval = user.optInt("sendDriveDataInterval", 0);
        mPackageId = user.optInt("packageId", 0);
        JSONObject pluginData = user.optJSONObject("pluginData");
        setPluginData(pluginData != null ? pluginData : new JSONObject());
    }

    public EnerfyUserProfile(SharedPreferences prefs) {
        mUserId = prefs.getInt("userId", 0);
        mNonObdTimeout = prefs.getInt("nonObdTimeout", DEFAULT_NON_OBD_TIMEOUT);
        mSendDriveDataInterval = prefs.getInt("sendDriveDataInterval", 0);
        mPackageId = prefs.getInt("packageId", 0);
        JSONObject pluginData;
        try {
            pluginData = new JSONObject(prefs.getString("pluginData", "{}"));
        } catch (JSONException e) {
            pluginData = new JSONObject();
        }
        setPluginData(pluginData);
    }

    private void setPluginData(JSONObject pluginData) {
        mPluginData = pluginData;
        mInsurances = new ArrayList<Insurance>();
        JSONArray insurances = pluginData.optJSONArray("insurances");
        for (int i = 0; insurances != null && i < insurances.length(); ++i) {
            JSONObject insurance = insurances.optJSONObject(i);
            if (insurance != null)
                mInsurances.add(new Insurance(insurance));
        }
    }

    public int getUserId() {
        return mUserId;
    }

    public boolean hasInsurance() {
        return mInsurances.size() > 0;
    }

    public List<Insurance> getInsurances() {
        return mInsurances;
    }

    /**
     * Seconds from a GPS-only drive's start until it is ended.
     */
    public int getNonObdTimeout() {
        return mNonObdTimeout;
    }

    /**
     * Seconds of a drive chunk; 0 when the user object gives none.
     */
    public int getSendDriveDataInterval() {
        return mSendDriveDataInterval;
    }

    public int getPackageId() {
        return mPackageId;
    }

    /**
     * The plugins' data of the user; "insurances" holds the insurances.
     */
    public JSONObject getPluginData() {
        return mPluginData;
    }
}
