/*
 * Bridges JavaScript calls from a Cordova web view to the app's OBD service, and turns that
 * service's broadcasts back into callback results. execute sends each action name to a private
 * handler. Most handlers read or change state on mObdService and answer once. mObdService stays
 * null until servicesReady runs, so waitReady must succeed before any action that touches the
 * service. startMonitor registers an inner receiver whose handlers turn intents into JSON events
 * on kept callbacks. While the activity is paused nothing is sent, but step, break, upload-done
 * and drive snapshots are kept so getStatus can report them.
 */
package org.brineto.enerfy.enerfy;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.EnerfyApp;
import org.brineto.enerfy.OBDService;
import org.brineto.enerfy.obd.DeviceItem;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.obd.OBDPid;
import org.brineto.enerfy.obd.ProtocolOBD2;

public class Drive extends CordovaPlugin
{
    public static final String TAG = "Drive";


    /**
     * Event type codes written into the "eventType" field of every monitor event; the JavaScript
     * side tells events apart by these numbers, so changing one breaks the receiver of that event.
     */
    public static final int DE_START_CHANGE    = 100;
    public static final int DE_STEP2           = 1;
    public static final int DE_BREAK           = 2;
    public static final int DE_VIN             = 3;
    public static final int DE_SAMPLE          = 4;
    public static final int DE_UPLOAD_START    = 5;
    public static final int DE_UPLOAD_PROGRESS = 6;
    public static final int DE_UPLOAD_DONE     = 7;


    /**
     * Set in onPause and cleared in onResume. While it is true, handlers still update stored
     * snapshots and the sample queue but send nothing, so events that arrive while paused are lost
     * except what getStatus can report.
     */
    private boolean mPauseEvents;

    private EnerfyApp mApp;  // our app class to get access to services
    /**
     * Null until servicesReady copies it from the app object; every handler that calls it needs
     * that to have happened first.
     */
    private OBDService mObdService;

    /**
     * Callback id of a waitReady call made before the services were bound; servicesReady answers
     * it by rebuilding a context from this id.
     */
    private String mReadyCallbackId;
    /**
     * Monitor callback from the latest startMonitor. Every event is sent with keepCallback set, so
     * this one JavaScript callback receives a stream of results.
     */
    private CallbackContext mCallbackContext;

    /**
     * The host activity must implement the delegate interface, or this cast throws
     * ClassCastException during initialize.
     */
    private EnerfyDelegate mDelegate;

    // Step/start
    private boolean mIsCompleted;

    // Samples of the current drive
    private long mLastDriveTime;
    /**
     * Describes the drive the most recent sample belonged to, built by getDriveDictionary;
     * replaced whenever the drive start time in a sample changes.
     */
    private JSONObject mLastDriveDic;
    /**
     * Samples not yet delivered to JavaScript; it grows only while events are paused or no monitor
     * callback exists, and is sent as one batch with the next delivered sample.
     */
    private JSONArray mSamples;

    // Last event
    private JSONObject mStepEvent;
    /**
     * Holds the last break event only while its seconds left are above zero, so getStatus reports
     * a break only while one is pending.
     */
    private JSONObject mBreakEvent;
    private JSONObject mUploadDoneEvent;
    
    /**
     * Kept callback for discovery results, fed by handleScan and by onResume.
     */
    private CallbackContext mDiscoverContext;

    /**
     * Pending pair callback, answered by continuePairDevice, by a denied permission or by the pair
     * broadcast.
     */
    private CallbackContext mPairContext;

    /**
     * Arguments of the pending pairDevice call, kept so pairing can resume after the asynchronous
     * permission answer.
     */
    private JSONArray mPairArgs;

    private double mTestLongitude = 18.0576016666667;
    private double mTestLatitude = 59.4376516666667;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        mApp = EnerfyApp.getSingleton(cordova.getActivity());

        mPauseEvents = false;

        mReadyCallbackId = null;
        mDelegate = (EnerfyDelegate)cordova.getActivity();

        OBDLogService.getSingleton(cordova.getActivity());

