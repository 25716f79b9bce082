package org.brineto.enerfy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.obd.DeviceItem;
import org.brineto.enerfy.obd.DeviceItem.NetworkType;
import org.brineto.enerfy.obd.DeviceItem.ProtocolType;
import org.brineto.enerfy.obd.DriveItem;
import org.brineto.enerfy.obd.DriveService;
import org.brineto.enerfy.obd.NetworkBLE;
import org.brineto.enerfy.obd.NetworkBT;
import org.brineto.enerfy.obd.NetworkManager;
import org.brineto.enerfy.obd.OBDExecution;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.obd.OBDPid;
import org.brineto.enerfy.obd.PidBody;
import org.brineto.enerfy.obd.PidHead;
import org.brineto.enerfy.obd.ProtocolELM;
import org.brineto.enerfy.obd.ProtocolGoPoint;
import org.brineto.enerfy.obd.ProtocolManager;
import org.brineto.enerfy.obd.ProtocolOBD2;
import org.brineto.enerfy.obd.ProtocolOBD22;
import org.brineto.enerfy.obd.SampleItem;
import org.brineto.enerfy.obd.VehicleDbAdapter;
import org.brineto.enerfy.obd.WebServiceException;

/**
 * State is kept in plain fields that the main thread, the worker looper thread and upload threads
 * all touch; only mCurrentDrive and the handlers' pending-upload flags are volatile, so new shared
 * state should follow the existing pattern of posting work to the handlers.
 */
public class OBDService extends Service  {
    /**
     * Starts with a fixed value, but onCreate replaces it with the running app's package name;
     * every broadcast sets this as its target package, so only that package receives the intents.
     */
    public String PACKAGE_INTENT_RECEIVER = "eu.brineto.enerfy";

    /**
     * Subfolder names under the app's private files directory; initFileNames creates all three,
     * writeDriveToDisk puts upload files in the drives folder, and purgeFilesInDir trims that
     * folder to its newest ten files.
     */
    public static final String BIN_DIRECTORY = "bin";
    public static final String JSON_DIRECTORY = "json";
    public static final String DRIVE_DIRECTORY = "drives";

    /**
     * Actions of the broadcasts this service sends; each broadcast helper below fills its own
     * extras, and receivers must read them by the same key strings.
     */
    public static final String OBD_UPLOAD_PROGRESS_INTENT = "eu.brineto.intent.OBD_UPLOAD_PROGRESS";
    public static final String OBD_UPLOAD_DONE_INTENT = "eu.brineto.intent.OBD_UPLOAD_DONE";
    public static final String OBD_START_CHANGE_INTENT = "eu.brineto.intent.OBD_START_CHANGE";
    public static final String OBD_DEVICE_INTENT = "eu.brineto.intent.OBD_DEVICE";
    public static final String OBD_BREAK_INTENT = "eu.brineto.intent.OBD_BREAK";
    public static final String OBD_VIN_INTENT = "eu.brineto.intent.OBD_VIN";
    public static final String OBD_SAMPLE_INTENT = "eu.brineto.intent.OBD_SAMPLE";
    public static final String OBD_STATE_INTENT = "eu.brineto.intent.OBD_STATE";
    public static final String OBD_BACKGROUND_WORK = "eu.brineto.intent.OBD_BACKGROUND_WORK";
    public static final String ALERT_INFO_INTENT = "eu.brineto.intent.OBD_alert_info";
    public static final String OBD_SEND_COMMAND = "eu.brineto.intent.OBD_SEND_COMMAND";

    private static final String WAKELOCK_KEY = "Enerfy:OBDService";
    private static final String TAG = "OBDService";

    /**
     * Action that InfoReceiver listens for; the Close Service button on the foreground
     * notification sends it with foreground set to false.
     */
    public static final String OBD_CONTROL = "eu.brineto.intent.OBD_CONTROL";
    public static final String OBD_PAIR_INTENT = "eu.brineto.intent.OBD_PAIR";
    public static final String OBD_STEP_INTENT = "eu.brineto.intent.OBD_STEP";
    public static final String OBD_SCAN_INTENT = "eu.brineto.intent.OBD_SCAN";
    public static final String BIND_INSURANCE_INTENT = "eu.brineto.intent.OBD_bind_insurance";
    private static final boolean MANUAL_MODE = true;

    private static final boolean DEBUG_MODE = true;

    /**
     * Seconds. Used both as the grace period between the moment a break rule fires and the
     * automatic end of the drive, and as the default length of a drive data chunk when no
     * DDInterval preference is stored.
     */
    private static final int DEFAULT_BREAK_TIME = 300;

    /**
     * Poll period of the MSG_CHECK_UPLOAD timer; whether an upload actually starts is gated by
     * mUploadInterval, which is in seconds.
     */
    private static final int UPLOAD_INTERVAL_MS = 1000;
    private int mAppVersion = 0;

    /**
     * Upper bound in seconds for the upload back-off: after repeated failures mUploadInterval goes
     * 1, 2, 4, 8, 16, 32, 64 and then stays at 80.
     */
    private static final int MAX_UPLOAD_INTERVAL = 80;

    /**
     * Periods of the self-rearming worker timers: last-partial polling runs only for external
     * apps, resources are retried each minute until downloaded, and file purging runs every two
     * minutes.
     */
    private static final int LAST_PARTIAL_INTERVAL_MS = 10000;
    private static final int DOWNLOAD_RESOURCES_INTERVAL_MS = 60000;
    private static final int PURGE_INTERVAL_MS = 120000;
    /**
     * One database sample per second; this is also the tick on which maybeEndCurrentDrive
     * evaluates the break rules.
     */
    private static final int STORE_SAMPLE_INTERVAL_MS = 1000;

    /**
     * Request interval for precise location updates in doUpdateLocationService.
     */
    private static final int GPS_UPDATE_INTERVAL1_MS = 1000;
    private static final int GPS_UPDATE_INTERVAL2_MS = 10000;
    /**
     * Same-spot rule for GPS-only drives: checkEndDuringGps sums the last 300 one-second speed
     * values (meters per second, so roughly meters moved) at most once every 10 seconds, and a
     * total under 100 starts the SameSpot break.
     */
    private static final int GPS_MIN_DISTANCE = 100;
    private static final int GPS_CHECK_EVERY_SECONDS = 10;
    private static final int GPS_CHECK_LAST_SECONDS = 300;

    /**
     * Notification ids: NOTIFICATION_ID is the foreground-service notice that setForegroundService
     * replaces on each call, and each alert kind has its own id so it can be cancelled on its own.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final int NOTIFICATION_BREAK_TIME = 2;
    private static final int NOTIFICATION_MAX_SPEED = 3;
    private static final int NOTIFICATION_HIGH_USAGE = 4;
    private static final int NOTIFICATION_HIGH_DIVISION = 5;
    private static final int NOTIFICATION_DRIVE_NOT_STARTED = 6;

    private static final int EARTH_RADIUS = 6371000; // meters

    /**
     * Message codes for the two handlers; handleMessage tests each code separately, so every value
     * must stay distinct. MSG_BROADCAST_BREAK is sent to the foreground handler, the others to the
     * worker's handler.
     */
    private static final int MSG_CHECK_UPLOAD = 2;
    private static final int MSG_DOWNLOAD_FILES = 3;
    private static final int MSG_PURGE_FILES = 4;
    private static final int MSG_STORE_SAMPLE = 5;
    private static final int MSG_BROADCAST_BREAK = 10;
    private static final int MSG_START_SCAN = 6;
    private static final int MSG_STOP_SCAN = 7;
    private static final int MSG_LAST_PARTIAL = 11;
    private static final int MSG_STOP_LOG = 12;
    private static final int MSG_STOP_EXTERNAL_LOCATION = 13;
    private static final int MSG_WAKEUP_PUSH = 8;

    /**
     * STOP_LOG_MS delays turning file logging off after a connection completes or a break clears;
     * STOP_EXTERNAL_LOCATION_MS limits how long precise GPS stays on while an external app is only
     * trying to log in.
     */
    private static final int STOP_LOG_MS = 60000;
    private static final int STOP_EXTERNAL_LOCATION_MS = 180000;
    /**
     * Break-rule windows used by checkEndDuringObd: no sample with nonzero RPM or speed for 10 s
     * means idle, unchanged RPM for 20 s together with unchanged speed for 60 s means stuck
     * values, and RPM and speed both zero for 3 s means the engine is off.
     */
    private static final int MAX_SAMPLE_IDLE_TIME_MS = 10000; // 10 seconds
    private static final int MAX_SAMPLE_RPM_RULE_TIME_MS = 20000; // 20 seconds
    private static final int MAX_SAMPLE_SPEED_RULE_TIME_MS = 60000; // 60 seconds
    private static final int MAX_SAMPLE_ZERO_TIME_MS = 3000; // 3 seconds

    /**
     * Settings mirrored from the default SharedPreferences; reloadSettings rewrites all of them
     * whenever any preference key changes, and each setter below commits its preference first,
     * which triggers that reload.
     */
    private boolean mAutoStopLS;
    private int mDriveDataInterval;
    private boolean mAutoConnectDevice;
    private boolean mElectricCar;
    private boolean mAlarmBreakTimeEnabled;
    private int mAlarmBreakTimeValue;
    private boolean mAlarmMaxSpeedEnabled;
    private int mAlarmMaxSpeedValue;
    private boolean mAlarmAvoidCalls;
    /**
     * Null when the stored millisecond value is missing or zero; used to decide whether a drive
     * already ended today.
     */
    private Date mLastDriveStopTime;
    private Date mAlarmDriveNotStartedTime;
    private boolean mDriveAudioActive;

    /**
     * Each alert fires once and then stays silent until its flag is cleared by the matching cancel
     * method or by startDrive.
     */
    private boolean mAlarmBreakTimeAlerted;
    private boolean mAlarmMaxSpeedAlerted;
    private boolean mAlarmHighUsageAlerted;
    private boolean mAlarmHighDivisionAlerted;

    private PowerManager.WakeLock mWakeLock;
    private Context mContext;

    /**
     * Set when the adapter's handshake steps fall from complete to incomplete and cleared when
     * they complete again; while set and not completed it makes LostConnection the active break
     * rule, timed from this moment.
     */
    private Date mConnectionLostTime;

    private EnerfyApp mApp;

    private WorkerLooper mWorker;
    private ForegroundMsgHandler mFgMsgHandler;
    private BackgroundMsgHandler mBgMsgHandler;
    private Location mLastLocation;
    /**
     * 0 means no location updates, 1 significant-change updates, 2 precise one-second updates;
     * updateLocationService compares against it so the same mode is not requested again.
     */
    private int mLocationServiceMode;

    private SimpleDateFormat mTimeFormat;

    private String mVin;
    private String mSerialNo;
    private boolean mBoxRemoved;

    private boolean mExternalTryLogin;
    private boolean mExternalDrive;
    private Date mLastExternalDeviceUpdateTime;

    /**
     * Null whenever no drive is open. Volatile because upload threads read it; code that needs it
     * across several steps, such as storeSample, copies it to a local first.
     */
    private volatile DriveItem mCurrentDrive;
    private Date mLastUploadTime;
    /**
     * Upload back-off in seconds, reset to 1.0 after a successful upload and doubled after a
     * failure; checkUploadFiles truncates it to whole seconds.
     */
    private double mUploadInterval;
    /**
     * True until the first OBD sample after start-up; that sample confirms the drive even when the
     * vehicle speed is zero.
     */
    private boolean mIsFirstDriveSinceStartup;
    private Date mLastAliveCheck;

    /**
     * mLastStartLocation is the position when OBD started or a device connected;
     * mLastSampleLocation is the newest location not yet written by storeSample, which sets it
     * back to null each second.
     */
    private Location mLastStartLocation;
    private Location mLastSampleLocation;
    private Location mLastGpsLocation1;
    private Location mLastGpsLocation2;
    /**
     * Ring buffer of one-second GPS speeds for the same-spot rule. The start index is the oldest
     * value and the end index the next free slot, so equal indexes mean empty; updateGpsDistances
     * keeps at most 300 values in 310 slots, so a full window never looks empty.
     */
    private int[] mGpsDistances;
    private Date mGpsLastDistanceCheck;
    private Date mGpsDriveStopTime;
    private int mGpsDistanceStartIx;
    private int mGpsDistanceEndIx;

    /**
     * One running-average accumulator per PID slot of the active PidHead, ten slots, indexed the
     * same way as the sample's PID values.
     */
    private OBDParamValue[] mValuePids;

    /**
     * Samples that anchor the break rules: the newest sample, the newest one with nonzero RPM or
     * speed, the sample where RPM last changed, the one where speed last changed, and the first of
     * the current run of samples with RPM and speed both zero.
     */
    private SampleItem mLastSample;
    private SampleItem mLastOkSample;
    private SampleItem mLastRpmRuleSample;
    private SampleItem mLastSpeedRuleSample;
    private SampleItem mFirstZeroRuleSample;

    /**
     * mNumFinishedDrives counts drive chunks in the database that wait for upload; while it is
     * nonzero maybeEndCurrentDrive does not cut a new chunk.
     */
    private int mNumFinishedDrives;
    private int mNumUploadedDrives;
    private NotificationManager mNoteMgr;
    private VehicleDbAdapter mVehicleDb;

    /**
     * mIsStarted guards the one-time setup in onStartCommand and makes pause, resume and push
     * wake-up no-ops before start; mIsObdStarted is set only by an explicit startObd.
     */
    private boolean mIsStarted;
    private boolean mIsObdStarted;
    private OBDLogService mLogService;

    /**
     * Start-up handshake: obdThreadStartup waits on mWorkerLoopSync until the worker sets
     * mWorkerReady after creating its handler and network managers.
     */
    private Thread mWorkerLooperThread;
    private Object mWorkerLoopSync;
    private boolean mWorkerReady;

    private ObdServiceMode mServiceMode;
    
    /**
     * Ordinals appear in log lines. The two AutoConnect60 modes try to connect to the known device
     * without the user starting OBD; ObdStarted is used once startObd has been called.
     */
    public enum ObdServiceMode {
        Stopped,
        BackgroundStarted,
        BackgroundAutoConnect60,
        ForegroundStarted,
        ForegroundAutoConnect60,
        ObdStarted
    };
    
    /**
     * Stored by ordinal in each DriveItem, and writeDriveToDisk chooses the file format from that
     * ordinal, so the order of these constants must not change.
     */
    public enum DeviceMode {
        Obd,
        NonObd,
        Electric
    }

    /**
     * The lists hold the managers of the current connection attempt; startManagers fills them and
     * stopManagers stops every protocol manager before clearing both.
     */
    private NetworkBT mNetworkBT;
    private NetworkBLE mNetworkBLE;
    private ArrayList<NetworkManager> mNetworkMgrs;
    private ArrayList<ProtocolManager> mProtocolMgrs;

    /**
     * mLastBreakTime is when the current break began, and the drive ends once it is older than
     * mBreakWithinSeconds; addSecondsBeforeBreak extends that window and endCurrentDrive resets it
     * to DEFAULT_BREAK_TIME.
     */
    private BreakRuleType mLastBreakRule;
    private Date mLastBreakTime;
    private int mBreakWithinSeconds;

    /**
     * Latest network and protocol handshake progress from onStateChange; notifyObdStep treats the
     * connection as complete once both steps reach their nonzero maximums.
     */
    private short mLastNetStep;
    private short mLastMaxNetStep;
    private short mLastPclStep;
    private short mLastMaxPclStep;
    private DeviceMode mDeviceMode;
    /**
     * mTryDevice is the device entry matching mUsedDeviceId, or null when that id is not in the
     * device list, which makes setServiceMode fall back to GPS-only mode; mFixedDevice is the
     * entry that last connected.
     */
    private DeviceItem mTryDevice;
    private DeviceItem mFixedDevice;
    private int mUsedDeviceId;
    private boolean mDeviceUploaded;

    private NetworkType mLastNetworkType;
    private DeviceItem mLastEventDevice;
    private String mLastNStateDesc;
    private String mLastPStateDesc;
    private ProtocolType mLastObdPclType;
    private short mLastEcuPclType;

    /**
     * mObdExec is the device and PID configuration read from the downloaded JSON file or the
     * bundled resource; mActiveHead and mActiveExec come from the protocol manager that produced
     * the latest sample and are written into each new drive chunk.
     */
    private OBDExecution mObdExec;
    private OBDExecution mActiveExec;
    private PidHead mActiveHead;
    private String mObdExecFileName;
    private boolean mObdExecDownloaded;
    private String mObd2BinFileName;
    private boolean mObd2BinDownloaded;

    /**
     * Set by a manual stopObd; it keeps foreground auto-connect off until startObd, pauseService
     * or a login change clears it.
     */
    private boolean mObdManualStopped;

    /**
     * Counts retries: onStateChange increments it whenever a network or protocol step goes
     * backwards.
     */
    private int mTryCount;

    private boolean mDeviceListLoaded;

    private String mUploadDir;

    private boolean mIsGpsCompleted;
    private boolean mIsObdCompleted;

    private boolean mServicePaused;

    private boolean mLogEnabled;
    /**
     * Passed to each protocol manager at construction; the value comes from the DriveMode
     * preference.
     */
    private int mDriveMode;
    private boolean mIsObdConnected;

    /**
     * Kept so the previous player can be released before a new drive sound starts.
     */
    private MediaPlayer mMediaPlayer;
    // SharedPreferences holds its listeners only weakly.
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener;