        mIsCompleted = false;
        mLastDriveTime = 0;
        mLastDriveDic = null;
        mSamples = new JSONArray();
        mStepEvent = null;
        mBreakEvent = null;
        mUploadDoneEvent = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // field is nulled to mark it as gone.
        if (mInfoReceiver != null) {
            cordova.getActivity().unregisterReceiver(mInfoReceiver);
            mInfoReceiver = null;
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        mPauseEvents = true;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        mPauseEvents = false;
        // On resume the service's ignore list is cleared and any current discovery info is sent
        // again on the kept discover context. Scan results dropped by handleScan while paused are
        // thus made up for.
        if (mObdService != null) {
            mObdService.clearIgnoreDiscoveredDevices();
            JSONObject obj = mObdService.getDiscoveryInfo();
            if (obj != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK , obj);
                result.setKeepCallback(true);
                if (mDiscoverContext != null) {
                    mDiscoverContext.sendPluginResult(result);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        if (mObdService != null) {
            mObdService.clearIgnoreDiscoveredDevices();
        }
    }

    /**
     * Request codes passed to PermissionHelper; only the pair code is handled in
     * onRequestPermissionResult.
     */
    private static final int MY_PERMISSIONS_SCAN_BLE = 1;
    private static final int MY_PERMISSIONS_PAIR_DEVICE = 2;

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                   int[] grantResults) throws JSONException
    {
        // Only the pair request is acted on. A denied or cancelled request does not continue
        // pairing; the pair callback gets an error.
        if (requestCode == MY_PERMISSIONS_PAIR_DEVICE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // continuePairDevice reads the args and context kept by pairDevice. A
                // JSONException here is only printed, so the pair callback then receives no
                // answer.
                try {
                    continuePairDevice();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (mPairContext != null) {
                // The denial is sent as an object with a message field, the same shape
                // continuePairDevice uses for an unknown device.
                JSONObject obj = new JSONObject();
                obj.put("message", "The location permission was denied");
                mPairContext.error(obj);
            }
        }
    }

    // Load dynamic settings at runtime.
    private void reloadDynamicSettings()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());

        Map<String, ?> keys = sharedPref.getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            if (entry.getKey().startsWith("enerfySettings_")) {
                String key = entry.getKey().substring(15);
                if (key.equals("driveAudioActive")) {
                    mObdService.setDriveAudioActive((Boolean)entry.getValue());
                }
            }
        }
    }

    private DeviceItem getDeviceItem(Integer deviceId) {
        List<DeviceItem> devices = mObdService.getDeviceItems();
        for (DeviceItem item : devices) {
            if (item.getComputerId() == deviceId) {
                return item;
            }
        }
        return null;
    }


    // Called once the bound services are available; answers a pending waitReady call.
    private void servicesReady() {
        // Reached from waitReady when the app is already bound, or from the bound broadcast. That
        // broadcast reaches this class only through the receiver registered in startMonitor.
        mObdService = mApp.getObdService();

        if (mReadyCallbackId != null) {
            // The original CallbackContext object is not kept, so one is rebuilt from the stored
            // id and the web view to send the success.
            CallbackContext waiter = new CallbackContext(mReadyCallbackId, webView);
            waiter.success();
            mReadyCallbackId = null;
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Every action name is logged at error level before dispatch.
        Log.e(TAG, "!!!" + action);

        // ---------------------------------- Main apis ---------------------------------
        if (action.equals("waitReady")) {
            waitReady(args, callbackContext);
        } else if (action.equals("startObd")) {
            startObd(args, callbackContext);
        } else if (action.equals("stopObd")) {
            stopObd(args, callbackContext);
        } else if (action.equals("startMonitor")) {
            startMonitor(args, callbackContext);
        } else if (action.equals("stopMonitor")) {
            stopMonitor(args, callbackContext);
        } else if (action.equals("getObdInfo")) {
            getObdInfo(args, callbackContext);

        // ---------------------------------- Settings api ---------------------------------
        } else if (action.equals("getConfig")) {
            getConfig(args, callbackContext);
        } else if (action.equals("setConfig")) {
            setConfig(args, callbackContext);

        // ---------------------------------- Monitoring events ---------------------------------
        } else if (action.equals("addSecondsBeforeBreak")) {
            addSecondsBeforeBreak(args, callbackContext);

        // ---------------------------------- Device information ---------------------------------
        } else if (action.equals("isDeviceConnected")) {
            isDeviceConnected(args, callbackContext);
        } else if (action.equals("discoverDevices")) {
            discoverDevices(args, callbackContext);
        } else if (action.equals("getDiscoveredDevices")) {
            getDiscoveredDevices(args, callbackContext);
        } else if (action.equals("ignoreDiscoveredDevices")) {
            ignoreDiscoveredDevices(args, callbackContext);
        } else if (action.equals("clearIgnoreDiscoveredDevices")) {
            clearIgnoreDiscoveredDevices(args, callbackContext);
        } else if (action.equals("getBoundDevices")) {
            getBoundDevices(args, callbackContext);
        } else if (action.equals("setBoundDevices")) {
            setBoundDevices(args, callbackContext);
        } else if (action.equals("pairDevice")) {
            pairDevice(args, callbackContext);

        // ---------------------------------- Special api ---------------------------------
        } else if (action.equals("getStatus")) {
            getStatus(args, callbackContext);

        } else {
            // Returning false makes Cordova report an unknown action to the JavaScript caller;
            // true only means the action was recognised, since each handler answers for itself.
            return false;
        }
        return true;
    }

    private void waitReady(JSONArray args, CallbackContext callback) {
        // The id is stored first so that, if the services are not bound yet, the later bound
        // broadcast can answer this call.
        mReadyCallbackId = callback.getCallbackId();

        // When already bound, the call completes now and the pending id is cleared; otherwise it
        // stays pending until servicesReady.
        if (mApp.isBound()) {
            servicesReady();
            callback.success();
            mReadyCallbackId = null;
        }
    }

    private void startObd(JSONArray args, CallbackContext callback) throws JSONException {
        // Throws NullPointerException if called before the services were bound, since mObdService
        // is still null.
        mObdService.startObd();
        callback.success();
    }

    private void stopObd() {
        mObdService.stopObd();
    }

    private void stopObd(JSONArray args, CallbackContext callback) throws JSONException {
        stopObd();
        callback.success();
    }

    private void startMonitor(JSONArray args, CallbackContext callback) throws JSONException {
        // A second startMonitor replaces this reference, so the earlier JavaScript callback gets
        // no further events.
        mCallbackContext = callback;

        // Detect receiver for obdservice events
        IntentFilter filter = new IntentFilter();
        // These action strings must match the ones the service broadcasts; each is matched by a
        // branch in InfoReceiver.onReceive.
        filter.addAction("eu.brineto.intent.OBD_STEP");
        filter.addAction("eu.brineto.intent.OBD_BREAK");
        filter.addAction("eu.brineto.intent.OBD_VIN");
        filter.addAction("eu.brineto.intent.OBD_SAMPLE");
        filter.addAction("eu.brineto.intent.OBD_UPLOAD_PROGRESS");
        filter.addAction("eu.brineto.intent.OBD_UPLOAD_DONE");
        filter.addAction("eu.brineto.intent.OBD_START_CHANGE");
        filter.addAction("eu.brineto.intent.OBD_SCAN");
        filter.addAction("eu.brineto.intent.OBD_PAIR");

        // Detect when bound service becomes available. A second startMonitor replaces the
        // receiver of the first.
        if (mInfoReceiver != null) {
            cordova.getActivity().unregisterReceiver(mInfoReceiver);
        }
        mInfoReceiver = new InfoReceiver();
        // The bound notice is added to the same filter, so one receiver handles both service
        // readiness and OBD events.
        filter.addAction("eu.brineto.enerfy.servicesbound");
        // From API 33 a runtime receiver must say whether other apps may send to it. NOT_EXPORTED
        // limits it to broadcasts from this app; before 33 the sender must hold the app's own
        // signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            cordova.getActivity().registerReceiver(mInfoReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            cordova.getActivity().registerReceiver(mInfoReceiver, filter,
                    cordova.getActivity().getPackageName() + ".permission.OBD_EVENTS", null);
        }
    }

    private void stopMonitor(JSONArray args, CallbackContext callback) throws JSONException {
        if (mInfoReceiver != null) {
            cordova.getActivity().unregisterReceiver(mInfoReceiver);
            mInfoReceiver = null;
        }
    }

    protected String convertStreamToString(java.io.InputStream is)
            throws java.io.IOException
    {
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is, "UTF-8"));
        StringBuilder out = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // A newline is appended after every line, the last one included; for example
                // "a\nb" comes back as "a\nb\n".
                out.append(line + "\n");
            }
        } finally {

            try {
                is.close();
            } catch (java.io.IOException e) {
            }
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, ProtocolOBD2.PidEntry> readPidObjects() {
		String filePath = String.format("%s/pidDic2.plist", cordova.getActivity().getFilesDir().getAbsolutePath());

        HashMap<String, ProtocolOBD2.PidEntry> pidLookup = new HashMap<String, ProtocolOBD2.PidEntry>();

        FileInputStream fis;
        try {
			fis = new FileInputStream(filePath);
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				pidLookup = (HashMap<String, ProtocolOBD2.PidEntry>) ois.readObject();
			} finally {
				fis.close();
			}
		} catch (ClassNotFoundException e) {
            // Ignored; whatever was read so far is returned.
		} catch (IOException e) {
			e.printStackTrace();
		}

        return pidLookup;
    }

    private void getObdInfo(JSONArray args, CallbackContext callback) throws JSONException
    {
        // Builds the device details from the service, then lists the pre-init PIDs recorded by the
        // app object.
        String vin  = mObdService.getVin();
        String serialNo  = mObdService.getSerialNo();
        boolean boxRemoved = mObdService.getBoxRemoved();

        JSONObject obj = new JSONObject();
        obj.put("vin", vin);
        obj.put("serialNo", serialNo);
        obj.put("boxRemoved", boxRemoved);

        JSONArray initPids = new JSONArray();
        for (int i = 0; i < mApp.getLastPreInits().size(); i++) {
            OBDPid pid = mApp.getLastPreInits().get(i);
            // Mode and PID are written as two upper-case hex bytes; for example mode 1 and PID 12
            // give "01 0C".
            String pidText = String.format("%02X %02X", pid.getMode(), pid.getPid());

            JSONObject entry = new JSONObject();
            entry.put("pid", pidText);
            entry.put("value", pid.getResponse());
            // Entries are put at consecutive indexes 0, 1, 2, so the array keeps the pre-init
            // order.
            initPids.put(i, entry);
        }

        obj.put("initPids", initPids);

        callback.success(obj);
    }

    private void checkScanMode() {
        if (!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }

        if (mObdService == null) {
            return;
        }
    }

    // This function returns a JSONObject with a bunch of settings/values.
    private void getConfig(JSONArray args, CallbackContext callback) throws JSONException {
        Integer deviceId = mObdService.getLastDeviceId();
        int userId = mApp.getUserId();
        int dataInterval = mObdService.getDriveDataInterval();
        boolean autoConnect = mObdService.getAutoConnectDevice();
        boolean alarmBreakTimeEnabled = mObdService.getAlarmBreakTimeEnabled();
        int alarmBreakTimeValue = mObdService.getAlarmBreakTimeValue();
        boolean alarmMaxSpeedEnabled = mObdService.getAlarmMaxSpeedEnabled();
        int alarmMaxSpeedValue = mObdService.getAlarmMaxSpeedValue();
        boolean alarmAvoidCalls = mObdService.getAlarmAvoidCalls();

        JSONObject obj = new JSONObject();

        // Add default settings:
        obj.put("deviceId",deviceId != null ? deviceId.intValue() : -1);
        obj.put("driveDataInterval", dataInterval);
        obj.put("autoConnectDevice", autoConnect);
        obj.put("alarmBreakTimeEnabled", alarmBreakTimeEnabled);
        obj.put("alarmBreakTimeValue", alarmBreakTimeValue);
        obj.put("alarmMaxSpeedEnabled", alarmMaxSpeedEnabled);
        obj.put("alarmMaxSpeedValue", alarmMaxSpeedValue);
        obj.put("alarmAvoidCalls", alarmAvoidCalls);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
        Map<String, ?> keys = sharedPref.getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            // Preference entries are put after the service values, so a stored entry with the same
            // bare name replaces the service value in the result.
            if (entry.getKey().startsWith("enerfySettings_")) {
                // Negotiate user-specific values.
                // Return original key without user id.
                // Otherwise the user id.
                String key = entry.getKey().substring(15);
                int pos = key.lastIndexOf('_');
                // With no underscore the entry is returned under its bare name for every user.
                if (pos == -1) {
                    obj.put(key, entry.getValue());
                } else {
                    try {
                        int specId = Integer.parseInt(key.substring(pos + 1));

                        // An entry for another user is skipped. For user 42, a remainder of
                        // theme_42 is returned as both "theme" and "theme_42", while theme_7 is
                        // left out.
                        if (userId == specId) {
                            // Legacy key gives "current" value
                            // User specific gives "specific" value

                            String nkey = key.substring(0, pos);
                            // If both an unsuffixed entry and one for the current user exist,
                            // which value "theme" ends up with depends on the map's iteration
                            // order, which getAll does not define.
                            obj.put(nkey, entry.getValue());
                            nkey = String.format("%s_%d", nkey, userId);
                            obj.put(nkey, entry.getValue());
                        }
                    } catch (NumberFormatException e) {
                        // *_garbage
                        obj.put(key, entry.getValue());
                    }
                }
            }
        }

        callback.success(obj);
    }

    private void setConfig(JSONArray args, CallbackContext callback) throws JSONException {
        // The first argument must be an object; a missing entry or a wrongly typed field throws
        // JSONException, which propagates out of execute.
        JSONObject obj = args.getJSONObject(0);

        int userId = mApp.getUserId();

        // Recognised fields go to the service first. If one throws partway through, the settings
        // before it stay applied and no preference is written.
        if (obj.has("deviceId")) {
            int deviceId = obj.getInt("deviceId");
            mObdService.setDevice(deviceId);
        }

        if (obj.has("driveDataInterval")) {
            int dataInterval = obj.getInt("driveDataInterval");
            mObdService.setDriveDataInterval(dataInterval);
        }

        if (obj.has("autoConnectDevice")) {
            boolean autoConnect = obj.getBoolean("autoConnectDevice");
            mObdService.setAutoConnectDevice(autoConnect);
        }

        if (obj.has("driveAudioActive")) {
            boolean enabled = obj.getBoolean("driveAudioActive");
            mObdService.setDriveAudioActive(enabled);
        }

        if (obj.has("alarmBreakTimeEnabled")) {
            boolean enabled = obj.getBoolean("alarmBreakTimeEnabled");
            mObdService.setAlarmBreakTimeEnabled(enabled);
        }

        if (obj.has("alarmBreakTimeValue")) {
            int value = obj.getInt("alarmBreakTimeValue");
            mObdService.setAlarmBreakTimeValue(value);
        }

        if (obj.has("alarmMaxSpeedEnabled")) {
            boolean enabled = obj.getBoolean("alarmMaxSpeedEnabled");
            mObdService.setAlarmMaxSpeedEnabled(enabled);
        }

        if (obj.has("alarmMaxSpeedValue")) {
            int value = obj.getInt("alarmMaxSpeedValue");
            mObdService.setAlarmMaxSpeedValue(value);
        }

        if (obj.has("alarmAvoidCalls")) {
            boolean enabled = obj.getBoolean("alarmAvoidCalls");
            mObdService.setAlarmAvoidCalls(enabled);
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
        SharedPreferences.Editor ed = sharedPref.edit();

        Iterator<String> iterator = obj.keys();

        // Loop over each key in the JSONObject received from Javascript side.
        // Every key other than the ones handled above is stored as a
        // preference tagged with the current user id.
        while (iterator.hasNext()) {
            String key = iterator.next();

            try {
                // Only these three keys are left out of the preferences; driveAudioActive and the
                // alarm fields are also stored, under user-tagged names.
                if (key.equals("deviceId")) {
                } else if (key.equals("driveDataInterval")) {
                } else if (key.equals("autoConnectDevice")) {
                } else {
                    int pos = key.lastIndexOf('_');
                    if (pos != -1) {
                        try {
                            Integer.parseInt(key.substring(pos + 1));
                        } catch (NumberFormatException e) {
                            // The suffix after _ is not a user_id.
                            e.printStackTrace();
                        }
                    }

                    // For key "theme" and user 42 the stored name is the prefix followed by
                    // theme_42; getConfig later returns it as both "theme" and "theme_42".
                    String prefKey = String.format("%s_%s_%d",
                            "enerfySettings", key, userId);

                    // Only String, Float, Integer and Boolean values are written. org.json parses
                    // 1.5 as a Double and large numbers as Long, so those values, like nested
                    // objects and arrays, are not stored.
                    Object value = obj.get(key);
                    if (value instanceof String) {
                        ed.putString(prefKey, (String)value);
                    }
                    if (value instanceof Float) {
                        ed.putFloat(prefKey, (Float)value);
                    }
                    if (value instanceof Integer) {
                        ed.putInt(prefKey, (Integer)value);
                    }
                    if (value instanceof Boolean) {
                        ed.putBoolean(prefKey, (Boolean)value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // commit writes to storage before returning, so a getConfig issued after this success sees
        // the new values.
        ed.commit();

        callback.success();
    }

    private void addSecondsBeforeBreak(JSONArray args, CallbackContext callback) throws JSONException {
        // The first argument must be an integer number of seconds; the service adds it to the
        // break timer.
        int secondsBeforeBreak = args.getInt(0);
        mObdService.addSecondsBeforeBreak(secondsBeforeBreak);
        callback.success();
    }

    private void isDeviceConnected(JSONArray args, CallbackContext callback) throws JSONException {
        JSONObject obj = new JSONObject();
        boolean isConnected = true;
        obj.put("isConnected", isConnected);

        callback.success(obj);
    }

    // Keeps the context that receives the discovery results.
    private void discoverDevices(JSONArray args, CallbackContext callback) throws JSONException {
        // No answer is sent now. Results arrive later through handleScan and onResume as kept
        // results on this context.
        mDiscoverContext = callback;
    }

    private void getDiscoveredDevices(JSONArray args, CallbackContext callback) throws JSONException {
        // The discovery info is sent once without keepCallback; when the service has none, a
        // success with no payload is sent instead.
        JSONObject obj = mObdService.getDiscoveryInfo();
        if (obj != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK , obj);
            callback.sendPluginResult(result);
        } else {
            callback.success();
        }
    }

    private void ignoreDiscoveredDevices(JSONArray args, CallbackContext callback) throws JSONException {
        mObdService.ignoreDiscoveredDevices();
        callback.success();
    }

    private void getBoundDevices(JSONArray args, CallbackContext callback) throws JSONException {
        callback.success(mObdService.getBoundDevices());
    }

    private void setBoundDevices(JSONArray args, CallbackContext callback) throws JSONException {
        // The first argument must be an array, which is handed as is to the service.
        JSONArray data = args.getJSONArray(0);

        mObdService.setBoundDevices(data);

        callback.success();
    }

    private void clearIgnoreDiscoveredDevices(JSONArray args, CallbackContext callback) throws JSONException {
        mObdService.clearIgnoreDiscoveredDevices();
        callback.success();
    }

    // Pairs the device stored by pairDevice(); also called once the location permission is granted.
    private void continuePairDevice() throws JSONException
    {
        // Reads the state kept by pairDevice rather than taking parameters, so the same code runs
        // directly or after the permission answer.
        JSONArray args = mPairArgs;
        CallbackContext callback = mPairContext;

        if (args == null || callback == null) return;

        // Arguments are [deviceId, vin, useBleSecure]. A missing or null VIN stays null, and a
        // missing or null secure flag is false.
        int deviceId = args.getInt(0);
        String vin = null;
        if (args.length() > 1 && ! args.isNull(1)) {
            vin = args.getString(1);
        }
        boolean useBleSecure = false;
        if (args.length() > 2 && ! args.isNull(2)) {
            useBleSecure = args.getBoolean(2);
        }
        DeviceItem dev = null;
        List<DeviceItem> lst = mObdService.getDeviceItems();
        // A linear search of the service's device list; the first item whose computer id equals
        // deviceId is used.
        for (int i = 0; i < lst.size(); i++) {
            DeviceItem cand = lst.get(i);
            if (cand.getComputerId() == deviceId) {
                dev = cand;
                break;
            }
        }

        if (dev == null) {
            Log.e(TAG, "The device is unknown");
            JSONObject obj = new JSONObject();
            obj.put("message", "The device is unknown");
            callback.error(obj);
            return;
        }

        // With a VIN the call is answered as soon as the service accepts the request, without
        // waiting for the pair broadcast.
        if (vin != null) {
            mObdService.pairDevice(dev, vin, useBleSecure);
            callback.success();
            return;
        }

        // The result is reported through the pair broadcast.
        mObdService.pairDevice(dev, null, useBleSecure);
}

    private void pairDevice(JSONArray args, CallbackContext callback) throws JSONException {
        // The request is stored before the permission check, because a granted permission resumes
        // pairing later in onRequestPermissionResult. A second pairDevice before that answer
        // replaces the pending one.
        mPairArgs = args;
        mPairContext = callback;

        if (PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            continuePairDevice();
        } else {
            PermissionHelper.requestPermissions(this, MY_PERMISSIONS_PAIR_DEVICE, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        }
    }

    private void getStatus(JSONArray args, CallbackContext callback) throws JSONException {
        // Combines live service state with the snapshots kept by the receiver. "indrive" is true
        // only after a sample carried a nonzero drive start time and before a start change with
        // started false.
        boolean started = mObdService.isObdStarted();
        boolean completed = mObdService.isObdCompleted();

        boolean nonObdMode = mObdService.getNonObdMode();

        JSONObject obj = new JSONObject();
        obj.put("completed", completed);
        obj.put("started", started);
        obj.put("indrive", mLastDriveTime > 0);
        obj.put("nonObdMode", nonObdMode);

        // The drive dictionary is not cleared when driving stops, so "drive" can still appear
        // while "indrive" is false.
        if (mLastDriveDic != null) obj.put("drive", mLastDriveDic);
        if (mStepEvent != null) obj.put("lastStep", mStepEvent);
        if (mBreakEvent != null) obj.put("lastBreak", mBreakEvent);
        if (mUploadDoneEvent != null) obj.put("lastUploadDone", mUploadDoneEvent);

        callback.success(obj);
    }

    /**
     * Non-null exactly while registered: set right after registerReceiver and nulled right after
     * unregisterReceiver.
     */
    private InfoReceiver mInfoReceiver;

    /**
     * Registered without a handler, so onReceive runs on the main thread; its handlers read and
     * write the plugin's fields directly.
     */
    private class InfoReceiver extends BroadcastReceiver {
        public InfoReceiver() {
        }

        private void handleServicesBound(Intent intent) throws JSONException {
            servicesReady();
        }

        private JSONObject getDriveDictionary(Intent intent) throws JSONException {
            JSONObject obj = new JSONObject();

            // When the drive start time extra is missing or zero, the dictionary is empty and the
            // other drive fields are not read.
            long driveStart = intent.getLongExtra("Drive.DriveStartTime", 0);
            if (driveStart != 0) {

                obj.put("driveStartTime", driveStart);
                obj.put("startTime", intent.getLongExtra("Drive.StartTime", 0));
                obj.put("finalChunk", intent.getBooleanExtra("Drive.FinalChunk", false));
            }

            return obj;
        }

        private void handleStep(Intent intent) throws JSONException {
            // Kept in a field as well as the event, so the completion flag survives into
            // mIsCompleted.
            mIsCompleted = intent.getBooleanExtra("Completed", false);

            JSONObject obj = new JSONObject();
            obj.put("eventType", DE_STEP2);
            obj.put("listLoaded", intent.getBooleanExtra("DeviceListLoaded", false));
            obj.put("deviceId", intent.getIntExtra("LastDeviceId", 0));
            obj.put("tryCount", intent.getIntExtra("TryCount", 0));
            // Step counters are read as short extras; Bundle returns the default 0 when an extra
            // was sent with another type.
            obj.put("netStep", intent.getShortExtra("LastNetStep", (short)0));
            obj.put("netMaxStep", intent.getShortExtra("LastMaxNetStep", (short)0));
            obj.put("pclStep", intent.getShortExtra("LastPclStep", (short)0));
            obj.put("pclMaxStep", intent.getShortExtra("LastMaxPclStep", (short)0));
            obj.put("completed", mIsCompleted);

            // Stored before the pause check, so getStatus reports the latest step even if it was
            // never delivered.
            mStepEvent = obj;
            if (!mPauseEvents && mCallbackContext != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK , obj);
                result.setKeepCallback(true);
                mCallbackContext.sendPluginResult(result);
            }
        }

        private void handleBreak(Intent intent) throws JSONException {
            int breakRule = intent.getIntExtra("BreakRule", 0);
            int secondsLeft = intent.getIntExtra("SecondsLeft", 0);

            JSONObject obj = new JSONObject();
            obj.put("eventType", DE_BREAK);
            obj.put("breakRule", breakRule);
            obj.put("secondsLeft", secondsLeft);

            // A break with, say, 30 seconds left is remembered; 0 or a missing extra clears the
            // stored break.
            if (secondsLeft > 0) {
                mBreakEvent = obj;
            }
            else {
                mBreakEvent = null;
            }

            if (!mPauseEvents && mCallbackContext != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK , obj);
                result.setKeepCallback(true);
                mCallbackContext.sendPluginResult(result);
            }
        }

        private void handleVin(Intent intent) throws JSONException {
            if (!mPauseEvents && mCallbackContext != null) {
                JSONObject obj = new JSONObject();
                obj.put("eventType", DE_VIN);
                obj.put("vin", intent.getStringExtra("Vin"));
                obj.put("serialNo", intent.getStringExtra("SerialNo"));
                obj.put("uuid", intent.getStringExtra("uuid"));

                PluginResult result = new PluginResult(PluginResult.Status.OK , obj);
                result.setKeepCallback(true);
                mCallbackContext.sendPluginResult(result);
            }
        }

        private void handleSample(Intent intent) throws JSONException {
            long time = intent.getLongExtra("Drive.DriveStartTime", 0);
            // A change of drive start time marks a new drive. The dictionary is rebuilt and queued
            // samples of the old drive are dropped. The first sample always builds a dictionary,
            // which is empty when the start time is 0.
            if (mLastDriveDic == null || mLastDriveTime != time) {
                // Update drive when needed.
                mLastDriveTime = time;
                mLastDriveDic = getDriveDictionary(intent);
                mSamples = new JSONArray();
            }

            JSONObject obj = new JSONObject();
            int rpm = intent.getIntExtra("Rpm", -1);
            int speed = intent.getIntExtra("Speed", -1);
            // Missing extras come back as these sentinels: -1 for rpm and OBD speed, -1000 for
            // GPS. Each sentinel is turned into JSON null below.
            int gpsSpeed = intent.getIntExtra("GpsSpeed", -1000);
            double gpsLatitude = intent.getDoubleExtra("GpsLatitude", -1000);
            double gpsLongitude = intent.getDoubleExtra("GpsLongitude", -1000);

            if (rpm != -1) {
                obj.put("rpm", rpm);
            } else {
                obj.put("rpm", JSONObject.NULL);
            }
            // OBD speed wins. If only GpsSpeed is present, say 57, "speed" is 57; if neither is
            // present it is null.
            if (speed != -1) {
                obj.put("speed", speed);
            } else if (gpsSpeed != -1000) {
                obj.put("speed", gpsSpeed);
            } else {
                obj.put("speed", JSONObject.NULL);
            }
            if (gpsLatitude != -1000) {
                obj.put("gpsLatitude", gpsLatitude);
            } else {
                obj.put("gpsLatitude", JSONObject.NULL);
            }
            if (gpsLongitude != -1000) {
                obj.put("gpsLongitude", gpsLongitude);
            } else {
                obj.put("gpsLongitude", JSONObject.NULL);
            }

            mSamples.put(obj);

            if (!mPauseEvents && mCallbackContext != null) {
                JSONObject event = new JSONObject();
                event.put("eventType", DE_SAMPLE);
                // The event holds the current array, and a fresh array replaces it right after
                // sending, so later samples never change a batch already sent.
                event.put("drive", mLastDriveDic);
                event.put("samples", mSamples);

                PluginResult result = new PluginResult(PluginResult.Status.OK , event);
                result.setKeepCallback(true);
                mCallbackContext.sendPluginResult(result);

                mSamples = new JSONArray();
            }
        }

        private void handleUploadStart(Intent intent) throws JSONException {
            if (!mPauseEvents && mCallbackContext != null) {
                JSONObject obj = new JSONObject();
                JSONObject driveDic = getDriveDictionary(intent);
                obj.put("eventType", DE_UPLOAD_START);
                obj.put("drive", driveDic);

                PluginResult result = new PluginResult(PluginResult.Status.OK , obj);
                result.setKeepCallback(true);
                mCallbackContext.sendPluginResult(result);
            }
        }

        private void handleUploadProgress(Intent intent) throws JSONException {
            if (!mPauseEvents && mCallbackContext != null) {
                JSONObject obj = new JSONObject();
                obj.put("eventType", DE_UPLOAD_PROGRESS);
                obj.put("percent", intent.getIntExtra("Progress", 0));

                PluginResult result = new PluginResult(PluginResult.Status.OK , obj);
                result.setKeepCallback(true);
                mCallbackContext.sendPluginResult(result);
            }
        }

        private void handleUploadDone(Intent intent) throws JSONException {
            JSONObject obj = new JSONObject();
            JSONObject driveDic = getDriveDictionary(intent);
            // An error is flagged only by the presence of ErrorMessage; noResult is true when
            // Result is missing.
            boolean hasError = intent.getStringExtra("ErrorMessage") != null;
            String result = intent.getStringExtra("Result");

            obj.put("eventType", DE_UPLOAD_DONE);
            obj.put("drive", driveDic);
            obj.put("isError", hasError);
            obj.put("filesLeft", intent.getIntExtra("FilesLeft", 0));
            obj.put("noResult", result == null);

            if (result != null) {
                JSONObject robj;
                if (result != null) {
                    // Result must be JSON object text with numeric enerfys and enerfyTech fields.
                    // Otherwise a JSONException reaches onReceive's catch and no event is stored
                    // or sent.
                    robj = new JSONObject(result);
                } else {
                    robj = new JSONObject();
                }

                double enerfys = robj.getDouble("enerfys");
                double enerfytech = robj.getDouble("enerfyTech");

                obj.put("score", enerfys);
                obj.put("sportScore", enerfytech);

                // Every field of the result is then copied in, so the two scores also appear under
                // their own names. A result field named like a fixed one, such as "drive",
                // replaces it.
                Iterator keys = robj.keys();
                while (keys.hasNext()){
                    String key = (String)keys.next();
                    obj.put(key, robj.get(key));
                }
            }

            // Stored before the pause check, so getStatus can report the last finished upload
            // later.
            mUploadDoneEvent = obj;
            if (!mPauseEvents && mCallbackContext != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK , obj);
                pluginResult.setKeepCallback(true);
                mCallbackContext.sendPluginResult(pluginResult);
            }
        }

        private void handleStartChange(Intent intent) throws JSONException {
            boolean started = intent.getBooleanExtra("started", false);
            boolean nonObdMode = intent.getBooleanExtra("nonObdMode", false);
            boolean completed = intent.getBooleanExtra("completed", false);
            Log.e(TAG, String.format("handleStartChange, started: %b", started));

            JSONObject obj = new JSONObject();

            // When driving stops, the drive time and the step and break snapshots are cleared. The
            // drive dictionary, upload result and sample queue are kept.
            if (!started) {
                // Clear event data.
                mLastDriveTime = 0;
                mBreakEvent = null;
                mStepEvent = null;
            }
            if (!mPauseEvents && mCallbackContext != null) {
                obj.put("eventType", DE_START_CHANGE);
                obj.put("completed", completed);
                obj.put("started", started);
                obj.put("nonObdMode", nonObdMode);
                Log.e(TAG, "handleStartChange: " + started);

                PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                result.setKeepCallback(true);
                mCallbackContext.sendPluginResult(result);
            }
        }

        private void handleScan(Intent intent) throws JSONException {

            // Scan results go to the discover context but are also gated on the monitor callback,
            // so discovery results arrive only after startMonitor.
            if (!mPauseEvents && mCallbackContext != null) {
                String json = intent.getStringExtra("json");
                JSONObject obj = new JSONObject(json);

                Log.e(TAG, "handleScan");

                PluginResult result = new PluginResult(PluginResult.Status.OK , obj);
                result.setKeepCallback(true);
                if (mDiscoverContext != null) {
                    mDiscoverContext.sendPluginResult(result);
                }
            }
        }

        private void handlePair(Intent intent) throws JSONException {
            // Also gated on the monitor callback; a pair result that arrives while paused or
            // before startMonitor leaves the pair callback unanswered.
            if (!mPauseEvents && mCallbackContext != null) {
                boolean isSuccess = intent.getBooleanExtra("success", false);

                Log.e(TAG, "handlePair");
                if (isSuccess) {
                    if (mPairContext != null) {
                        mPairContext.success();
                    }
                } else {

                    // A failure without a message extra sends an object whose message is null.
                    String error = intent.getStringExtra("message");
                    JSONObject obj = new JSONObject();
                    obj.put("message", error);
                    if (mPairContext != null) {
                        mPairContext.error(obj);
                    }
                }
             }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Each filtered action goes to exactly one handler; an action not listed here is
                // ignored.
                if (intent.getAction().equals("eu.brineto.enerfy.servicesbound")) {
                    handleServicesBound(intent);
                }
                else if (intent.getAction().equals("eu.brineto.intent.OBD_STEP")) {
                    handleStep(intent);
                }
                else if (intent.getAction().equals("eu.brineto.intent.OBD_BREAK")) {
                    handleBreak(intent);
                }
                else if (intent.getAction().equals("eu.brineto.intent.OBD_VIN")) {
                    handleVin(intent);
                }
                else if (intent.getAction().equals("eu.brineto.intent.OBD_SAMPLE")) {
                    handleSample(intent);
                }
                else if (intent.getAction().equals("eu.brineto.intent.OBD_UPLOAD_PROGRESS")) {
                    int status = intent.getIntExtra("Status", 0);
                    // Status 0 marks the start of an upload.
                    if (status == 0) {
                        handleUploadStart(intent);
                    }
                    else {
                        handleUploadProgress(intent);
                    }
                }
                else if (intent.getAction().equals("eu.brineto.intent.OBD_UPLOAD_DONE")) {
                    handleUploadDone(intent);
                }
                else if (intent.getAction().equals("eu.brineto.intent.OBD_START_CHANGE")) {
                    handleStartChange(intent);
                }
                else if (intent.getAction().equals("eu.brineto.intent.OBD_SCAN")) {
                    handleScan(intent);
                }
                else if (intent.getAction().equals("eu.brineto.intent.OBD_PAIR")) {
                    handlePair(intent);
                }
               } catch (JSONException e) {
                 e.printStackTrace();
             }
        }
    }
}