    /**
     * Lets a caller supply the base Context when the instance is not created by the system;
     * ContextWrapper accepts a base only once, so calling this on a system-started service throws.
     */
    public void setContext(Context context) {
        attachBaseContext(context);
    }

    /**
     * Why a drive may be ending; the ordinal is broadcast as BreakRule. valueOf(int) maps an
     * ordinal back and falls back to NoBreak outside the range, so valueOf(9) gives NoBreak.
     */
    public enum BreakRuleType {
        NoBreak,
        LostConnection,
        IdleExceeded,
        ZeroExceeded,
        SameRpmExceeded,
        SameSpot;
        public static BreakRuleType valueOf(int ordinal) {
            BreakRuleType[] values = BreakRuleType.values();
            if (ordinal >= 0 && ordinal < values.length)
                return values[ordinal];
            return NoBreak;
        }
    }

    /**
     * Phase of an upload, broadcast by ordinal; an out-of-range ordinal such as -1 maps back to
     * Start.
     */
    public enum UploadStatus {
        Start,
        Stop,
        Progress;
        public static UploadStatus valueOf(int ordinal) {
            UploadStatus[] values = UploadStatus.values();
            if (ordinal >= 0 && ordinal < values.length)
                return values[ordinal];
            return Start;
        }
    }

    /**
     * Adds the drive's overall start, this chunk's start and the final-chunk flag; the times are
     * whole seconds since the epoch, so 90,500 ms becomes 90. A null drive adds nothing, which
     * receivers see as missing keys.
     */
    private void putDriveData(Intent intent, DriveItem drive) {
        if (drive == null)
            return;
        intent.putExtra("Drive.DriveStartTime", drive.getDriveStartTime().getTime() / 1000);
        intent.putExtra("Drive.StartTime", drive.getStartTime().getTime() / 1000);
        intent.putExtra("Drive.FinalChunk", drive.getFinalChunk());
    }

    /**
     * Reports handshake progress; a null device is sent as id -1, and Started reflects the
     * explicit startObd flag rather than an open drive.
     */
    private void broadcastStep(boolean deviceListLoaded, DeviceItem device, int tryCount, short lastNetStep, short lastMaxNetStep,
                               short lastPclStep, short lastMaxPclStep, boolean completed) {
        int deviceId = device != null ? device.getComputerId() : -1;
        Intent intent = new Intent(OBD_STEP_INTENT);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("DeviceListLoaded", deviceListLoaded);
        intent.putExtra("LastDeviceId", deviceId);
        intent.putExtra("TryCount", tryCount);
        intent.putExtra("LastNetStep", lastNetStep);
        intent.putExtra("LastMaxNetStep", lastMaxNetStep);
        intent.putExtra("LastPclStep", lastPclStep);
        intent.putExtra("LastMaxPclStep", lastMaxPclStep);
        intent.putExtra("Completed", completed);
        intent.putExtra("Started", mIsObdStarted);
        sendBroadcast(intent);
    }

    private void broadcastBreak(BreakRuleType breakRule, int secondsLeft) {
        Intent intent = new Intent(OBD_BREAK_INTENT);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("BreakRule", breakRule.ordinal());
        intent.putExtra("SecondsLeft", secondsLeft);
        sendBroadcast(intent);
    }

    private void broadcastVin(String vin, String serialNo, String uuid) {
        Intent intent = new Intent(OBD_VIN_INTENT);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("Vin", vin);
        intent.putExtra("SerialNo", serialNo);
        intent.putExtra("uuid", uuid);
        sendBroadcast(intent);
    }

    /**
     * Only non-null values are put, so receivers must test for each key; RPM and speeds are
     * truncated to whole numbers, and GPS speed is sent in whatever unit the caller stored in the
     * sample.
     */
    private void broadcastSample(DriveItem drive, SampleItem sample) {
        Intent intent = new Intent(OBD_SAMPLE_INTENT);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        putDriveData(intent, drive);
        if (sample.getRpm() != null)
            intent.putExtra("Rpm", sample.getRpm().intValue());
        if (sample.getSpeed() != null)
            intent.putExtra("Speed", sample.getSpeed().intValue());
        if (sample.getGpsSpeed() != null)
            intent.putExtra("GpsSpeed", sample.getGpsSpeed().intValue());
        if (sample.getGpsLatitude() != null)
            intent.putExtra("GpsLatitude", sample.getGpsLatitude().doubleValue());
        if (sample.getGpsLongitude() != null)
            intent.putExtra("GpsLongitude", sample.getGpsLongitude().doubleValue());
        sendBroadcast(intent);
    }

    private void broadcastUploadProgress(DriveItem drive, UploadStatus status, int percent) {
        Intent intent = new Intent(OBD_UPLOAD_PROGRESS_INTENT);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        putDriveData(intent, drive);
        intent.putExtra("Status", status.ordinal());
        intent.putExtra("Progress", percent);
        sendBroadcast(intent);
    }

    /**
     * Unlike putDriveData, DriveEndTime is in milliseconds, with 0 standing for no end time;
     * Result is added only when a response object exists.
     */
    private void broadcastUploadDone(DriveItem drive, String errorMessage, int httpStatus, JSONObject respJson,
                                     Date driveEndTime, int incompleteDrives, int completedDrives) {
        Intent intent = new Intent(OBD_UPLOAD_DONE_INTENT);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        putDriveData(intent, drive);
        intent.putExtra("ErrorMessage", errorMessage);
        intent.putExtra("StatusCode", httpStatus);
        if (respJson != null)
            intent.putExtra("Result", respJson.toString());
        intent.putExtra("DriveEndTime", driveEndTime != null ? driveEndTime.getTime() : 0);
        intent.putExtra("FilesLeft", incompleteDrives);
        intent.putExtra("FilesUploaded", completedDrives);
        sendBroadcast(intent);
    }

    private void broadcastDeviceUpdate(int deviceId, boolean executionDownloaded, boolean deviceUploaded) {
        Intent intent = new Intent(OBD_DEVICE_INTENT);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("ComputerIdUsed", deviceId);
        intent.putExtra("DevicesDownloaded", executionDownloaded);
        intent.putExtra("DeviceUploaded", deviceUploaded);
        sendBroadcast(intent);
    }

    private void broadcastDeviceUpdate() {
        broadcastDeviceUpdate(mUsedDeviceId, mObdExecDownloaded, mDeviceUploaded);
    }

    /**
     * Takes the started flag from the caller because stopObd broadcasts before the stop posted to
     * the worker has closed the drive, while isObdStarted would still report true.
     */
    private void broadcastStartChanged(boolean started) {
        Log.e(TAG, String.format("broadcastStartChanged(1), started: %b", started));
        Intent intent = new Intent(OBD_START_CHANGE_INTENT);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("started", started);
        intent.putExtra("nonObdMode", mDeviceMode == DeviceMode.NonObd);
        intent.putExtra("completed", mIsObdCompleted);
        sendBroadcast(intent);
    }

    /**
     * Derives the flag from isObdStarted, so an open drive counts as started even without
     * startObd.
     */
    private void broadcastStartChanged() {
        boolean started = isObdStarted();
        Log.e(TAG, String.format("broadcastStartChanged(2), started: %b", started));
        Intent intent = new Intent(OBD_START_CHANGE_INTENT);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("started", started);
        intent.putExtra("nonObdMode", mDeviceMode == DeviceMode.NonObd);
        intent.putExtra("completed", mIsObdCompleted);
        sendBroadcast(intent);
    }

    private void broadcastScanInfo(JSONObject info) {
        Log.e(TAG, "broadcastScanInfo");
        Intent intent = new Intent(OBD_SCAN_INTENT);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("json", info.toString());
        sendBroadcast(intent);
    }

    /**
     * Sends the serial number with the insurances array from the user profile's plugin data;
     * optJSONArray returns null when the key is absent, and putting null into an org.json object
     * leaves the key out, so receivers then see only serialNo.
     */
    private void broadcastBindInsurance(String serialNo) throws JSONException {
        Log.e(TAG, "broadcastBindInsurance");
        JSONArray insurances = null;

        JSONObject pluginData = mApp.getUserProfile().getPluginData();

        insurances = pluginData.optJSONArray("insurances");

        JSONObject result = new JSONObject();
        result.put("serialNo", serialNo);
        result.put("insurances", insurances);

        Intent intent = new Intent(BIND_INSURANCE_INTENT);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("json", result.toString());
        sendBroadcast(intent);
    }


    private void broadcastPairInfo(boolean success, String message) {
        Log.e(TAG, "broadcastPairInfo");
        Intent intent = new Intent(OBD_PAIR_INTENT);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("success", success);
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    /**
     * Running sum and count for one PID slot. resetNextTime delays clearing until a new value
     * arrives, so a slot with no fresh reading keeps its last average for the next stored sample.
     */
    public class OBDParamValue {
        int cumValue;
        int cumCount;
        boolean resetNextTime;
    }

    /**
     * Returned from onBind so clients in the same process get the service object itself.
     */
    public class LocalBinder extends Binder {
        public OBDService getService() {
            return OBDService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Sleeps on the calling thread and swallows interruption, so the thread's interrupt flag is
     * not restored.
     */
    private void delay(long timeout) {
        try {
            Thread.sleep(timeout);
        }
        catch (InterruptedException e) {
            // Ignore
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public OBDService() {
        // Do nothing
    }

    /**
     * Runs before onStartCommand and before the log service exists, so the reloadSettings call
     * here loads settings without logging them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "OBDService - onCreate");

        PACKAGE_INTENT_RECEIVER = getApplicationContext().getPackageName();

        mLocationServiceMode = 0;
        mLastLocation = null;
        // 300 plus 10 slots: the same-spot window keeps 300 values and the spare slots keep the
        // start and end indexes of the ring apart.
        mGpsDistances = new int[GPS_CHECK_LAST_SECONDS + GPS_CHECK_EVERY_SECONDS];
        mConnectionLostTime = null;
        mLastAliveCheck = new Date();
        mLastUploadTime = new Date();
        mLastExternalDeviceUpdateTime = new Date();
        mUploadInterval = 1.0;
        mIsFirstDriveSinceStartup = true;
        mVin = "";
        mSerialNo = "";
        mBoxRemoved = false;
        mExternalTryLogin = true;
        mExternalDrive = false;
        mCurrentDrive = null;
        mLastSample = null;
        mLastOkSample = null;
        mLastRpmRuleSample = null;
        mLastSpeedRuleSample = null;
        mFirstZeroRuleSample = null;
        mNumFinishedDrives = 0;
        mNumUploadedDrives = 0;
        // Creates the json, bin and drives folders and sets the two file paths that
        // loadObdExecution and the download tasks use.
        initFileNames();
        createRealtimeValues();
        resetRealtimeValues();
        mLastNetworkType = NetworkType.Bluetooth;
        mLastEventDevice = null;
        mLastNetStep = 0;
        mLastObdPclType = ProtocolType.ELM;
        mLastPclStep = 0;
        mLastBreakRule = BreakRuleType.NoBreak;
        mLastBreakTime = null;

        mLastNStateDesc = "";
        mLastPStateDesc = "";

        mNetworkMgrs = new ArrayList<NetworkManager>();
        mProtocolMgrs = new ArrayList<ProtocolManager>();

        mDeviceMode = DeviceMode.Obd;
        mTryDevice = null;
        mFixedDevice = null;
        mUsedDeviceId = 0;
        mTryCount = 0;

        mDeviceListLoaded = false;
        mObdExecDownloaded = false;
        mObd2BinDownloaded = false;
        mDeviceUploaded = false;
        // mUsedDeviceId is still 0 here, so loadObdExecFromStream only moves a device with id 0 to
        // the front; startManagers loads the list again once the real id is known.
        mObdExec = loadObdExecution();

        reloadSettings();

        mAlarmMaxSpeedAlerted = false;
        mAlarmBreakTimeAlerted = false;
        mAlarmHighDivisionAlerted = false;
        mAlarmHighUsageAlerted = false;

    }

    /**
     * True while a drive is open even if startObd was never called, for example after an
     * auto-connect.
     */
    public boolean isObdStarted() {
        return mIsObdStarted || mCurrentDrive != null;
    }

    public boolean isObdCompleted() {
        return mIsObdCompleted;
    }

    /**
     * May run many times; the context, app singleton and version are refreshed on each call, while
     * the block below runs once per service lifetime.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");

        mContext = getApplicationContext();
        mApp = EnerfyApp.getSingleton(mContext);
        mAppVersion = 0;
        try{
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mAppVersion = pinfo.versionCode;
        }
        catch(PackageManager.NameNotFoundException ex) {
            // App should normally be installed when running Enerfy App
        }

        // One-time start-up. The order matters: logging and the receiver first, then settings and
        // the saved device, then the worker thread, and only then the service mode, which needs
        // the worker's handler.
        if (!mIsStarted) {
            mIsStarted = true;

            mLogService = OBDLogService.getSingleton(this);
            mLogService.setLogEnabled(true);
            mLogService.logFile(String.format("OBDService for Android started (app version %d).", mAppVersion), true);

            mInfoReceiver = new InfoReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(OBD_CONTROL);
            registerReceiver(mInfoReceiver, filter);

            mServiceMode = ObdServiceMode.BackgroundStarted;

            // 12-hour clock without an AM or PM marker, used only in log lines.
            mTimeFormat = new SimpleDateFormat("hh:mm:ss.SSS");

            mNumUploadedDrives = 0;

            mLastPclStep = 0;
            mLastNetStep = 0;

            mUsedDeviceId = 0;

            reloadSettings();
            // A ddInterval extra overrides the chunk length and is stored as the DDInterval
            // preference; restarts after START_STICKY arrive with a null intent, which this check
            // tolerates.
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("ddInterval"))
                setDriveDataInterval(intent.getIntExtra("ddInterval", DEFAULT_BREAK_TIME));
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            mUsedDeviceId = settings.getInt("DeviceUsed", 0);
            // Null when the saved id is not in the loaded device list.
            mTryDevice = lookupDevice(mUsedDeviceId);

            // Blocks until the worker thread has its Looper and handler, because updateServiceMode
            // posts work to mBgMsgHandler.
            obdThreadStartup();

            // Set service (foreground, background etc.) modes
            updateServiceMode();

            // Only after everything else
            setForegroundService(0, 0);

        }

        // Asks the system to recreate the service after it is killed; the recreated call gets a
        // null intent.
        return (START_STICKY);
    }

    /**
     * Tears down only if onStartCommand ran. The worker is stopped first; with mIsStarted now
     * false, updateServiceMode selects the Stopped mode.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (!mIsStarted)
            return;

        mIsStarted = false;

        obdThreadStop();

        updateServiceMode();

        mLogService.logFile("OBDService for Android stopped (stop).", true);
    }

    public boolean getAutoStopLocationServices() {
        return mAutoStopLS;
    }

    /**
     * Commits synchronously; the commit also fires the preference listener, which reloads every
     * setting from storage, so this and the other setters leave all mirrored fields consistent
     * with the stored values.
     */
    public void setAutoStopLocationServices(boolean autoStopLS) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor ed = settings.edit();
        ed.putBoolean("AutoStopLS", autoStopLS);
        ed.commit();

        mAutoStopLS = autoStopLS;
    }

    public int getDriveDataInterval() {
        return mDriveDataInterval;
    }

    public String getVin() {
        return mVin;
    }

    public String getSerialNo() {
        return mSerialNo;
    }

    public boolean getBoxRemoved() {
        return mBoxRemoved;
    }

    public OBDExecution getObdExecution() {
        return mObdExec;
    }

    public boolean getNonObdMode() {
        return mDeviceMode == DeviceMode.NonObd;
    }

    /**
     * Chunk length in seconds for drive data; maybeEndCurrentDrive and getPartialDrivePercent read
     * it.
     */
    public void setDriveDataInterval(int interval) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor ed = settings.edit();
        ed.putInt("DDInterval", interval);
        ed.commit();

        mDriveDataInterval = interval;
    }

    public boolean getAutoConnectDevice() {
        return mAutoConnectDevice;
    }

    /**
     * Logs the settings before the change, then re-evaluates location updates and the service
     * mode, which can start or stop the auto-connect managers at once.
     */
    public void setAutoConnectDevice(boolean autoConnectDevice) {
        logSettings("setAutoConnectDevice");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor ed = settings.edit();
        ed.putBoolean("AutoConnectDevice", autoConnectDevice);
        ed.commit();

        mAutoConnectDevice = autoConnectDevice;

        mWorker.updateLocationService();
        updateServiceMode();
    }

    public boolean getElectricCar() {
        return mElectricCar;
    }

    public void setElectricCar(boolean electricCar) {
        logSettings("setElectricCar");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor ed = settings.edit();
        ed.putBoolean("ElectricCarDevice", electricCar);
        ed.commit();

        mElectricCar = electricCar;
    }

    public boolean getDriveAudioActive() {
        return mDriveAudioActive;
    }

    public void setDriveAudioActive(boolean driveAudioActive) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor ed = settings.edit();
        ed.putBoolean("DriveAudioEnabled", driveAudioActive);
        ed.commit();

        mDriveAudioActive = driveAudioActive;
    }

    public boolean getAlarmBreakTimeEnabled() {
        return mAlarmBreakTimeEnabled;
    }

    public void setAlarmBreakTimeEnabled(boolean alarmBreakTimeEnabled) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor ed = settings.edit();
        ed.putBoolean("AlarmBreakTimeEnabled", alarmBreakTimeEnabled);
        ed.commit();

        mAlarmBreakTimeEnabled = alarmBreakTimeEnabled;
    }

    public int getAlarmBreakTimeValue() {
        return mAlarmBreakTimeValue;
    }

    public void setAlarmBreakTimeValue(int alarmBreakTimeValue) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor ed = settings.edit();
        ed.putInt("AlarmBreakTimeValue", alarmBreakTimeValue);
        ed.commit();

        mAlarmBreakTimeValue = alarmBreakTimeValue;
    }

    public boolean getAlarmMaxSpeedEnabled() {
        return mAlarmMaxSpeedEnabled;
    }

    public void setAlarmMaxSpeedEnabled(boolean alarmMaxSpeedEnabled) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor ed = settings.edit();
        ed.putBoolean("AlarmMaxSpeedEnabled", alarmMaxSpeedEnabled);
        ed.commit();

        mAlarmMaxSpeedEnabled = alarmMaxSpeedEnabled;
    }

    public int getAlarmMaxSpeedValue() {
        return mAlarmMaxSpeedValue;
    }

    public void setAlarmMaxSpeedValue(int alarmMaxSpeedValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor ed = settings.edit();
        ed.putInt("AlarmMaxSpeedValue", alarmMaxSpeedValue);
        ed.commit();

        mAlarmMaxSpeedValue = alarmMaxSpeedValue;
    }

    public boolean getAlarmAvoidCalls() {
        return mAlarmAvoidCalls;
    }

    /**
     * Stored under the AlarmAllowCalls key, which reloadSettings reads back into the same field.
     */
    public void setAlarmAvoidCalls(boolean alarmAvoidCalls) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor ed = settings.edit();
        ed.putBoolean("AlarmAllowCalls", alarmAvoidCalls);
        ed.commit();

        mAlarmAvoidCalls = alarmAvoidCalls;
    }

    public Date getLastDriveStopTime() {
        return mLastDriveStopTime;
    }
    
    /**
     * Stored as milliseconds; reloadSettings turns 0 back into null, so only positive times
     * survive a reload.
     */
    public void setLastDriveStopTime(Date lastDriveStopTime) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor ed = settings.edit();
        ed.putLong("LastDriveStopTime", lastDriveStopTime.getTime());
        ed.commit();

        mLastDriveStopTime = lastDriveStopTime;
    }

    public Date getAlarmDriveNotStartedTime() {
        return mAlarmDriveNotStartedTime;
    }

    /**
     * Remembers when the drive-not-started alert was last shown so alertDriveNotStarted can limit
     * it to one per calendar day.
     */
    public void setAlarmDriveNotStartedTime(Date alarmDriveNotStartedTime) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor ed = settings.edit();
        ed.putLong("AlarmDriveNotStartedTime", alarmDriveNotStartedTime.getTime());
        ed.commit();

        mAlarmDriveNotStartedTime = alarmDriveNotStartedTime;
    }

    /**
     * With an address, a BLE device is only added to the BLE manager and no pair result is
     * broadcast. Without one, classic Bluetooth and BLE devices are paired through their managers
     * and each outcome becomes an OBD_PAIR_INTENT; other network types get no action.
     */
    public void pairDevice(final DeviceItem deviceItem, String deviceAddress, boolean useGatt) {
        mWorker.updateLocationService();
        
        if (deviceAddress != null) {
            // CoreBluetooth (BLE)
            if (deviceItem.getNetworkType() == NetworkType.CoreBluetooth && mNetworkBLE != null) {
                mNetworkBLE.addDevice(deviceAddress, deviceItem.getDeviceName());
            }
        }
        else {
            if (deviceItem.getNetworkType() == NetworkType.Bluetooth) {
                mNetworkBT.pairDevice(deviceItem, new NetworkBT.PairDeviceListener() {

                    @Override
                    public void onAlreadyBonded() {
                        broadcastPairInfo(true, null);
                    }

                    @Override
                    public void onSuccess() {
                        broadcastPairInfo(true, null);
                    }

                    @Override
                    public void onError() {
                        broadcastPairInfo(false, "Device did not pair");
                    }

                    @Override
                    public void onStop() {
                        broadcastPairInfo(false, "Device not found");
                    }

                });
            }
            else if (deviceItem.getNetworkType() == NetworkType.CoreBluetooth) {
                mNetworkBLE.pairDevice(deviceItem, new NetworkBLE.PairDeviceListener() {

                    @Override
                    public void onDone(boolean success) {
                        if (success)
                            broadcastPairInfo(true, null);
                        else
                            broadcastPairInfo(false, "Device not found");
                    }

                });
            }
        }
    }
    
    /**
     * These delegate to the BLE manager, which the worker creates only from JELLY_BEAN_MR2;
     * without it the calls do nothing, discovery info is null and the bound list is empty.
     */
    public void ignoreDiscoveredDevices() {
        if (mNetworkBLE != null)
            mNetworkBLE.ignoreDiscoveredDevices();
    }

    public void clearIgnoreDiscoveredDevices() {
        if (mNetworkBLE != null)
            mNetworkBLE.clearIgnoreDiscoveredDevices();
    }

    public JSONObject getDiscoveryInfo() {
        JSONObject discovery = null;
        if (mNetworkBLE != null) {
            discovery = mNetworkBLE.getDiscoveryInfo();
        }
        return discovery;
    }
    
    public JSONArray getBoundDevices() {
        JSONArray devices = new JSONArray();
        if (mNetworkBLE != null) {
            devices = mNetworkBLE.getBoundDevices();
        }
        return devices;
    }

    public void setBoundDevices(JSONArray devices) {
        if (mNetworkBLE != null) {
            mNetworkBLE.setBoundDevices(devices);
        }
    }

    /**
     * A null id reloads the stored DeviceUsed value, using 0 when none is stored. A new id is
     * stored and flags a device change, which makes the next setServiceMode restart the managers
     * even if it was already connecting; this method does not call setServiceMode itself.
     */
    public void setDevice(Integer deviceId) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        if (deviceId == null)
        {
            // Use previous
            mUsedDeviceId = 0;
            deviceId = settings.getInt("DeviceUsed", -1);
            if (deviceId != -1)
                mUsedDeviceId = deviceId;
        }
        else {
            if (mUsedDeviceId != deviceId)
                mIsDeviceChanged = true;
            mUsedDeviceId = deviceId;

            SharedPreferences.Editor ed = settings.edit();
            ed.putInt("DeviceUsed", deviceId);
            ed.commit();
        }
    }

    /**
     * Linear search of the loaded device list; returns the first entry with the id, or null.
     */
    private DeviceItem lookupDevice(int deviceId)
    {
        DeviceItem device = null;
        for (DeviceItem item : mObdExec.getComputers()){
            if (item.getComputerId() == deviceId) {
                device = item;
                break;
            }
        }
        return device;
    }

    private boolean mIsDeviceChanged;

    private void updateServiceMode() {
        updateServiceMode(false);
    }
    
    private void updateServiceMode(boolean restart) {
        // The background state defaults to whether pauseService was called more recently than
        // resumeService.
        updateServiceMode(mServicePaused, restart);
    }

    /**
     * Chooses the mode by priority: not started gives Stopped, an explicit startObd gives
     * ObdStarted, then background or foreground auto-connect when enabled. In the foreground a
     * manual stop suppresses auto-connect; in the background it does not. Example: paused,
     * auto-connect on and manually stopped gives BackgroundAutoConnect60.
     */
    private void updateServiceMode(boolean isBackground, boolean restart) {

        if (!mIsStarted) {
            mLogService.logFile("updateServiceMode (1)", true);
            setServiceMode(ObdServiceMode.Stopped, restart);
        }
        else if (mIsObdStarted) {
            mLogService.logFile(String.format("updateServiceMode (2), isObdStarted: %b, isObdCompleted: %b", mIsObdStarted, mIsObdCompleted), true);
            setServiceMode(ObdServiceMode.ObdStarted, restart);
        }
        else if (isBackground) {
            if (mAutoConnectDevice) {
                mLogService.logFile("updateServiceMode (3)", true);
                setServiceMode(ObdServiceMode.BackgroundAutoConnect60, restart);
            }
            else {
                mLogService.logFile("updateServiceMode (4)", true);
                setServiceMode(ObdServiceMode.BackgroundStarted, restart);
            }
        }
        else { // foreground mode
            if (mAutoConnectDevice && !mObdManualStopped) {
                mLogService.logFile("updateServiceMode (5)", true);
                setServiceMode(ObdServiceMode.ForegroundAutoConnect60, restart);
            }
            else {
                mLogService.logFile("updateServiceMode (6)", true);
                setServiceMode(ObdServiceMode.ForegroundStarted, restart);
            }
        }
    }

    /**
     * Does nothing when the mode is unchanged unless restart is set. When logged in and either OBD
     * was started or an OBD device should auto-connect, it connects; otherwise it stops the
     * managers. Either way the same-spot ring buffer and the cached GPS locations are cleared and
     * location updates are re-evaluated.
     */
    private void setServiceMode(ObdServiceMode mode, boolean restart) {

        if (mode != mServiceMode || restart) {

            ObdServiceMode lastMode = mServiceMode;
            mServiceMode = mode;

            boolean loggedIn = mApp.isLoggedIn();
            // Looked up again on each change so a device chosen with setDevice takes effect.
            mTryDevice = lookupDevice(mUsedDeviceId);

            mLogService.logFile(String.format("setServiceMode: %d", mode.ordinal()), true);

            // Auto-connect modes only connect while the device mode is Obd; once GPS-only mode is
            // chosen, only the ObdStarted mode looks for a device again.
            if (loggedIn && (mode == ObdServiceMode.ObdStarted
                    || (mDeviceMode == DeviceMode.Obd && (mode == ObdServiceMode.ForegroundAutoConnect60 || mode == ObdServiceMode.BackgroundAutoConnect60)))) {

                // If the previous mode was already connecting, a mode change alone only adjusts
                // fast-connect below instead of restarting the managers.
                boolean wasStartedOrConnected = lastMode == ObdServiceMode.ObdStarted || lastMode == ObdServiceMode.ForegroundAutoConnect60 || lastMode == ObdServiceMode.BackgroundAutoConnect60;

                // No known device: run as a GPS-only drive and report the OBD side as completed.
                if (mTryDevice == null) {
                    mDeviceMode = DeviceMode.NonObd;
                    mIsObdCompleted = true;
                    mWorker.updateLocationService();
                }
                else if (!wasStartedOrConnected || mIsDeviceChanged || restart) {
                    // Fresh connection attempt: reset retries, break state and the last vehicle
                    // identity, then on the worker thread stop any old managers without ending the
                    // drive and start new ones.
                    final ObdServiceMode serviceMode = mode;

                    mDeviceMode = DeviceMode.Obd;
                    mIsObdCompleted = false;
                    mTryCount = 0;
                    mBreakWithinSeconds = DEFAULT_BREAK_TIME;
                    mConnectionLostTime = null;
                    mLastMaxNetStep = 0;
                    mLastMaxPclStep = 0;
                    mLastBreakRule = BreakRuleType.NoBreak;
                    mLastBreakTime = null;

                    // Clear old data
                    mSerialNo = "";
                    mVin = "";

                    Runnable startTask = new Runnable() { public void run() {
                        stopManagers(false);

                        Log.e(TAG, "startOBD - OBD mode");
                        startManagers(mTryDevice, serviceMode);
                    }};

                    mBgMsgHandler.removeCallbacks(startTask);
                    mBgMsgHandler.post(startTask);
                }
                else {
                    updateNetManagers(mTryDevice, mode);
                }
            }
            else {

                // Stopping runs on the worker thread and ends the open drive. The completed flag
                // is cleared by a second post, so it changes only after the stop and the location
                // update have run.
                mBgMsgHandler.post(new Runnable() { public void run() {
                    stopManagers(true);
                    mWorker.updateLocationService();
                    mBgMsgHandler.post(new Runnable() { public void run() {
                        mIsObdCompleted = false;
                    }});
                }});
                // Ends the once-per-second break countdown broadcasts.
                mFgMsgHandler.removeMessages(MSG_BROADCAST_BREAK);
            }

            // Fresh ring buffer: the same-spot check waits again for 300 new speed values before
            // it can fire.
            for (int i = 0; i < mGpsDistances.length; ++i)
                mGpsDistances[i] = 0;
            mGpsDistanceEndIx = mGpsDistanceStartIx = 0;
            mGpsLastDistanceCheck = new Date();
            mLastGpsLocation2 = null;
            mLastGpsLocation1 = null;

            mWorker.updateLocationService();
        }
    }

    /**
     * Opens a new drive unless one is open or the app is an external one. testmode false creates
     * it unconfirmed: no user id, empty VIN and serial, box flagged removed; processNewSample
     * confirms it later.
     */
    private void startDrive(boolean testmode) {
        if (mCurrentDrive != null)
            return;

        if (mApp.isExternalApp())
            return;
        
        // Posts the foreground notice again, so a starting drive puts the service back in the
        // foreground even after Close Service was used.
        setForegroundService(0, 0);

        mAlarmMaxSpeedAlerted = false;
        mAlarmBreakTimeAlerted = false;
        mAlarmHighDivisionAlerted = false;
        mAlarmHighUsageAlerted = false;
        mLastBreakRule = BreakRuleType.NoBreak;
        mLastBreakTime = null;

        Date now = new Date();

        // Closes any drive rows still open in the database without clearing in-memory state, and
        // may start a pending upload.
        endCurrentDrive(false); // not totally finished

        mCurrentDrive = newDrive(mActiveHead, mActiveExec, testmode, now, now);
        mWorker.updateLocationService();
        broadcastStartChanged();
    }
    
    private void startDrive() {
        startDrive(false);
    }

    /**
     * The current position becomes the start location; updateServiceMode then moves to ObdStarted,
     * which opens a drive once the managers start.
     */
    public void startObd() {
        mLogService.logFile("OBDService for Android started (startObd).", true);
        mIsObdStarted = true;
        mObdManualStopped = false;
        mLastStartLocation = mLastLocation;
        updateServiceMode();
        broadcastStartChanged();
    }
    /**
     * restart forces setServiceMode to stop the managers even if the mode does not change.
     * manualStopped false is used when a drive ended on its own, so foreground auto-connect can
     * resume.
     */
    public void stopObd(boolean manualStopped) {
        mLogService.logFile(String.format("OBDService for Android stopped (stopObd, manualStopped:%b).", manualStopped), true);
        mIsObdStarted = false;
        mObdManualStopped = manualStopped;
        updateServiceMode(true);
        broadcastStartChanged(false);
    }

    public void stopObd() {
        stopObd(true);
    }

    /**
     * Returns null when no DeviceUsed is stored; -1 is the missing-value sentinel here, while
     * onStartCommand reads the same key with default 0.
     */
    public Integer getLastDeviceId() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        int deviceId = settings.getInt("DeviceUsed", -1);
        return deviceId != -1 ? deviceId : null;
    }

    public DeviceItem getLastDevice() {
        Integer lastDeviceId = getLastDeviceId();
        int computerId = 0;
        if (lastDeviceId != null) {
            computerId = lastDeviceId.intValue();
            for (DeviceItem deviceItem : getDeviceItems()) {
                if (deviceItem.getComputerId() == computerId) {
                    return deviceItem;
                }
            }
        }
        return null;
    }

    /**
     * Runs on the worker thread. A null device starts every manager: classic Bluetooth with its
     * three protocols and BLE with OBD22. A known device starts only its own network and protocol;
     * for example a BLE device with protocol OBD22 adds only the BLE manager and ProtocolOBD22.
     */
    private void startManagers(DeviceItem deviceItem, ObdServiceMode mode) {
        Log.e(TAG, String.format("startManagers - %s (1)", mTimeFormat.format(new Date())));

        boolean isStartedMode = mode == ObdServiceMode.ObdStarted;
        mIsDeviceChanged = false;

        // Reloads the configuration so a file downloaded since start-up is used.
        mObdExec = loadObdExecution();

        // Parsed as a null device, or Bluetooth type with a manager present, because && binds
        // tighter than ||.
        if (deviceItem == null || deviceItem.getNetworkType() == NetworkType.Bluetooth && mNetworkBT != null) {
            mNetworkMgrs.add(mNetworkBT);
            // Create and add new protocol managers for Bluetooth
            if (deviceItem == null || deviceItem.getProtocolType() == ProtocolType.ELM)
                mProtocolMgrs.add(new ProtocolELM(mContext, mNetworkBT, mLogService, mDriveMode, mObdExec, mBgMsgHandler));
            if (deviceItem == null || deviceItem.getProtocolType() == ProtocolType.GoPoint)
                mProtocolMgrs.add(new ProtocolGoPoint(mContext, mNetworkBT, mLogService, mDriveMode, mObdExec, mBgMsgHandler));
            if (deviceItem == null || deviceItem.getProtocolType() == ProtocolType.OBD2)
                mProtocolMgrs.add(new ProtocolOBD2(mContext, mNetworkBT, mLogService, mDriveMode, mObdExec, mBgMsgHandler));
        }

        if (deviceItem == null || deviceItem.getNetworkType() == NetworkType.CoreBluetooth && mNetworkBLE != null) {
            mNetworkMgrs.add(mNetworkBLE);
            // Create and add new protocol managers for CoreBluetooth
            if (deviceItem == null || deviceItem.getProtocolType() == ProtocolType.OBD22)
                mProtocolMgrs.add(new ProtocolOBD22(mContext, mNetworkBLE, mLogService, mDriveMode, mObdExec, mBgMsgHandler));
        }

        // External protocol devices get no manager here; only location updates are re-evaluated.
        if (deviceItem == null || deviceItem.getProtocolType() == ProtocolType.External) {
            mWorker.updateLocationService();
        }

        // Set the mobile execution in each protocol manager
        for (ProtocolManager protocolMgr : mProtocolMgrs) {
            protocolMgr.setExec(mObdExec);
        }

        // Each network manager sees only the devices of its own network type; fast-connect is on
        // only when the user started OBD.
        for (NetworkManager networkMgr : mNetworkMgrs) {
            // Filter deviceItems
            ArrayList<DeviceItem> deviceList = filterDeviceItems(networkMgr.getNetworkType());
            networkMgr.setDeviceList(deviceList);

            networkMgr.setFastConnect(isStartedMode);
        }
        
        // Add listeners and start managers
        for (ProtocolManager protocolMgr : mProtocolMgrs) {
            // The listener is set before start so no early event is missed.
            protocolMgr.setProtocolListener(mProtocolListener);
            protocolMgr.start();
        }

        resetRealtimeValues();

        // With an explicit start the drive opens now; in auto-connect modes it opens on connect or
        // on the first sample.
        if (mode == ObdServiceMode.ObdStarted)
            startDrive();

        broadcastStartChanged();
    }

    /**
     * Used when managers are already running: only the fast-connect flag follows the new mode.
     */
    private void updateNetManagers(DeviceItem deviceItem, ObdServiceMode mode) {
        boolean isStartedMode = mode == ObdServiceMode.ObdStarted;

        for (NetworkManager networkMgr : mNetworkMgrs) {
            networkMgr.setFastConnect(isStartedMode);
        }
    }

    /**
     * Ends the drive fully when resumeScanner is true, clears per-connection state, stops every
     * protocol manager, then drops both lists so the next startManagers begins empty.
     */
    private void stopManagers(boolean resumeScanner) {
        Log.e(TAG, String.format("stopManagers - %s (1)", mTimeFormat.format(new Date())));
        if (resumeScanner)
            endCurrentDrive(true);

        mActiveHead = null;
        mActiveExec = null;
        mIsObdConnected = false;
        mLastStartLocation = null;
        mLastBreakRule = BreakRuleType.NoBreak;
        mLastBreakTime = null;
        for (ProtocolManager protocolMgr : mProtocolMgrs) {
            protocolMgr.stop(true);
        }
        // when all stopped, remove all managers
        mProtocolMgrs.clear();
        mNetworkMgrs.clear();
    }

    private void initFileNames() {

        File jsonDir = new File(String.format("%s/%s/", this.getApplicationContext().getFilesDir().getAbsolutePath(), JSON_DIRECTORY));
        if (!jsonDir.exists())
            jsonDir.mkdirs();

        mObdExecFileName = jsonDir.getAbsolutePath() + "/obd.json";

        File binDir = new File(String.format("%s/%s/", this.getApplicationContext().getFilesDir().getAbsolutePath(), BIN_DIRECTORY));
        if (!binDir.exists())
            binDir.mkdirs();

        mObd2BinFileName = binDir.getAbsolutePath() + "/iOBD2.bin";

        // Ensure drives folder exists
        File driveDir = new File(String.format("%s/%s/", this.getApplicationContext().getFilesDir().getAbsolutePath(), DRIVE_DIRECTORY));
        if (!driveDir.exists())
            driveDir.mkdirs();
    }

    /**
     * The database opens before the worker starts because the worker's run resumes open drives
     * from it; the foreground handler is created on this calling thread so its messages run there;
     * timers start only after the worker signals ready, since mBgMsgHandler is created inside it.
     */
    private void obdThreadStartup() {
        addNotifications();

        mNoteMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mVehicleDb = new VehicleDbAdapter(this);
        mVehicleDb.open();

        mDeviceListLoaded = false;
        mObdExecDownloaded = false;
        mObd2BinDownloaded = false;
        mDeviceUploaded = false;

        // A non-empty device list from the cached or bundled configuration counts as loaded and is
        // reported at once.
        if (mObdExec.getComputers().size() > 0)
        {
            mDeviceListLoaded = true;
            notifyObdStep();
        }

        mWorkerLoopSync = new Object();
        mWorkerReady = false;

        mFgMsgHandler = new ForegroundMsgHandler();
        mWorker = new WorkerLooper();

        mWorkerLooperThread = new Thread(mWorker);
        mWorkerLooperThread.start();

        // Wait for worker in background to get ready
        synchronized (mWorkerLoopSync) {
            try {
                // Loops because wait can return without a notify; the flag is the real condition.
                while (!mWorkerReady)
                    mWorkerLoopSync.wait();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Start timers in mWorkerLooperThread
        mWorker.startObdTimers();

        mApp.isLoggedIn();
    }

    /**
     * Stops managers and ends the drive while the worker's handler still exists, then quits the
     * worker Looper, which drops its pending timer messages, and joins the thread so its final
     * stopLocationService runs before the database closes.
     */
    private void obdThreadStop() {
        unregisterReceiver(mInfoReceiver);

        stopManagers(true);
        // The worker's BLE manager is dropped with it.
        if (mNetworkBLE != null)
            mNetworkBLE.closeReceiver();
        
        mBgMsgHandler.getLooper().quit();

        try {
            mWorkerLooperThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mVehicleDb.close();
    }

    /**
     * Marks the service as in the background and stops BLE scanning on the worker. Clearing the
     * manual-stop flag lets a later resumeService auto-connect in the foreground again.
     */
    public void pauseService() {

        if (!mIsStarted)
            return;

        mBgMsgHandler.sendEmptyMessage(MSG_STOP_SCAN);

        mServicePaused = true;
        mObdManualStopped = false;

        updateServiceMode(false);
    }

    public void resumeService() {

        if (!mIsStarted)
            return;

        mBgMsgHandler.sendEmptyMessage(MSG_START_SCAN);

        mServicePaused = false;

        updateServiceMode(false);
    }

    /**
     * On the worker, ends the drive when an OBD-type device is expected but not connected.
     */
    public void wakeupFromPush() {
        if (!mIsStarted)
            return;

        mLogService.initNewLog();
        mBgMsgHandler.sendEmptyMessage(MSG_WAKEUP_PUSH);
    }

    public void logUserId() {
        int userId;
        if ((userId = mApp.getUserId()) == 0)
            mLogService.logFile("active userId: nil", true);
        else
            mLogService.logFile(String.format("active userId: %d", userId), true);
    }

    /**
     * The lock is created lazily; undoWakeLock releases and drops it so the next call creates a
     * new one.
     */
    private void doWakeLock() {
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
        }
        mWakeLock.acquire();
    }

    private void undoWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Creates channel channel1 with no importance, so the foreground notice stays silent; creating
     * an existing channel again does not change its importance.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel("channel1",
                "OBDService", NotificationManager.IMPORTANCE_NONE);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        service.createNotificationChannel(channel);
        return "channel1";
    }

    // Making the service foreground legal for newer versions of Android
    private void setForegroundService(int intentCode, int flags) {

        // Posts the ongoing notice and makes the service foreground. Tapping it opens
        // WebViewActivity; its Close Service action broadcasts OBD_CONTROL with foreground false,
        // which InfoReceiver turns into undoForegroundService. The same notification id is reused,
        // so repeated calls replace the notice.
        mLogService.logFile("setForegroundService", true);

        String appTitle = mContext.getResources().getString(R.string.app_name);
        String appMessage = "Drive Service";
        long when = System.currentTimeMillis();

        Intent notificationIntent;

        notificationIntent = new Intent(this, WebViewActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification;

        String channelId = "";

        // Channels exist only from Android O; on older versions the builder gets an empty channel
        // id, which NotificationCompat does not use there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        } else {
            // If earlier version channel ID is not used
            channelId = "";
        }
        Intent killIntent = new Intent(OBD_CONTROL);
        killIntent.putExtra("foreground", false);
        killIntent.setPackage(PACKAGE_INTENT_RECEIVER);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, killIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(appTitle)
                .setContentText(appMessage)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_note)
                .addAction(R.drawable.ic_action_remove, "Close Service", pendingIntent)
                .setTicker(appTitle)
                .setWhen(when);

        notification = notificationBuilder.build();

        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Removes the notice and leaves the foreground state; the service itself keeps running.
     */
    private void undoForegroundService() {

        mLogService.logFile("undoForegroundService", true);

        stopForeground(true);
    }

    /**
     * Registered only for OBD_CONTROL. A missing foreground extra counts as false and leaves the
     * foreground state.
     */
    private class InfoReceiver extends BroadcastReceiver {

        private void handleObdControl(Intent intent) throws JSONException {
            boolean foreground = intent.getBooleanExtra("foreground", false);
            if (foreground) {
                setForegroundService(0, 0);
            }
            else {
                undoForegroundService();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                if (action.equals(OBD_CONTROL)) {
                    handleObdControl(intent);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private InfoReceiver mInfoReceiver;

    /**
     * Returns an empty list when no configuration is loaded.
     */
    private ArrayList<DeviceItem> filterDeviceItems(NetworkType networkType) {
        ArrayList<DeviceItem> deviceList = new ArrayList<DeviceItem>();
        if (mObdExec == null) // no devices
            return deviceList;

        List<DeviceItem> allDeviceList = mObdExec.getComputers();
        for (DeviceItem item : allDeviceList) {
            if (item.getNetworkType() == networkType) {
                deviceList.add(item);
            }
        }
        return deviceList;
    }

    public List<DeviceItem> getDeviceItems() {
        return mObdExec.getComputers();
    }

    /**
     * Counts finished chunks waiting for upload, not files on disk.
     */
    public int getFilesLeft() {
        return mNumFinishedDrives;
    }

    public int getFilesUploaded() {
        return mNumUploadedDrives;
    }

    /**
     * Extends the current break's grace period. Example: with 300 s and 120 added, a break that
     * began at t=0 ends the drive only after t=420; the extra time lasts until endCurrentDrive or
     * a new connection resets it.
     */
    public void addSecondsBeforeBreak(int seconds) {
        mBreakWithinSeconds += seconds;
    }

    public boolean isDriveActive() {
        return mCurrentDrive != null;
    }

    /**
     * Share of the chunk length already elapsed, capped at 1.0. Example: interval 300 s and a
     * chunk started 150 s ago give 150000 / 300000 = 0.5; 0.0 when no drive is open.
     */
    public double getPartialDrivePercent() {
        if (mCurrentDrive == null)
            return 0.0;
        Date now = new Date();
        long diff = now.getTime() - mCurrentDrive.getStartTime().getTime();
        long intervalMs = mDriveDataInterval * 1000;
        double percent = (double)diff / intervalMs;
        return percent > 1.0 ? 1.0 : percent;
    }

    private void resetObdValue(OBDParamValue pidValue) {
        pidValue.cumValue = 0;
        pidValue.cumCount = 0;
        pidValue.resetNextTime = false;
    }

    /**
     * Applies a reset that storeSample requested, so the next value starts a fresh average.
     */
    private void checkResetObdValue(OBDParamValue pidValue) {
        if (pidValue.resetNextTime) {
            resetObdValue(pidValue);
        }
    }

    private void createRealtimeValues() {
        // Ten slots, matching the ten PID columns a drive stores.
        mValuePids = new OBDParamValue[10];
        for (int i = 0; i < mValuePids.length; ++i) {
            mValuePids[i] = new OBDParamValue();
        }
    }
    
    private void resetRealtimeValues() {
        for (int i = 0; i < mValuePids.length; ++i) {
            resetObdValue(mValuePids[i]);
        }
    }

    /**
     * Called after each stored sample. Slots are cleared only when their next value arrives, so a
     * PID without a new value repeats its previous average.
     */
    private void prepareRealtimeValuesForReset() {
        for (int i = 0; i < mValuePids.length; ++i) {
            mValuePids[i].resetNextTime = true;
        }
    }

    /**
     * Rounded mean, or null when nothing was added. Example: sum 25 over 2 values gives 12.5,
     * rounded to 13.
     */
    private Integer getAvgObdValue(OBDParamValue pidValue) {
        return pidValue.cumCount > 0 ? Math.round((float)pidValue.cumValue / pidValue.cumCount) : null;
    }

    private int getAvgObdValue(OBDParamValue pidValue, int defaultValue) {
        return pidValue.cumCount > 0 ? Math.round((float)pidValue.cumValue / pidValue.cumCount) : defaultValue;
    }

    /**
     * Adds to sum and count; the Integer overload skips null so a missing reading is not counted.
     */
    private void addObdValue(OBDParamValue pidValue, int value) {
        pidValue.cumCount++;
        pidValue.cumValue += value;
    }

    private void addObdValue(OBDParamValue pidValue, Integer ovalue) {
        if (ovalue != null)
            addObdValue(pidValue, ovalue.intValue());
    }

    /**
     * Reads every setting with its default; for example the break alarm defaults to 240 * 60 =
     * 14400 s and the chunk length to 300 s. Stored times of 0 or less become null.
     */
    private void reloadSettings() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        
        mLogEnabled = settings.getBoolean("LogService", false);
        mDriveMode = settings.getInt("DriveMode", 0);
        mAutoStopLS = settings.getBoolean("AutoStopLS", false);
        mDriveDataInterval = settings.getInt("DDInterval", DEFAULT_BREAK_TIME);
        mAutoConnectDevice = settings.getBoolean("AutoConnectDevice", false);
        mElectricCar = settings.getBoolean("ElectricCarDevice", false);
        mDriveAudioActive = settings.getBoolean("DriveAudioEnabled", true);

        mAlarmBreakTimeEnabled = settings.getBoolean("AlarmBreakTimeEnabled", false);
        mAlarmBreakTimeValue = settings.getInt("AlarmBreakTimeValue", 240 * 60);
        mAlarmMaxSpeedEnabled = settings.getBoolean("AlarmMaxSpeedEnabled", false);
        mAlarmMaxSpeedValue = settings.getInt("AlarmMaxSpeedValue", 120);
        mAlarmAvoidCalls = settings.getBoolean("AlarmAllowCalls", false);

        long lastDriveStopTimeMs = settings.getLong("LastDriveStopTime", 0);
        mLastDriveStopTime = lastDriveStopTimeMs > 0 ? new Date(lastDriveStopTimeMs) : null;
        long alarmDriveNotStartedTimeMs = settings.getLong("AlarmDriveNotStartedTime", 0);
        mAlarmDriveNotStartedTime = alarmDriveNotStartedTimeMs > 0 ? new Date(alarmDriveNotStartedTimeMs) : null;

        logSettings("reloadSettings");
    }

    /**
     * Skips writing when the log service does not exist yet, as during onCreate.
     */
    private void logSettings(String title) {
        String message = String.format("Settings: %s, %s", title, String.format(
                "logEnabled: %b, driveMode: %d, autoStopLS: %b, driveDataInterval: %d, autoConnectDevice: %b",
                mLogEnabled, mDriveMode, mAutoStopLS, mDriveDataInterval, mAutoConnectDevice));
        if (mLogService != null)
            mLogService.logFile(message, true);
    }

    /**
     * Any preference change reloads all settings, including changes committed by this service's
     * own setters.
     */
    private void addNotifications() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        mPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                reloadSettings();
            }
        };
        settings.registerOnSharedPreferenceChangeListener(mPrefsListener);
    }

    /**
     * Clears every anchor sample so the break rules of the next drive start without history.
     */
    private void resetBreakSamples() {
        mLastSample = null;
        mLastOkSample = null;
        mLastRpmRuleSample = null;
        mLastSpeedRuleSample = null;
        mFirstZeroRuleSample = null;
    }

    /**
     * Always resets the grace period, closes open rows in the database, refreshes the pending
     * count and lets the upload check run at once. With totalEnd it also records the stop time,
     * clears the in-memory drive and its rule samples, cancels the break and speed alerts and
     * updates location mode; without it the in-memory drive stays untouched.
     */
    private void endCurrentDrive(boolean totalEnd) {
        Log.d(TAG, String.format("endCurrentDrive (%d)", totalEnd ? 1 : 0));

        mBreakWithinSeconds = DEFAULT_BREAK_TIME;

        if (totalEnd) {
            setLastDriveStopTime(new Date());
            mCurrentDrive = null;
            resetBreakSamples();

            broadcastStartChanged();
            cancelAlertBreakTime();
            cancelAlertMaxSpeed();
        }

        Date now = new Date();
        
        // Close any open drives. There may be several drives if drive data intervals are short.
        mVehicleDb.endDrives(now, totalEnd);

        mNumFinishedDrives = mVehicleDb.getDrivesCount();

        mBgMsgHandler.checkUploadFiles();
        
        if (totalEnd) {
            mWorker.updateLocationService();
        }
    }

    /**
     * Called once on the worker at start-up, before the service is signalled ready: open drives
     * are closed by the adapter, and a drive it still finds open afterwards becomes mCurrentDrive,
     * so a drive can continue across a service restart.
     */
    private void endOrOpenCurrentDrive() {

        Date now = new Date();

        // Close any open drives. There may be several drives if drive data intervals are short.
        mVehicleDb.endDrives(now, 60, true);

        mCurrentDrive = mVehicleDb.findCurrentDrive();

        mNumFinishedDrives = mVehicleDb.getDrivesCount();
    }

    /**
     * Inserts first so the drive has its database row, then updateDrive fills the identity and PID
     * columns and writes the row again.
     */
    private DriveItem newDrive(PidHead head, OBDExecution exec, boolean testmode, Date driveStartTime, Date startTime) {
        DriveItem currentDrive = new DriveItem(driveStartTime, startTime, null, mDeviceMode.ordinal(), false, null, "", "", false);
        mVehicleDb.insertDrive(currentDrive);
        updateDrive(currentDrive, testmode, head, exec);
        return currentDrive;
    }

    /**
     * testmode true stamps the drive with the current user, VIN, serial number and box flag; false
     * blanks them and flags the box as removed. A null user id marks a drive as unconfirmed:
     * maybeEndCurrentDrive treats it as lost connection and onLostContact ends it.
     */
    private void updateDrive(DriveItem currentDrive, boolean testmode, PidHead head, OBDExecution exec) {
        currentDrive.setDeviceMode(mDeviceMode.ordinal());
        currentDrive.setFinalChunk(false);
        if (testmode) {
            if (mApp.getUserId() != 0) {
                mLogService.logFile("Drive is now OK, it will not be deleted.", true);
                currentDrive.setUserId(mApp.getUserId());
            } else {
                mLogService.logFile("Drive is now OK, but userId == nil.", true);
                currentDrive.setUserId(null);
            }
            currentDrive.setVin(mVin);
            currentDrive.setSerialNo(mSerialNo);
            currentDrive.setBoxRemoved(mBoxRemoved);
        }
        else {
            currentDrive.setUserId(null);
            currentDrive.setVin("");
            currentDrive.setSerialNo("");
            currentDrive.setBoxRemoved(true);
        }

        if(head != null) {

            // At most ten PIDs, each named as four hex digits of mode and PID, so mode 1 with PID
            // 13 becomes 010D.
            for (int i = 0; i < Math.min(10, head.getPids().size()); ++i) {
                OBDPid pid = head.getPids().get(i);
                currentDrive.setPid(String.format("%02X%02X", pid.getMode(), pid.getPid()), i);
            }
        }

        if(exec != null) {
            for (int i = 0; i < Math.min(10, exec.getPidPreInits().size()); ++i) {
                OBDPid pidInit = exec.getPidPreInits().get(i);
                String pidName = String.format("%02X%02X", pidInit.getMode(), pidInit.getPid());
                Integer value = pidInit.calcResponse();
                // Prefers the computed value and falls back to the raw response text.
                String pidValue = value != null ? String.format("%s", value) : pidInit.getResponse();
                currentDrive.setInitPid(pidName, i);
                currentDrive.setInitPidValue(pidValue, i);
            }
        }

        mVehicleDb.updateDrive(currentDrive);
    }

    /**
     * Returns the passed rule and time unchanged unless a check is due, which keeps the last
     * verdict between checks. The count of valid values handles wrap-around: with 310 slots, start
     * 305 and end 295 give 310 - 305 + 295 = 300.
     */
    private Object[] checkEndDuringGps(BreakRuleType rule, Date ruleChecked) {
        Date now = new Date();

        int daLen = mGpsDistances.length;
        int validDistanceValues = mGpsDistanceStartIx > mGpsDistanceEndIx ?
                daLen - mGpsDistanceStartIx + mGpsDistanceEndIx :
                mGpsDistanceEndIx - mGpsDistanceStartIx;

        Calendar checkTime = Calendar.getInstance();
        checkTime.setTime(mGpsLastDistanceCheck);
        checkTime.add(Calendar.SECOND, GPS_CHECK_EVERY_SECONDS);

        // Runs at most once per 10 seconds and only with a full 300-value window.
        boolean doCheck = now.getTime() > checkTime.getTime().getTime() && validDistanceValues >= GPS_CHECK_LAST_SECONDS;
        if (doCheck) {
            mGpsLastDistanceCheck = now;

            int distance = 0;
            int ix = mGpsDistanceStartIx;
            // Walks from the oldest value and stops before the newest one. Each value is a rounded
            // speed in meters per second stored once per second, so the sum approximates meters
            // moved; for example 50 values of 2 and the rest 0 give 100, which is not below the
            // limit.
            while (true) {
                int next = (ix + 1) % daLen;
                if (next == mGpsDistanceEndIx)
                    break;
                distance += mGpsDistances[ix];
                ix = next;
            }

            if (distance < GPS_MIN_DISTANCE) {
                rule = BreakRuleType.SameSpot;
                ruleChecked = now;
            }
            else {
                rule = BreakRuleType.NoBreak;
                ruleChecked = null;
            }
        }

        return new Object[] { rule, ruleChecked };
    }

    /**
     * Later checks override earlier ones, so precedence is LostConnection, then ZeroExceeded,
     * SameRpmExceeded, IdleExceeded. The returned time is the anchor from which the caller's grace
     * period counts.
     */
    private Object[] checkEndDuringObd() {
        Date now = new Date();
        BreakRuleType rule = BreakRuleType.NoBreak;
        Date ruleChecked = null;
        boolean doCheck;

        Calendar checkTime1 = Calendar.getInstance();
        Calendar checkTime2 = Calendar.getInstance();

        // When the newest sample is over 5 s old the constant-RPM and constant-speed anchors are
        // dropped; processNewSample sets them again only while confirming a drive.
        doCheck = mLastSample != null;
        if (doCheck) {
            checkTime1.setTime(mLastSample.getTimestamp());
            checkTime1.add(Calendar.MILLISECOND, 5000);
            doCheck = now.getTime() > checkTime1.getTime().getTime();
            if (doCheck) {
                mLastRpmRuleSample = null;
                mLastSpeedRuleSample = null;
            }
        }

        // Idle: no sample with nonzero RPM or speed for more than 10 s; the time returned is that
        // last good sample.
        if (mLastOkSample != null) {
            ruleChecked = mLastOkSample.getTimestamp();
            checkTime1.setTime(ruleChecked);
            checkTime1.add(Calendar.MILLISECOND, MAX_SAMPLE_IDLE_TIME_MS);
            doCheck = now.getTime() > checkTime1.getTime().getTime();
            if (doCheck)
                rule = BreakRuleType.IdleExceeded;
        }

        // RPM unchanged for 20 s and speed unchanged for 60 s are both required; processNewSample
        // sets the speed anchor together with the RPM anchor.
        if (mLastRpmRuleSample != null) {
            ruleChecked = mLastRpmRuleSample.getTimestamp();
            checkTime1.setTime(ruleChecked);
            checkTime1.add(Calendar.MILLISECOND, MAX_SAMPLE_RPM_RULE_TIME_MS);
            checkTime2.setTime(mLastSpeedRuleSample.getTimestamp());
            checkTime2.add(Calendar.MILLISECOND, MAX_SAMPLE_SPEED_RULE_TIME_MS);
            doCheck = now.getTime() > checkTime1.getTime().getTime() && now.getTime() > checkTime2.getTime().getTime();
            if (doCheck)
                rule = BreakRuleType.SameRpmExceeded;
        }

        // Zero: RPM and speed both 0 since the first such sample, for more than 3 s.
        if (mFirstZeroRuleSample != null) {
            ruleChecked = mFirstZeroRuleSample.getTimestamp();
            checkTime1.setTime(ruleChecked);
            checkTime1.add(Calendar.MILLISECOND, MAX_SAMPLE_ZERO_TIME_MS);
            doCheck = now.getTime() > checkTime1.getTime().getTime();
            if (doCheck)
                rule = BreakRuleType.ZeroExceeded;
        }

        // Set by notifyObdStep when the handshake fell back; timed from the moment of loss.
        if (!mIsObdCompleted && mConnectionLostTime != null) {
            rule = BreakRuleType.LostConnection;
            ruleChecked = mConnectionLostTime;
        }

        return new Object[] { rule, ruleChecked };
    }

    /**
     * Runs every second from storeSample on the worker. It picks a break rule, starts a grace
     * period when one appears, and ends the drive fully when the grace runs out, also stopping OBD
     * on the main thread. With no break it may cut the drive into chunks. Unconfirmed drives
     * always count as lost connection from the drive start.
     */
    private void maybeEndCurrentDrive() {
        Date now = new Date();
        BreakRuleType rule = BreakRuleType.NoBreak;
        Date ruleChecked = null;
        int breakSecondsLeft = 0;
        boolean doEndDrive;
        Calendar cal = Calendar.getInstance();

        boolean loggedIn = mCurrentDrive.getUserId() != null;
        
        boolean isStarted = mIsObdStarted;
        // GPS-only drives also have a hard limit: they end once older than the app's non-OBD
        // timeout in seconds, counted from the drive start.
        if (mDeviceMode == DeviceMode.NonObd) {
            cal.setTime(mCurrentDrive.getDriveStartTime());
            cal.add(Calendar.SECOND, mApp.getNonObdTimeout());
            doEndDrive = now.getTime() > cal.getTime().getTime();
            if (doEndDrive) {
                endCurrentDrive(true);
                // stopObd changes the service mode, so it is posted to the handler created on the
                // starting thread.
                mFgMsgHandler.post(new Runnable() { public void run() {
                    stopObd(false);
                }});
                return;
            }
            
            if (loggedIn) {
                Object[] ret = checkEndDuringGps(mLastBreakRule, mLastBreakTime);
                rule = (BreakRuleType)ret[0];
                ruleChecked = (Date)ret[1];
            }
            else {
                rule = BreakRuleType.LostConnection;
                ruleChecked = mCurrentDrive.getDriveStartTime();
            }
        }
        else {
            if (loggedIn) {
                Object[] ret = checkEndDuringObd();
                rule = (BreakRuleType)ret[0];
                ruleChecked = (Date)ret[1];
            }
            else {
                rule = BreakRuleType.LostConnection;
                ruleChecked = mCurrentDrive.getDriveStartTime();
            }
        }

        // Confirmed drive with a break: the first break time is kept while a rule persists.
        // Example: idle since t=100 with a 300 s grace ends the drive once now passes t=400.
        if (loggedIn) {
            if (rule != BreakRuleType.NoBreak) {

                if (mLastBreakTime == null)
                    mLastBreakTime = ruleChecked;
                cal.setTime(mLastBreakTime);
                cal.add(Calendar.SECOND, mBreakWithinSeconds);
                doEndDrive = now.getTime() > cal.getTime().getTime();
                if (doEndDrive) {
                    endCurrentDrive(true);
                    mFgMsgHandler.post(new Runnable() { public void run() {
                        stopObd(false);
                    }});
                    return;
                }

                // The cast applies to the millisecond difference before dividing, so 149600 ms
                // gives 149 seconds.
                breakSecondsLeft = (int)(cal.getTime().getTime() - now.getTime()) / 1000;
            }
            else {
                // No break: forget the break start, and if no chunk waits for upload and this
                // chunk is older than the chunk length, close it and open a confirmed chunk that
                // keeps the same drive start. Example: with 300 s chunks and nothing pending, a
                // chunk started at t=0 is cut on the first tick after t=300.
                mLastBreakTime = null;
                cal.setTime(mCurrentDrive.getStartTime());
                cal.add(Calendar.SECOND, mDriveDataInterval);
                if (mNumFinishedDrives == 0 && now.getTime() > cal.getTime().getTime()) {
                    mLogService.logFile("Drive data chunk completed", true);
                    // Close current drive in database and start a new one
                    Date driveStartTime = mCurrentDrive.getDriveStartTime();
                    endCurrentDrive(false);
                    mCurrentDrive = newDrive(mActiveHead, mActiveExec, true, driveStartTime, now);
                }
            }
        }
        else {
            // Unconfirmed drive: the clock starts at the drive start; an explicitly started drive
            // gets 900 s to become confirmed, an auto-connected one gets mBreakWithinSeconds.
            if (mLastBreakTime == null) {
                mLastBreakTime = ruleChecked;
            }
            cal.setTime(mLastBreakTime);
            if (isStarted)
                cal.add(Calendar.SECOND, 900);
            else
                cal.add(Calendar.SECOND, mBreakWithinSeconds);
            doEndDrive = now.getTime() > cal.getTime().getTime();
            if (doEndDrive) {
                endCurrentDrive(true);
                mFgMsgHandler.post(new Runnable() { public void run() {
                    stopObd(false);
                }});
                return;
            }

            breakSecondsLeft = (int)(cal.getTime().getTime() - now.getTime()) / 1000;
        }
        
        // Only confirmed drives report breaks. Leaving a break arms the one-minute log stop and
        // entering one turns logging on; while a rule holds, a countdown message on the
        // main-thread handler starts after 1250 ms and then repeats each second.
        if (loggedIn) {
            if (rule != mLastBreakRule) {
                if (rule == BreakRuleType.NoBreak)
                    startStopLogTimer();
                else
                    mLogService.setLogEnabled(true);
            }
            
            if (rule != BreakRuleType.NoBreak) {
                String s = String.format("Break rule %d with seconds left %d", rule.ordinal(), breakSecondsLeft);
                mLogService.logFile(s, true);
            }

            broadcastBreak(rule, breakSecondsLeft);

            mFgMsgHandler.removeMessages(MSG_BROADCAST_BREAK);
            if (rule != BreakRuleType.NoBreak)
                mFgMsgHandler.sendEmptyMessageDelayed(MSG_BROADCAST_BREAK, 1250);
            
            mLastBreakRule = rule;
        }
    }

    /**
     * Adds each PID value into its slot, takes the protocol's head and execution as active,
     * confirms the drive when needed and moves the break-rule anchors. Expects mCurrentDrive to be
     * open; onSample calls startDrive first.
     */
    private void processNewSample(SampleItem sample, ProtocolManager protocolManager) {

        PidHead head = protocolManager.getHead();

        for (int i = 0; i < head.getPids().size(); ++i) {
            PidBody pid = head.getPids().get(i);
            Integer value = sample.getPidValue(i);
            // A missing value clears the slot only when the PID does not reuse its previous value;
            // the following add ignores null.
            if (value == null) {
                if (!pid.isUsePreviousValue()) {
                    checkResetObdValue(mValuePids[i]);
                }
            }
            else {
                checkResetObdValue(mValuePids[i]);
            }
            addObdValue(mValuePids[i], value);
        }
        
        mActiveHead = protocolManager.getHead();
        mActiveExec = protocolManager.getExec();
        
        // Confirms the drive on the first sample since start-up, or on the first moving sample of
        // an unconfirmed drive: plays the drive sound, stamps identity and seeds the RPM and speed
        // anchors. With no user id in the app the drive stays unconfirmed, so this runs again on
        // the next moving sample.
        if (mIsFirstDriveSinceStartup || mCurrentDrive.getUserId() == null) {
            Integer speed = sample.getSpeed();
            if (mIsFirstDriveSinceStartup || speed != null && speed.intValue() != 0) {
                mIsFirstDriveSinceStartup = false;
                
                // Set vibrate and/or sound when drive starts
                alertDriving();

                updateDrive(mCurrentDrive, true, mActiveHead, mActiveExec);
                mLastRpmRuleSample = sample;
                mLastSpeedRuleSample = sample;
            }
        }
        
        // Only samples with both RPM and speed move the anchors. Example: RPM 0 and speed 0 at
        // t=10, 11 and 13.5 keep the first zero sample at t=10, and ZeroExceeded applies from just
        // after t=13.
        if (sample.getRpm() != null && sample.getSpeed() != null) {
            if (sample.getRpm().intValue() == 0 && sample.getSpeed().intValue() == 0) {
                if (mFirstZeroRuleSample == null) {
                    mFirstZeroRuleSample = sample;
                }
            }
            else {
                mLastOkSample = sample;
                mFirstZeroRuleSample = null;
            }
            // The RPM and speed anchors advance only when the value changes, so they mark where a
            // constant run began.
            if (mLastRpmRuleSample != null && mLastRpmRuleSample.getRpm() != null && mLastRpmRuleSample.getRpm().intValue() != sample.getRpm().intValue()) {
                    mLastRpmRuleSample = sample;
            }
            if (mLastSpeedRuleSample != null && mLastSpeedRuleSample.getSpeed() != null && mLastSpeedRuleSample.getSpeed().intValue() != sample.getSpeed().intValue()) {
                mLastSpeedRuleSample = sample;
            }
        }

        mLastSample = sample;
    }

    /**
     * Writes one chunk to the drives folder, named after its start time; GPS-only chunks use the
     * version 5 writer and the others the version 3 writer. The path is returned for upload.
     */
    private String writeDriveToDisk(DriveItem item) throws IOException {
        File driveDir = new File(String.format("%s/%s/", mContext.getFilesDir().getAbsolutePath(), DRIVE_DIRECTORY));
        if (!driveDir.exists())
            driveDir.mkdirs();

        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd hh-mm-ss");
        String driveFile = String.format("%s/%s.txt", driveDir.getAbsoluteFile(), timeFormat.format(item.getStartTime()));
        
        if (item.getDeviceMode() == DeviceMode.NonObd.ordinal()) {
            item.writeToFileVer5(driveFile, mVehicleDb);
        }
        else {
            item.writeToFileVer3(driveFile, mVehicleDb);
        }
        
        return driveFile;
    }


    /**
     * Needs an auth token. Remembers the connected device, stores it as DeviceUsed and reports it
     * to the web service on a new thread; success sets mDeviceUploaded and broadcasts, failure
     * only prints the exception.
     */
    private void setFixedDevice(int computerId) {
        final String authToken = mApp.getAuthToken();
        if (authToken == null)
            return;
        
        mFixedDevice = lookupDevice(computerId);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor ed = settings.edit();
        ed.putInt("DeviceUsed", computerId);
        ed.commit();

        // Upload device in background
        final int deviceId = computerId;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                DriveService driveService = new DriveService(OBDService.this, authToken);
                try {
                    driveService.updateDeviceItem(deviceId);
                    mDeviceUploaded = true;
                    broadcastDeviceUpdate();
                } catch (WebServiceException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Writes a debug summary of the connected device's upload state and the loaded configuration
     * to the platform log.
     */
    public void dumpExecution() {
        StringBuilder builder = new StringBuilder();
        
        builder.append(String.format("%s\r\n", mFixedDevice != null ?
                (mDeviceUploaded ? String.format("Device %d uploaded OK.", mFixedDevice.getComputerId()) : String.format("Device %d upload failed (or not done).", mFixedDevice.getComputerId())) : "No device connected."));
        
        if (mObdExec != null)
            builder.append(mObdExec.toString());

        Log.d(TAG, builder.toString());
    }

    /**
     * Compares year, month and day in the default time zone.
     */
    private boolean isSameDay(Date a, Date b) {
        Calendar calA = Calendar.getInstance();
        calA.setTime(a);
        Calendar calB = Calendar.getInstance();
        calB.setTime(b);
        return calA.get(Calendar.YEAR) == calB.get(Calendar.YEAR) && calA.get(Calendar.MONTH) == calB.get(Calendar.MONTH) &&
                calA.get(Calendar.DAY_OF_MONTH) == calB.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Plays the drive-start sound if enabled. Ids 0, 5 and 6 share one sound; id 100 plays another
     * only when the app's value equals the fixed string; other ids play nothing. The old player is
     * released first, and any failure, including a null player from MediaPlayer.create, is caught
     * and printed.
     */
    private void alertDriving() {

        if (!mDriveAudioActive)
            return;

        try {
            int appId = mApp.getAppId();

            int alarmResId = 0;

            if (appId == 100) {
                String malk = mApp.getMalk();
                if (malk != null && malk.equals("27044216-54e6-47b7-baef-0fa4b2344942"))
                    alarmResId = R.raw.three_beeps;
            }
            else if (appId == 0 || appId == 5 || appId == 6) {
                alarmResId = R.raw.enerfydriving;
            }

            if (alarmResId != 0) {
                if (mMediaPlayer != null)
                    mMediaPlayer.release();
                mMediaPlayer = MediaPlayer.create(getApplicationContext(), alarmResId);
                mMediaPlayer.start();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the break-time alert once per drive; startDrive and a full endCurrentDrive clear the
     * flag. A missing text key leaves the text empty. It also broadcasts noteType 1; the other
     * alerts send 2 to 5.
     */
    private void alertBreakTime() {

        if (!mAlarmBreakTimeEnabled || mAlarmBreakTimeAlerted)
            return;
        
        mAlarmBreakTimeAlerted = true;

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        JSONObject textsJson = mApp.getLanguageTexts();
        String text = "";
        try {
            text = textsJson.getString("Alert_BreakTimeText");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent , PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification;

        long when = System.currentTimeMillis();

        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setContentTitle("Enerfy")
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_note)
                .setTicker("Enerfy")
                .setVibrate(new long[]{500, 500, 500, 500, 500})
                .setWhen(when);

        notification = notificationBuilder.build();

        mNoteMgr.notify(NOTIFICATION_BREAK_TIME, notification);

        Intent broadcaster = new Intent(ALERT_INFO_INTENT);
        broadcaster.setPackage(PACKAGE_INTENT_RECEIVER);
        broadcaster.putExtra("noteType", 1);
        sendBroadcast(broadcaster);
    }
    
    private void cancelAlertBreakTime() {
        if (!mAlarmBreakTimeAlerted)
            return;
        mNoteMgr.cancel(NOTIFICATION_BREAK_TIME);
        mAlarmBreakTimeAlerted = false;
    }

    /**
     * Driven by storeSample each second: the flag clears as soon as speed is back at or under the
     * limit, so with limit 120, averages of 125, 118 and 121 alert, cancel and alert again.
     */
    private void alertMaxSpeed() {

        if (!mAlarmMaxSpeedEnabled || mAlarmMaxSpeedAlerted)
            return;

        mAlarmMaxSpeedAlerted = true;

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        JSONObject textsJson = mApp.getLanguageTexts();
        String text = "";
        try {
            text = textsJson.getString("Alert_MaxSpeedText");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent , PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification;

        long when = System.currentTimeMillis();

        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setContentTitle("Enerfy")
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_note)
                .setTicker("Enerfy")
                .setVibrate(new long[]{500, 500, 500, 500, 500})
                .setWhen(when);

        notification = notificationBuilder.build();

        mNoteMgr.notify(NOTIFICATION_MAX_SPEED, notification);

        Intent broadcaster = new Intent(ALERT_INFO_INTENT);
        broadcaster.setPackage(PACKAGE_INTENT_RECEIVER);
        broadcaster.putExtra("noteType", 2);
        sendBroadcast(broadcaster);
    }

    private void cancelAlertMaxSpeed() {
        if (!mAlarmMaxSpeedAlerted)
            return;
        mNoteMgr.cancel(NOTIFICATION_MAX_SPEED);
        mAlarmMaxSpeedAlerted = false;
    }

    /**
     * No setting gates this alert; startDrive and cancelHighDivision clear its flag.
     */
    private void alertHighDivision() {
        if (mAlarmHighDivisionAlerted)
            return;

        mAlarmHighDivisionAlerted = true;

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        JSONObject textsJson = mApp.getLanguageTexts();
        String text = "";
        try {
            text = textsJson.getString("Alert_HighDivisionText");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent , PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification;

        long when = System.currentTimeMillis();

        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setContentTitle("Enerfy")
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_note)
                .setTicker("Enerfy")
                .setVibrate(new long[]{500, 500, 500, 500, 500})
                .setWhen(when);

        notification = notificationBuilder.build();

        mNoteMgr.notify(NOTIFICATION_HIGH_DIVISION, notification);

        Intent broadcaster = new Intent(ALERT_INFO_INTENT);
        broadcaster.setPackage(PACKAGE_INTENT_RECEIVER);
        broadcaster.putExtra("noteType", 3);
        sendBroadcast(broadcaster);
    }

    private void cancelHighDivision() {
        if (!mAlarmHighDivisionAlerted)
            return;
        mNoteMgr.cancel(NOTIFICATION_HIGH_DIVISION);
        mAlarmHighDivisionAlerted = false;
    }

    /**
     * Replaces [amount] with the whole part of the cost, or with nothing when the cost is zero or
     * negative; for example 149.7 gives 149.
     */
    private void alertHighUsage(double cost) {
        if (mAlarmHighUsageAlerted)
            return;

        mAlarmHighUsageAlerted = true;

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        JSONObject textsJson = mApp.getLanguageTexts();
        String text = "";
        try {
            text = textsJson.getString("Alert_HighUsageText");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        text = text.replace("[amount]", cost > 0 ? String.format("%d", (long) cost) : "");

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent , PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification;

        long when = System.currentTimeMillis();

        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setContentTitle("Enerfy")
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_note)
                .setTicker("Enerfy")
                .setVibrate(new long[]{500, 500, 500, 500, 500})
                .setWhen(when);

        notification = notificationBuilder.build();

        mNoteMgr.notify(NOTIFICATION_HIGH_USAGE, notification);

        Intent broadcaster = new Intent(ALERT_INFO_INTENT);
        broadcaster.setPackage(PACKAGE_INTENT_RECEIVER);
        broadcaster.putExtra("noteType", 4);
        sendBroadcast(broadcaster);
    }

    private void cancelHighUsage() {
        if (!mAlarmHighUsageAlerted)
            return;
        mNoteMgr.cancel(NOTIFICATION_HIGH_USAGE);
        mAlarmHighUsageAlerted = false;
    }

    /**
     * At most once per calendar day: a stored alert time on today's date skips it. Without the
     * text key no alert is shown and nothing is stored, so a later call tries again.
     */
    private void alertDriveNotStarted() {
        if (mAlarmDriveNotStartedTime != null) {
            Date now = new Date();
            if (isSameDay(mAlarmDriveNotStartedTime, now))
                return;
        }

        JSONObject textsJson = mApp.getLanguageTexts();
        String text = "";
        try {
            text = textsJson.getString("Alert_DriveNotStarted");
        } catch (JSONException e) {
            return; // no alert if language file not loaded
        }

        setAlarmDriveNotStartedTime(new Date());

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent , PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification;

        long when = System.currentTimeMillis();

        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setContentTitle("Enerfy")
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_note)
                .setTicker("Enerfy")
                .setVibrate(new long[]{500, 500, 500, 500, 500})
                .setWhen(when);

        notification = notificationBuilder.build();

        mNoteMgr.notify(NOTIFICATION_DRIVE_NOT_STARTED, notification);

        Intent broadcaster = new Intent(ALERT_INFO_INTENT);
        broadcaster.setPackage(PACKAGE_INTENT_RECEIVER);
        broadcaster.putExtra("noteType", 5);
        sendBroadcast(broadcaster);

    }

    /**
     * Restarts the one-minute timer; when it fires, stopLog turns file logging off.
     */
    private void startStopLogTimer() {
        mBgMsgHandler.removeMessages(MSG_STOP_LOG);
        mBgMsgHandler.sendEmptyMessageDelayed(MSG_STOP_LOG, STOP_LOG_MS);
    }

    /**
     * Completion needs both maximums above zero and both steps at their maximum; for example
     * network 3 of 3 with protocol 4 of 5 is incomplete. Only a change of state acts: completing
     * arms the log stop and clears the loss time, losing completion turns logging on and starts
     * the LostConnection clock. Every call broadcasts the step.
     */
    private void notifyObdStep() {
        int deviceId = mLastEventDevice != null ? mLastEventDevice.getComputerId() : 0;

        boolean wasCompleted = mIsObdCompleted;
        mIsObdCompleted = false;
        if (mLastMaxNetStep > 0 && mLastMaxPclStep > 0) {
            mIsObdCompleted = mLastNetStep >= mLastMaxNetStep && mLastPclStep >= mLastMaxPclStep;
        }
        if (mIsObdCompleted != wasCompleted) {
            if (mIsObdCompleted) {
                startStopLogTimer();
                mConnectionLostTime = null;
                mIsGpsCompleted = false;
            }
            else {
                mLogService.setLogEnabled(true);
                mConnectionLostTime = new Date();
            }
        }

        String s = String.format("ObdStep step=%d, completed=%b", mLastPclStep, mIsObdCompleted);
        mLogService.logFile(s, false);
        broadcastStep(mDeviceListLoaded, mLastEventDevice, mTryCount,
                mLastNetStep, mLastMaxNetStep, mLastPclStep, mLastMaxPclStep, mIsObdCompleted);
    }

    /**
     * Reads UTF-8 text line by line and ends each line with a newline whatever the original line
     * ending was; closes the stream even on error.
     */
    protected String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        }
        finally {
            try {
                is.close();
            }
            catch (IOException e) {
                // Ignore
            }
        }
        return sb.toString();
    }

    /**
     * Returns null when the stream cannot be read or parsed. The device matching mUsedDeviceId is
     * moved to the front of the list; with duplicate ids the last match wins.
     */
    private OBDExecution loadObdExecFromStream(InputStream is) {
        DeviceItem usedDevice = null;
        String json = null;
        try {
            json = convertStreamToString(is);
        }
        catch (IOException e) {
            // Ignore
        }
        if (json == null)
            return null;

        Log.d(TAG, String.format("OBD json: %s", json));

        OBDExecution exec = null;
        try {
            JSONObject jsonObj = new JSONObject(json);
            exec = new OBDExecution();
            exec.readFromJson(jsonObj);
        }
        catch (JSONException e) {
            exec = null;
        }
        if (exec == null)
            return null;

        for (DeviceItem item : exec.getComputers()) {
            if (item.getComputerId() == mUsedDeviceId) {
                usedDevice = item;
            }
        }

        // Put the used device first in the list
        if (usedDevice != null) {
            ArrayList<DeviceItem> computers = new ArrayList<DeviceItem>();
            computers.addAll(exec.getComputers());
            computers.remove(usedDevice);
            computers.add(0, usedDevice);
            exec.setComputers(computers);
        }
        return exec;
    }

    /**
     * A missing or unreadable file gives null, which loadObdExecution answers with the bundled
     * copy.
     */
    private OBDExecution loadObdExecFromFile(String fileName) {
        OBDExecution exec = null;
        try {
            FileInputStream is = new FileInputStream(fileName);
            try {
                exec = loadObdExecFromStream(is);
            }
            finally {
                is.close();
            }
        }
        catch (IOException e) {
            // Ignore
        }
        return exec;
    }

    /**
     * A login change restarts the mode so the new login state applies and a manual stop no longer
     * blocks auto-connect.
     */
    public void loggedIn() {
        mObdManualStopped = false;
        updateServiceMode(true);
    }

    public void loggedOut() {
        mObdManualStopped = false;
        updateServiceMode(true);
    }

    /**
     * The downloaded file wins; the bundled resource is used only when the file is missing,
     * unreadable or not valid JSON.
     */
    public OBDExecution loadObdExecution() {
        OBDExecution exec = loadObdExecFromFile(mObdExecFileName);
        // Fall back to the bundled resource
        if (exec == null) {
            Resources res = getResources();
            try {
                InputStream is = res.openRawResource(R.raw.obd);
                try {
                    exec = loadObdExecFromStream(is);
                }
                finally {
                    is.close();
                }
            }
            catch (IOException e) {
                // Ignore
            }
        }
        return exec;
    }

    /**
     * Same fallback as loadObdExecution but returns the raw JSON; unlike that method, a file that
     * exists but holds invalid JSON throws JSONException instead of falling back.
     */
    public JSONObject loadObdExecutionJson() throws JSONException {
        String json = null;
        try {
            FileInputStream is = new FileInputStream(mObdExecFileName);
            try {
                json = convertStreamToString(is);
            }
            finally {
                is.close();
            }
        }
        catch (IOException e) {
            // Ignore
        }

        // Fall back to the bundled resource
        if (json == null) {
            Resources res = getResources();
            try {
                InputStream is = res.openRawResource(R.raw.obd);
                try {
                    json = convertStreamToString(is);
                }
                finally {
                    is.close();
                }
            }
            catch (IOException e) {
                // Ignore
            }
        }

        if (json == null)
            return null;

        return new JSONObject(json);
    }

    private ProtocolManager.ProtocolListener mProtocolListener = new ProtocolManager.ProtocolListener() {

        // Attaches the newest unconsumed GPS location; storeSample clears it each second, so a
        // sample gets coordinates only if a location arrived since then. Speed stays in meters per
        // second here, while storeSample converts it to km/h.
        @Override
        public void onSample(ProtocolManager protocolManager, SampleItem sample) {
            Double gpsLatitude = null;
            Double gpsLongitude = null;
            Double gpsSpeed = null;
            Location gpsLocation = mLastSampleLocation;
            if (gpsLocation != null) {
                gpsLatitude = gpsLocation.getLatitude();
                gpsLongitude = gpsLocation.getLongitude();
                gpsSpeed = (double)gpsLocation.getSpeed();
            }
            sample.setGpsLatitude(gpsLatitude);
            sample.setGpsLongitude(gpsLongitude);
            sample.setGpsSpeed(gpsSpeed);

            // Without a login the averages are discarded; with one a drive is opened if needed
            // before the sample is broadcast and processed.
            if (!mApp.isLoggedIn()) {
                resetRealtimeValues();
            }
            else {
                startDrive();

                // Send data to web view via messages
                broadcastSample(mCurrentDrive, sample);

                // Process the sample
                processNewSample(sample, protocolManager);
            }

        }


        // Stores the vehicle identity for later drive stamping and broadcasts it. For OBD22
        // devices, modeId 2 checks the electric state or asks for an insurance binding and fetches
        // the uploaded travel id; modeId 4 uploads stored travel records and clears them in the
        // device after success. Web calls run on new threads and only log failures.
        @Override
        public void onVin(ProtocolManager protocolManager, String vin,
                String serial_no, String dev_uuid, boolean boxRemoved,
                JSONArray driveInfo, int modeId) {

            mLogService.logFile(String.format("vin %s, serialNo: %s, boxRemoved: %b", vin, serial_no, boxRemoved), true);

            final String authToken = mApp.getAuthToken();

            mVin = vin;
            mSerialNo = serial_no;
            mBoxRemoved = boxRemoved;

            broadcastVin(mVin, mSerialNo, dev_uuid);

            if (protocolManager.getObdProtocolType() == ProtocolType.OBD22) {

                final ProtocolManager thisProtocol = protocolManager;
                final String serialNo = serial_no;
                final String devUuid = dev_uuid;

                if (modeId == 2) {
                    int isElectricCarResult = isElectricCheck(thisProtocol, serialNo, devUuid);
                    if (isElectricCarResult == 1) {
                        mDeviceMode = DeviceMode.Electric;
                        // Passing null head and execution leaves the drive's PID columns as they
                        // are while the identity is stamped.
                        updateDrive(mCurrentDrive, true, null, null);                    
                    }
                    else if (isElectricCarResult == 0) {
                        try {
                            broadcastBindInsurance(serialNo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    // Look up the already uploaded travel id
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            DriveService driveService = new DriveService(OBDService.this, authToken);
                            try {
                                mLogService.logFile("driveService.getTravelData", true);
                                int travelId = driveService.getTravelData(serialNo);
                                ((ProtocolOBD22)thisProtocol).setUploadedTravelId(travelId);
                                mLogService.logFile(String.format("driveService.getTravelData result %d", travelId), true);
                            }
                            catch (Exception e) {
                                mLogService.logFile("driveService.getTravelData failed", true);
                            }
                        }
                    });
                    thread.start();
                }

                // Upload travel data stored in the device
                if (modeId == 4 && driveInfo.length() > 0) {

                    try {
                        final JSONArray driveRecords = driveInfo;
                        // The last record's travelId bounds what the device may delete after a
                        // successful upload.
                        final int lastTravelId = driveInfo.getJSONObject(driveInfo.length() - 1).getInt("travelId");
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                DriveService driveService = new DriveService(OBDService.this, authToken);
                                try {
                                    mLogService.logFile("driveService.postTravelData", true);
                                    driveService.postTravelData(serialNo, driveRecords);
                                    mLogService.logFile("driveService.postTravelData success", true);
                                    ((ProtocolOBD22)thisProtocol).clearTravelsIncluding(lastTravelId);
                                }
                                catch (Exception e) {
                                    mLogService.logFile("driveService.postTravelData failed", true);
                                }
                            }
                        });
                        thread.start();
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Returns 1 when an insurance for this serial has connection type 2 or a bound BLE device
        // with this uuid is flagged electric, else 0. A JSON error in the bound list stops the
        // search and gives 0.
        @Override
        public int isElectricCheck(ProtocolManager thisProtocol, String serialNo, String devUuid) {
            // Electric if the insurance for this serial number has connection type 2
            for (EnerfyUserProfile.Insurance insurance : mApp.getUserProfile().getInsurances()) {
                if (insurance.getSerialNo() != null && insurance.getSerialNo().equals(serialNo) && insurance.getConnectionType() == 2) {
                    return 1;
                }
            }

            // Check if the bound device is registered as electric
            if (mNetworkBLE != null) {
                try {
                    JSONArray devices = mNetworkBLE.getBoundDevices();
                    for (int i = 0; i < devices.length(); ++i) {
                        JSONObject boundDevice = devices.getJSONObject(i);
                        if (boundDevice.getString("uuid").equals(devUuid) && boundDevice.getBoolean("isElectric")) {
                            return 1;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }

        // Remembers and reports the connected device, refreshes the location mode, opens a drive
        // if none is open, and stops the other protocol managers so only the connected one stays
        // active.
        @Override
        public void onConnect(ProtocolManager protocolManager, NetworkType networkType, DeviceItem deviceItem) {
            mLogService.logFile("Got contact with device", true);
            broadcastDeviceUpdate();
            
            mIsObdConnected = true;

            mLastStartLocation = mLastLocation;

            // Use this device for future automatic connects
            int deviceId = deviceItem.getComputerId();
            // setFixedDevice makes its web call on its own thread, so this callback does not wait
            // for it.
            setFixedDevice(deviceId);

            mWorker.updateLocationService();

            if (mCurrentDrive == null)
                startDrive();
            
            // Stop other protocol managers but not the active one
            for (ProtocolManager otherManager : mProtocolMgrs) {
                if (otherManager != protocolManager) {
                    Log.d(TAG, "Stopped protocolManager.");
                    otherManager.stop(false);
                }
            }

        }

        @Override
        public void onConnectFailed(ProtocolManager protocolManager, NetworkType networkType, Exception ex) {
            if (mTryDevice != null && mTryDevice.getProtocolType() == protocolManager.getObdProtocolType()) {
                mTryDevice.getNetworkType();
            }
        }

        @Override
        public void onTemporaryDown(ProtocolManager protocolManager, NetworkType networkType) {
        }

        // Drops partial averages and resets the protocol step. An unconfirmed drive ends at once;
        // a confirmed one stays open and the break rules decide when it ends.
        @Override
        public void onLostContact(ProtocolManager protocolManager, NetworkType networkType) {
            mLogService.logFile("Lost contact with device", true);
            
            mIsObdConnected = false;

            resetRealtimeValues();

            mLastPclStep = 0;
            mLastStartLocation = null;

            if (mCurrentDrive != null && mCurrentDrive.getUserId() == null) {
                endCurrentDrive(true);
            }
        }

        // A step lower than the last one means a new attempt, so the try count grows; for example
        // network step 3 followed by 1. All values are then stored and notifyObdStep decides
        // completion.
        @Override
        public void onStateChange(ProtocolManager protocolManager, NetworkType networkType, DeviceItem deviceItem,
                String nStateDesc, short nStep, short maxNStep,
                ProtocolType obdPclType, short ecuPclType, String pStateDesc, short pclStep, short maxPclStep) {

            if (nStep < mLastNetStep || pclStep < mLastPclStep) {
                ++mTryCount;
            }

            mLastNetworkType = networkType;
            mLastEventDevice = deviceItem;
            mLastNStateDesc = nStateDesc;
            mLastNetStep = nStep;
            mLastMaxNetStep = maxNStep;
            mLastObdPclType = obdPclType;
            mLastEcuPclType = ecuPclType;
            mLastPStateDesc = pStateDesc;
            mLastPclStep  = pclStep;
            mLastMaxPclStep = maxPclStep;

            if (pStateDesc != null)
                mLogService.logFile(mLastPStateDesc, false);

            notifyObdStep();
        }


    };

    /**
     * Runnable of the worker thread: it creates the Looper, the background handler and the network
     * managers, resumes an open drive and then runs the message loop. It also owns location
     * handling, which the rest of the service reaches through updateLocationService.
     */
    private class WorkerLooper implements Runnable {

        private LocationManager mLocation;
        private String mProviderName;

        private BluetoothAdapter mBluetoothAdapter;

        /**
         * In GPS-only mode with OBD started and no drive, the first location update opens a
         * confirmed drive; the full end first closes any rows left open.
         */
        private void checkGpsStart() {
            // Start drive if driving (during non-obd mode only)

            if (mDeviceMode == DeviceMode.NonObd && mIsObdStarted && mCurrentDrive == null) {
                Date now = new Date();
                endCurrentDrive(true);
                mCurrentDrive = newDrive(null, null, true, now, now);
                updateLocationService();
            }
        }

        /**
         * With no drive and a Bluetooth adapter, alerts when Bluetooth is off, or when it is on
         * and a drive already ended today; for example Bluetooth on with the last stop yesterday
         * gives no alert.
         */
        private void checkStartedDrive() {
            // check for no drive started
            if (mCurrentDrive == null && mBluetoothAdapter != null) {
                boolean sameDayStop = false;
                boolean bluetoothEnabled = mBluetoothAdapter.isEnabled();
                if (mLastDriveStopTime != null) {
                    Date now = new Date();
                    sameDayStop = isSameDay(mLastDriveStopTime, now);
                }
                if ((bluetoothEnabled && sameDayStop) || !bluetoothEnabled) {
                    alertDriveNotStarted();
                }
            }
        }


        private final LocationListener mLocationListener = new LocationListener() {

            // Copies the location so later changes to the passed object do not affect it. In
            // significant-change mode an update means the device moved far enough to be reported,
            // so precise updates are tried again.
            @Override
            public void onLocationChanged(Location location) {

                mLastLocation = new Location(location);
                mLastSampleLocation = mLastLocation;
                if (mLastStartLocation == null) {
                    mLastStartLocation = mLastLocation;
                }

                checkStartLocation();

                if (mLocationServiceMode == 1) {
                    mLogService.logFile("Significant location update triggered", true);
                    mExternalTryLogin = true;
                    updateLocationService();
                }

            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

        };

        private void checkStartLocation() {
            checkGpsStart();
            checkStartedDrive();
        }

        /**
         * Significant changes ask for medium accuracy, low power and 500 m between updates;
         * precise mode asks for high accuracy every second. With the GPS provider off it returns
         * without changing the mode, so the next call tries again. Removing the listener first
         * keeps it registered only once.
         */
        private void doUpdateLocationService(boolean bigChangeOnly) {

            boolean gpsEnabled = mLocation.isProviderEnabled("gps");
            boolean driveActive = mCurrentDrive != null;

            int updateInterval = 0;
            int minDistance = 0;

            if (bigChangeOnly)
            {
                updateInterval = 0;
                minDistance = 500; // 0.5 km between updates
            }
            else {
                // GPS update every second
                updateInterval = GPS_UPDATE_INTERVAL1_MS;
                minDistance = 0;
            }

            mLogService.logFile(String.format("doUpdateLocationService, driveActive %b, gpsEnabled %b, significantOnly %b, gpsInterval %d, gpsDistance %d",
                    driveActive, gpsEnabled, bigChangeOnly, updateInterval, minDistance), true);

            if (!gpsEnabled) {
                return;
            }

            Criteria criteria = new Criteria();
            if (bigChangeOnly) {
                mLocationServiceMode = 1;
                criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
            }
            else {
                mLocationServiceMode = 2;
                // precise gps location
                criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
                criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
                criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
                criteria.setCostAllowed(false);
            }
            // enabledOnly is false, so the best matching provider is returned even when it is
            // disabled.
            mProviderName = mLocation.getBestProvider(criteria, false);

            if (mProviderName != null) {
                try {
                    mLocation.removeUpdates(mLocationListener);
                    mLocation.requestLocationUpdates(mProviderName, updateInterval, minDistance, mLocationListener);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }

        private void stopLocationService() {
            try {
                mLogService.logFile("stopLocationService", true);
                mLocation.removeUpdates(mLocationListener);
                mLocationServiceMode = 0;
            } catch (SecurityException e1) {
                e1.printStackTrace();
            }
        }

        /**
         * Three tiers: precise when a user id is set and a drive is open, OBD is started, or an
         * external app is logging in or driving; significant changes for external apps otherwise;
         * off in all other cases. A waiting external login schedules a stop of precise mode after
         * 180 s.
         */
        private void updateLocationService() {
            Date now = new Date();
            boolean isExternal = mApp.isExternalApp() && (mExternalTryLogin || mExternalDrive);
            boolean isExternalWaiting = mApp.isExternalApp() && mExternalTryLogin && !mExternalDrive;

            if (mApp.getUserId() != 0 &&
                    (mCurrentDrive != null || mServiceMode == ObdServiceMode.ObdStarted || isExternal)) {
                if (mLocationServiceMode != 2) {
                    mLogService.logFile("GPS accuracy changed to Best", true);
                    doUpdateLocationService(false);

                    if (isExternalWaiting)
                        mBgMsgHandler.sendEmptyMessageDelayed(MSG_STOP_EXTERNAL_LOCATION, STOP_EXTERNAL_LOCATION_MS);
                }
            }
            else if (mApp.isExternalApp()) {
                if (mLocationServiceMode != 1) {
                    mLogService.logFile("GPS now only using significant changes again", true);
                    doUpdateLocationService(true);
                }
            }
            else {
                if (mLocationServiceMode != 0) {
                    mLogService.logFile("GPS now stopped", true);
                    stopLocationService();
                }
            }
        }

        /**
         * First ticks after about a second; each handler method re-arms its own message, so these
         * calls only start the chains.
         */
        public void startObdTimers() {
            mBgMsgHandler.sendEmptyMessageDelayed(MSG_CHECK_UPLOAD, UPLOAD_INTERVAL_MS);
            mBgMsgHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_FILES, 1000);
            mBgMsgHandler.sendEmptyMessageDelayed(MSG_PURGE_FILES, 1000);
            mBgMsgHandler.sendEmptyMessageDelayed(MSG_STORE_SAMPLE, STORE_SAMPLE_INTERVAL_MS);
            if (mApp.isExternalApp())
                mBgMsgHandler.sendEmptyMessageDelayed(MSG_LAST_PARTIAL, LAST_PARTIAL_INTERVAL_MS);
        }

        public void stopObdTimers() {
            mBgMsgHandler.removeMessages(MSG_CHECK_UPLOAD);
            mBgMsgHandler.removeMessages(MSG_DOWNLOAD_FILES);
            mBgMsgHandler.removeMessages(MSG_PURGE_FILES);
            mBgMsgHandler.removeMessages(MSG_STORE_SAMPLE);
            if (mApp.isExternalApp()) {
                mBgMsgHandler.removeMessages(MSG_LAST_PARTIAL);
                mBgMsgHandler.removeMessages(MSG_STOP_EXTERNAL_LOCATION);
            }
        }

        /**
         * Looper.prepare must come before the handler so it binds to this thread. BLE is created
         * only from JELLY_BEAN_MR2, where scanning starts at once. The drive is resumed before
         * signalling ready, so the starting thread sees it. After the loop quits, location updates
         * are removed.
         */
        @Override
        public void run() {

            Looper.prepare();

            mBgMsgHandler = new BackgroundMsgHandler();

            mNetworkBT = new NetworkBT(mContext, mLogService);

            // Filter deviceItems
            ArrayList<DeviceItem> deviceList = filterDeviceItems(mNetworkBT.getNetworkType());
            mNetworkBT.setDeviceList(deviceList);

            mNetworkBLE = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mNetworkBLE = new NetworkBLE(mContext, mLogService);

                // Filter deviceItems
                deviceList = filterDeviceItems(mNetworkBLE.getNetworkType());
                mNetworkBLE.setDeviceList(deviceList);

                // Start scanning
                mBgMsgHandler.sendEmptyMessage(MSG_START_SCAN);
            }

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mLocation = (LocationManager)OBDService.this.getSystemService(Context.LOCATION_SERVICE);

            endOrOpenCurrentDrive();

            // Let the starting thread continue
            synchronized (mWorkerLoopSync) {
                mWorkerReady = true;
                mWorkerLoopSync.notifyAll();
            }

            Looper.loop();

            stopLocationService();
        }
    }

    /**
     * Created in the worker's run, so every message it handles runs on the worker thread.
     */
    private class BackgroundMsgHandler extends Handler {

        /**
         * Set on the handler's side when an upload thread starts and cleared by that thread;
         * checkUploadFiles starts no new upload while it is set.
         */
        private volatile boolean mPendingUpload;

        /**
         * Acts only with an open drive and insurance. Bit 0 of alarm raises the high-division
         * alert and bit 1 the high-usage alert with insuranceCost; alarm 3 raises both. A missing
         * alarm key throws.
         */
        private void partialUploaded(JSONObject json) throws JSONException {

            if (mCurrentDrive == null || !mApp.hasInsurance())
                return;

            int alarm = json.getInt("alarm");

            if ((alarm & 1) == 1) {
                alertHighDivision();
            }
            if ((alarm & 2) == 2) {
                double cost = json.getDouble("insuranceCost");
                alertHighUsage(cost);
            }
        }

        /**
         * Uploads the first finished chunk on a new thread: write the file, upload with progress,
         * delete the row, refresh counts, then either report done or wait 2.5 s and fetch the
         * latest partial result for the serial. Success resets the back-off to 1 s; failure
         * doubles it up to 80 s.
         */
        private void startAnyUpload() {

            List<DriveItem> unfinished = mVehicleDb.getFinishedDrives();
            mNumFinishedDrives = unfinished.size();

            if (unfinished.size() > 0) {
                final DriveItem drive = unfinished.get(0);
                final int totalFiles = unfinished.size();
                final String authToken = mApp.getAuthToken();
                // Without a token nothing starts and the pending flag stays false.
                if (authToken == null)
                    return;

                final int itemId = drive.getId();
                final Date driveEndTime = drive.getEndTime();
                mPendingUpload = true;
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        DriveService api = new DriveService(OBDService.this, authToken);
                        try {
                            Log.d(TAG, "Upload start");
                            broadcastUploadProgress(drive, UploadStatus.Start, 0);
                            String driveFile = writeDriveToDisk(drive);
                            Date startTime = drive.getDriveStartTime();
                            boolean finalChunk = drive.getFinalChunk();
                            String serialNo = drive.getSerialNo();
                            mLogService.logFile(String.format("driveService:uploadFile %s (finalChunk %b)", driveFile, finalChunk), true);
                            api.uploadFile(driveFile, startTime, finalChunk, new DriveService.UploadCallback() {
                                public void onProgress(int percent) {
                                    broadcastUploadProgress(drive, UploadStatus.Progress, percent);
                                }
                            });
                            mLogService.logFile("driveService:uploadFile (done)", true);

                            ++mNumUploadedDrives;

                            mVehicleDb.removeDrive(itemId);

                            mNumFinishedDrives = mVehicleDb.getDrivesCount();
                            
                            Log.d(TAG, "Upload end");

                            // Based on the count taken when the upload started.
                            int incompleteDrives = totalFiles - 1;

                            // Nothing open and nothing left: report done without fetching a
                            // partial result.
                            if (mCurrentDrive == null && mNumFinishedDrives == 0) {
                                broadcastUploadDone(drive, null, 0, null, driveEndTime, 0, mNumUploadedDrives);
                            }
                            else {
                                Thread.sleep(2500);
                                JSONObject partial = null;
                                try {
                                    partial = api.getLastPartial(serialNo);
                                    broadcastUploadDone(drive, null, 0, partial, driveEndTime, incompleteDrives, mNumUploadedDrives);
                                    if (mIsObdStarted) {
                                        double totalEnerfys = partial.getDouble("enerfys");
                                        double totalEnerfyTech = partial.getDouble("enerfyTech");
                                        DriveItem currentDrive = mCurrentDrive; // for concurrency
                                    }

                                    partialUploaded(partial);
                                }
                                catch (WebServiceException | JSONException e) {
                                    // The chunk is uploaded and deleted already: a partial result
                                    // that can't be fetched or read is no upload error.
                                    mLogService.logFile(String.format("driveService:exception %s", e.toString()), true);
                                    // Reports only when fetching failed; if parsing fails after a
                                    // successful fetch, done was already broadcast.
                                    if (partial == null)
                                        broadcastUploadDone(drive, null, 0, null, driveEndTime, incompleteDrives, mNumUploadedDrives);
                                }
                            }

                            mLastUploadTime = new Date();
                            mUploadInterval = 1.0;
                        }
                        catch (Exception e) {

                            Log.d(TAG, "Upload end");
                            mLogService.logFile(String.format("driveService:exception %s", e.toString()), true);

                            // Error occurred during upload. Increase timeout.
                            broadcastUploadDone(drive, e.getMessage(), 0, new JSONObject(), driveEndTime, totalFiles, mNumUploadedDrives);

                            mLastUploadTime = new Date();

                            mUploadInterval = mUploadInterval * 2.0;
                            if (mUploadInterval > MAX_UPLOAD_INTERVAL) {
                                mUploadInterval = MAX_UPLOAD_INTERVAL;
                            }
                        }
                        finally {
                            mPendingUpload = false;
                        }
                    }});
                thread.start();
            }
        }

        /**
         * Downloads the configuration to the JSON file; the new list is used the next time
         * startManagers or loadObdExecution reads it. On failure the flag stays false and the
         * minute timer tries again.
         */
        private void downloadObdExec() {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    final String authToken = mApp.getAuthToken();
                    if (authToken == null)
                        return;

                    DriveService driveService = new DriveService(OBDService.this, authToken);
                    try {
                        driveService.loadObdExecToFile(mObdExecFileName);
                        mObdExecDownloaded = true;
                        broadcastDeviceUpdate();
                        Log.d(TAG, "Got and saved device items.");
                    } catch (WebServiceException e) {
                        Log.d(TAG, e.toString());
                    }
                }
            });
            thread.start();
        }

        /**
         * Downloads the adapter firmware file the same way; retried each minute until it succeeds.
         */
        private void downloadObd2Bin() {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    final String authToken = mApp.getAuthToken();
                    if (authToken == null)
                        return;

                    DriveService driveService = new DriveService(OBDService.this, authToken);
                    try {
                        driveService.loadObd2FirmwareToFile(mObd2BinFileName);
                        mObd2BinDownloaded = true;
                        Log.d(TAG, "Got and saved iOBD2.");
                    } catch (WebServiceException e) {
                        Log.d(TAG, e.toString());
                    }
                }
            });
            thread.start();
        }

        /**
         * Keeps the ten most recently modified files and deletes the rest; for example 14 files
         * lose the 4 oldest. The comparator uses only the sign of the difference so large gaps do
         * not overflow an int. If sorting throws because times changed meanwhile, nothing is
         * deleted this round.
         */
        private void purgeFilesInDir(String purgeDir, int purgeDays) {
            Date now = new Date();

            File dir = new File(String.format("%s/%s/", mContext.getFilesDir().getAbsolutePath(), purgeDir));

            File[] files = dir.listFiles();
            if (files == null)
                return;

            try {
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        long diff = f1.lastModified() - f2.lastModified();
                        return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
                    }
                });
                // Delete all but 10 latest
                for (int i = 0; i < files.length - 10; ++i) {
                    files[i].delete();
                }
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        private void purgeAgingFiles() {
            purgeFilesInDir("logs", 7);
            purgeFilesInDir(DRIVE_DIRECTORY, 7);
        }

        // Create messages in worker thread
        public void checkUploadFiles() {
            // Re-arms the one-second poll first so early returns do not stop the chain. An upload
            // starts only with a token, after the back-off and while none is pending; for example
            // a 4 s back-off with the last upload 3 s ago waits.
            Date now = new Date();

            if (!mBgMsgHandler.hasMessages(MSG_CHECK_UPLOAD))
                mBgMsgHandler.sendEmptyMessageDelayed(MSG_CHECK_UPLOAD, UPLOAD_INTERVAL_MS);

            Calendar checkTime1 = Calendar.getInstance();
            checkTime1.setTime(mLastUploadTime);
            checkTime1.add(Calendar.SECOND, (int) mUploadInterval);

            // Not logged in
            if (mApp.getAuthToken() == null)
                return;

            if (checkTime1.getTime().getTime() > now.getTime())
                return;

            if (mPendingUpload)
                return;

            startAnyUpload();
        }

        /**
         * Retried each minute while a user is logged in, until each download has succeeded once.
         */
        private void checkDownloadFiles() {

            if (!mBgMsgHandler.hasMessages(MSG_DOWNLOAD_FILES))
                mBgMsgHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_FILES, DOWNLOAD_RESOURCES_INTERVAL_MS);

            // No user logged in
            if (mApp.getUserId() == 0)
                return;

            if (!mObdExecDownloaded) {
                downloadObdExec();
            }
            if (!mObd2BinDownloaded)
            {
                downloadObd2Bin();
            }
        }

        private void checkPurgeFiles() {

            if (!mBgMsgHandler.hasMessages(MSG_PURGE_FILES))
                mBgMsgHandler.sendEmptyMessageDelayed(MSG_PURGE_FILES, PURGE_INTERVAL_MS);

            purgeAgingFiles();
        }

        /**
         * Once per second: re-arm, evaluate break rules, then write one sample of the latest GPS
         * location and PID averages to the open drive. The drive is checked again because the
         * rules may have ended it.
         */
        private void storeSample() {

            if (!mBgMsgHandler.hasMessages(MSG_STORE_SAMPLE))
                mBgMsgHandler.sendEmptyMessageDelayed(MSG_STORE_SAMPLE, STORE_SAMPLE_INTERVAL_MS);

            // No active drive
            if (mCurrentDrive == null)
                return;

            maybeEndCurrentDrive();

            // No active drive
            if (mCurrentDrive == null)
                return;

            Date now = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(mCurrentDrive.getDriveStartTime());
            // Break alert when the whole drive, not the chunk, is older than the alarm time; 14400
            // s means after four hours.
            c.add(Calendar.SECOND, mAlarmBreakTimeValue);
            if (now.getTime() > c.getTime().getTime()) {
                alertBreakTime();
            }

            Location gpsLocation = mLastSampleLocation;
            mLastSampleLocation = null;

            // Using non-OBD mode
            if (mDeviceMode == DeviceMode.NonObd && gpsLocation != null) {
                // GPS-only drives feed the same-spot ring buffer with speed in meters per second.
                updateGpsDistances(gpsLocation.getSpeed());
            }

            // Location speed in meters per second times 3.6 gives km/h; 10 m/s becomes 36.
            SampleItem sample = new SampleItem(0, now, gpsLocation != null ? gpsLocation.getAltitude() : null,
                    gpsLocation != null ? (double) gpsLocation.getBearing() : null, gpsLocation != null ? gpsLocation.getLatitude() : null,
                            gpsLocation != null ? gpsLocation.getLongitude() : null, gpsLocation != null ? gpsLocation.getSpeed() * 3.6 : null,
                                    null, null, null, null, null, null);

            List<PidBody> pids = null;
            if (mActiveHead != null) {
                pids = mActiveHead.getPids();
            }
            // Each slot's average becomes the sample's PID value; for the PID with mode 1 and
            // number 13 the average is compared with the max-speed limit.
            for (int i = 0; i < mValuePids.length; ++i) {
                Integer value = getAvgObdValue(mValuePids[i]);
                sample.setPidValue(value, i);
                
                if (pids != null && i < pids.size()) {
                    PidBody pid = pids.get(i);
                    if (mActiveHead != null && pid.getMode() == 1 && pid.getPid() == 13) {
                        if (value != null && value.intValue() > mAlarmMaxSpeedValue) {
                            alertMaxSpeed();
                        }
                        else {
                            cancelAlertMaxSpeed();
                        }
                    }
                }

            }

            DriveItem drive = mCurrentDrive;
            sample.setDriveId(drive.getId());

            mVehicleDb.insertSample(sample);

            // Averages start fresh with the next reading, but repeat if none arrives.
            prepareRealtimeValuesForReset();
            
            // OBD drives already broadcast raw samples in onSample, so only GPS-only and electric
            // drives broadcast here.
            if (mDeviceMode == DeviceMode.NonObd || mDeviceMode == DeviceMode.Electric) {
                broadcastSample(drive, sample);
            }
        }

        /**
         * While within grace, broadcasts the seconds left and schedules the next tick on the
         * foreground handler. Example: break at t=100, grace 300 and now t=250.4 give 149.
         */
        private void doBroadcastBreak() {

            if (mLastBreakTime == null)
                return;

            Date now = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(mLastBreakTime);
            cal.add(Calendar.SECOND, mBreakWithinSeconds);

            if (now.getTime() <= cal.getTime().getTime()) {
                int breakSecondsLeft = (int)(cal.getTime().getTime() - now.getTime()) / 1000;
                broadcastBreak(mLastBreakRule, breakSecondsLeft);
            }

            mFgMsgHandler.removeMessages(MSG_BROADCAST_BREAK);
            mFgMsgHandler.sendEmptyMessageDelayed(MSG_BROADCAST_BREAK, 1000);
        }

        /**
         * Scan results are broadcast as OBD_SCAN_INTENT.
         */
        private void startScan() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mNetworkBLE.startScan(new NetworkBLE.ScanDeviceListener() {

                    @Override
                    public void scanInfo(JSONObject info) throws JSONException {
                        broadcastScanInfo(info);
                    }
                });
            }
        }

        private void stopScan() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                mNetworkBLE.stopScan();
        }

        /**
         * Ends the drive when an OBD-type device is expected but not connected; GPS-only drives
         * continue.
         */
        private void wakeupFromPush() {
            if (mDeviceMode != DeviceMode.NonObd && !mIsObdConnected) {
                endCurrentDrive(true);
            }
        }

        /**
         * Every 10 s for external apps: fetch the latest partial drive. A result broadcasts and
         * marks an external drive; a 404 broadcasts that status and clears the mark; other errors
         * are only logged.
         */
        private void checkLastPartial() {
            if (!mBgMsgHandler.hasMessages(MSG_LAST_PARTIAL))
                mBgMsgHandler.sendEmptyMessageDelayed(MSG_LAST_PARTIAL, LAST_PARTIAL_INTERVAL_MS);

            final String authToken = mApp.getAuthToken();
            if (authToken == null)
                return;

            Thread thread = new Thread(new Runnable() {
                public void run() {
                    DriveService api = new DriveService(OBDService.this, authToken);
                    try {
                        JSONObject partial = api.getLastPartial2();
                        broadcastUploadDone(null, null, 0, partial, null, 0, 0);
                        mExternalDrive = true;

                        partialUploaded(partial);
                    }
                    catch (WebServiceException e) {
                                            
                        mLogService.logFile(String.format("driveService:exception %s", e.toString()), true);
                        
                        // No current drive
                        if (e.getStatusCode() == 404) {
                            broadcastUploadDone(null, null, e.getStatusCode(), null, null, 0, 0);
                            mExternalDrive = false;
                        }
                    }
                    catch (Exception e) {
                        mLogService.logFile(String.format("driveService:exception %s", e.toString()), true);
                    }
                }});
            thread.start();
        }

        /**
         * Turns file logging off except for the two listed user ids.
         */
        private void stopLog() {

            int userId = mApp.getUserId();
            if (userId != 163474 && userId != 39598) // keep logging for these users
            {
                mLogService.setLogEnabled(false);
            }
        }

        /**
         * Ends the login-wait window, so location falls back to significant changes unless a drive
         * or external drive is active.
         */
        private void stopExternalLocation() {

            mExternalTryLogin = false;
            mWorker.updateLocationService();
        }

        /**
         * Independent checks, one per message code; each called method re-arms its own timer where
         * it has one.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CHECK_UPLOAD) {
                checkUploadFiles();
            }
            if (msg.what == MSG_DOWNLOAD_FILES) {
                checkDownloadFiles();
            }
            if (msg.what == MSG_PURGE_FILES) {
                checkPurgeFiles();
            }
            if (msg.what == MSG_STORE_SAMPLE) {
                storeSample();
            }
            if (msg.what == MSG_BROADCAST_BREAK) {
                doBroadcastBreak();
            }
            if (msg.what == MSG_START_SCAN) {
                startScan();
            }
            if (msg.what == MSG_STOP_SCAN) {
                stopScan();
            }
            if (msg.what == MSG_WAKEUP_PUSH) {
                wakeupFromPush();
            }
            if (msg.what == MSG_LAST_PARTIAL) {
                checkLastPartial();
            }
            if (msg.what == MSG_STOP_LOG) {
                stopLog();
            }
            if (msg.what == MSG_STOP_EXTERNAL_LOCATION) {
                stopExternalLocation();
            }
        }

    }

    /**
     * Appends one rounded speed, with negative speeds stored as 0. Below 300 values the window
     * grows; at 300 both indexes advance, dropping the oldest. Example: start 0 and end 300 write
     * slot 300 and move to start 1, end 301.
     */
    private void updateGpsDistances(float speed) {
        float speed_ms = 0;
        if (speed > 0)
            speed_ms = 1.0f * speed;
        
        int daLen = mGpsDistances.length;
        int nextEnd = (mGpsDistanceEndIx + 1) % daLen;
        
        int validDistanceValues = mGpsDistanceStartIx > mGpsDistanceEndIx ?
                daLen - mGpsDistanceStartIx + mGpsDistanceEndIx :
                mGpsDistanceEndIx - mGpsDistanceStartIx;
        
        if (validDistanceValues >= GPS_CHECK_LAST_SECONDS) {
            // shift left
            mGpsDistances[mGpsDistanceEndIx] = Math.round(speed_ms);
            mGpsDistanceStartIx = (mGpsDistanceStartIx + 1) % daLen;
            mGpsDistanceEndIx = (mGpsDistanceEndIx + 1) % daLen;
        }
        else {
            // increase size
            mGpsDistances[mGpsDistanceEndIx] = Math.round(speed_ms);
            mGpsDistanceEndIx = (mGpsDistanceEndIx + 1) % daLen;
        }
    }

    /**
     * Created on the thread that ran obdThreadStartup; runs the break countdown there.
     */
    private class ForegroundMsgHandler extends Handler {

        private volatile boolean mPendingUpload;

        private void doBroadcastBreak() {

            if (mLastBreakTime == null)
                return;

            Date now = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(mLastBreakTime);
            cal.add(Calendar.SECOND, mBreakWithinSeconds);

            if (now.getTime() <= cal.getTime().getTime()) {
                int breakSecondsLeft = (int)(cal.getTime().getTime() - now.getTime()) / 1000;
                broadcastBreak(mLastBreakRule, breakSecondsLeft);
            }

            mFgMsgHandler.removeMessages(MSG_BROADCAST_BREAK);
            mFgMsgHandler.sendEmptyMessageDelayed(MSG_BROADCAST_BREAK, 1000);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BROADCAST_BREAK) {
                doBroadcastBreak();
            }
        }
    }

    /**
     * Enabling adds a pending poll; if one was already pending, checkLastPartial re-arms only when
     * no message remains, so after both fire a single chain continues.
     */
    public void updateExternalTimer() {
        if (mApp.isExternalApp()) {
            mBgMsgHandler.sendEmptyMessageDelayed(MSG_LAST_PARTIAL, LAST_PARTIAL_INTERVAL_MS);
        }
        else {
            mBgMsgHandler.removeMessages(MSG_LAST_PARTIAL);
        }
    }

    /**
     * Public entry that re-evaluates the location mode on the calling thread.
     */
    public void updateLocationService() {
        mWorker.updateLocationService();
    }

    /**
     * Test location source that moves one coordinate by 0.00002 degrees each second, alternating
     * latitude and longitude. It runs on a Handler of the thread that creates it, which must have
     * a Looper.
     */
    public class FakeLocationProvider {

        private static final String TAG = "FakeLocationProvider";
        public static final String FAKE_PROVIDER_NAME = TAG;

        private LocationManager lm;
        private LocationListener ll;
        private int frequency = 1000;
        private double stepSize = 0.00002;
        private Handler handler;
        private Runnable timerTask;
        private double currentLat = 53.345205;
        private double currentLong = 83.687697;
        private boolean nextStepUp = true;

        public FakeLocationProvider(final LocationManager locMan) {
            lm = locMan;
            // A provider left from an earlier instance raises IllegalArgumentException, which is
            // logged and the existing provider reused.
            try {
                locMan.addTestProvider(FAKE_PROVIDER_NAME, false, false
                        , false, false, true, true, true, 1, 1);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "fake provider is already added");
            }
            locMan.setTestProviderEnabled(FAKE_PROVIDER_NAME, true);
            locMan.setTestProviderStatus(FAKE_PROVIDER_NAME, LocationProvider.AVAILABLE
                    , null, System.currentTimeMillis());

            handler = new Handler();
            timerTask = new Runnable() {
                public void run() {
                    nextLocation();
                }
            };

            nextLocation();
        }

        public void nextLocation() {
            Location loc = new Location(FAKE_PROVIDER_NAME);

            if (nextStepUp)
                currentLat += stepSize;
            else
                currentLong += stepSize;

            loc.setLatitude(currentLat);
            loc.setLongitude(currentLong);
            loc.setTime(System.currentTimeMillis());
            loc.setAltitude(0);
            loc.setAccuracy(1);
            // setTestProviderLocation rejects a location that lacks the elapsed real-time stamp on
            // newer API levels.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            }
            nextStepUp = !nextStepUp;

            lm.setTestProviderLocation(FAKE_PROVIDER_NAME, loc);
            handler.postDelayed(timerTask, frequency);
        }

        /**
         * Stops the timer and removes the provider.
         */
        public void stop() {
            handler.removeCallbacks(timerTask);
            lm.removeTestProvider(FAKE_PROVIDER_NAME);
        }
    }

}
