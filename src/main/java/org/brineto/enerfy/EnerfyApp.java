/*
 * Holds app-wide state as a lazily created singleton. It keeps the auth token and license keys in
 * a private "auth" preferences store, and a user profile loaded from the private "user2" JSON file
 * or, failing that, from the legacy "user" preferences. It also reads build flags from resources.
 * startupServices starts the OBD, template and notification services and binds each through its
 * own ServiceConnection; when the last of the three callbacks arrives it broadcasts
 * SERVICES_BOUND_INTENT to this package. login and logout change the stored token and then call
 * the OBD service, so that service must be bound first.
 */
package org.brineto.enerfy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.obd.OBDPid;

public class EnerfyApp {
    /**
     * Broadcast to this app's own package after a login, once the new token and profile are
     * stored.
     */
    public static final String DOWNLOAD_ACTION_INTENT = "eu.brineto.enerfy.download";
    /**
     * Broadcast when the OBD, template and notification services are all bound.
     */
    public static final String SERVICES_BOUND_INTENT = "eu.brineto.enerfy.servicesbound";
    /**
     * These three keys are stored in the private "auth" preferences opened in init.
     */
    public static final String KEY_MALK = "masterAgentLicenseKey";
    public static final String KEY_SALK = "subAgentLicenseKey";
    public static final String AUTH_TOKEN = "authToken2";
    public static final String USER_SOUND_ACTIVE = "soundActive";
    public static final String KEY_BOUND_DEVICES = "BoundDevices";
    public static final String KEY_DEVICE_USED = "DeviceUsed";
    public static final String KEY_DEVICE_USED_ADDRESS = "DeviceUsedAddress";
    public static final String KEY_DEVICE_ALLOWED_ADDRESSES = "DeviceAllowedAddresses";
    public static final String KEY_ELECTRIC_CAR = "ElectricCarDevice";
    public static final String KEY_AUTO_CONNECT_DEVICE = "AutoConnectDevice";
    public static final String KEY_LOG_SERVICE = "LogService";
    public static final String KEY_DRIVE_SERVICE = "DriveService";
    public static final String KEY_LAST_DRIVE_STOP_TIME = "LastDriveStopTime";
    public static final String KEY_DD_INTERVAL = "DDInterval";
    public static final String KEY_AUTO_STOP_LS = "AutoStopLS";
    public static final String KEY_PACKAGE_ID = "PackageId";
    public static final String KEY_DRIVE_AUDIO_ENABLED = "DriveAudioEnabled";

    public static final String KEY_ALARM_DRIVE_NOT_STARTED_TIME = "AlarmDriveNotStartedTime";
    public static final String KEY_ALARM_ALLOW_CALLS = "AlarmAllowCalls";
    public static final String KEY_ALARM_MAX_SPEED_ENABLED = "AlarmMaxSpeedEnabled";
    public static final String KEY_ALARM_MAX_SPEED_VALUE = "AlarmMaxSpeedValue";
    public static final String KEY_ALARM_BREAK_TIME_ENABLED = "AlarmBreakTimeEnabled";
    public static final String KEY_ALARM_BREAK_TIME_VALUE = "AlarmBreakTimeValue";

    public static final String KEY_DRIVE_MODE = "DriveMode";

    private static final String AUTH_PREFERENCES = "auth";
    public static final String TAG = "EnerfyApp";

    public static boolean WALL = true;
    /**
     * init overwrites this with whether the runtime package name equals a fixed package string, so
     * the initial false lasts only until the singleton is built.
     */
    public static boolean ECO = false;
    /**
     * Created on the first getSingleton call and reused for the rest of the process.
     */
    private static EnerfyApp singleton;
    private Context mContext;

    private int mAppId;
    private boolean mNewApp;
    private boolean mExternalApp;
    private boolean mIFrameNotification;
    /**
     * init replaces this with the runtime package name; both broadcasts use it to stay inside this
     * package.
     */
    private String PACKAGE_INTENT_RECEIVER = "eu.brineto.enerfy";

    private OBDService mObdService;
    private TemplateService mTemplateService;
    private NotificationService mNoteService;
    /**
     * Set in the onServiceConnected callbacks and cleared on disconnect or in shutdownServices;
     * volatile because callbacks and readers may run on different threads.
     */
    private volatile boolean mObdBound, mTemplateBound, mNoteBound;
    /**
     * Keeps startupServices from starting the services again until shutdownServices clears it.
     */
    private boolean mServicesStarted;
    private SharedPreferences mPrefs;
    /**
     * Set by init from the user file or the legacy preferences, and replaced whenever a user
     * object is saved.
     */
    private volatile EnerfyUserProfile mUserProfile;
    private JSONObject mLanguageTexts;
    private boolean mTestVersion;
    private volatile List<OBDPid> mLastPreInits;

    private EnerfyApp(Context context) {
        // The application context is kept, so the singleton does not hold on to a caller's
        // Activity.
        mContext = context.getApplicationContext();
        init();
    }

    public JSONObject getLanguageTexts() {
        return mLanguageTexts;
    }

    public void setLanguageTexts(JSONObject languageTexts) {
        mLanguageTexts = languageTexts;
    }

    public EnerfyUserProfile getUserProfile() {
        return mUserProfile;
    }

    public List<OBDPid> getLastPreInits() {
        return mLastPreInits;
    }

    /**
     * Later calls ignore their context argument and return the instance built by the first call.
     */
    static public EnerfyApp getSingleton(Context context) {
        if (singleton == null)
            singleton = new EnerfyApp(context);
        return singleton;
    }

    public int getAppId() {
        return mAppId;
    }

    public boolean isNewApp() {
        return mNewApp;
    }

    public boolean isExternalApp() {
        return mExternalApp;
    }

    public void setExternalApp(boolean externalApp) {
        mExternalApp = externalApp;
    }

    public void setLastPreInits(List<OBDPid> lastPreInits) {
        mLastPreInits = lastPreInits;
    }

    public String getAuthToken() {
        // Returns null when no token is saved, which isLoggedIn treats as logged out.
        return mPrefs.getString(AUTH_TOKEN, null);
    }

    public void setAuthToken(String token) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(AUTH_TOKEN, token);
        editor.commit();
    }

    public int getUserId() {
        return mUserProfile.getUserId();
    }

    public boolean hasInsurance() {
        return mUserProfile.hasInsurance();
    }

    public String getMalk() {
        return mPrefs.getString(KEY_MALK, "");
    }

    public void setMalk(String malk) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(KEY_MALK, malk);
        editor.commit();
    }

    public String getSalk() {
        return mPrefs.getString(KEY_SALK, "");
    }

    public void setSalk(String salk) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(KEY_SALK, salk);
        editor.commit();
    }

    public int getNonObdTimeout() {
        return mUserProfile.getNonObdTimeout();
    }

    public boolean getSoundActive() {
        return mPrefs.getBoolean(USER_SOUND_ACTIVE, false);
    }

    public void setSoundActive(boolean active) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(USER_SOUND_ACTIVE, active);
        editor.commit();
    }

    public boolean isLoggedIn() {
        // Both checks must pass. For example, a saved token with a legacy profile whose user id is
        // 0 still counts as logged out.
        return getAuthToken() != null && mUserProfile.getUserId() != 0;
    }

    public void login(String token, JSONObject userObject) {
        loginUser(token, userObject);
    }

    /**
     * The token is committed and the profile rebuilt before the broadcast and the OBD calls, so
     * receivers and the service see the new user. The OBD service must already be bound by
     * startupServices.
     */
    private void loginUser(String token, JSONObject userObject) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(AUTH_TOKEN, token);
        editor.commit();
        saveUserObject(userObject);

        Intent intent = new Intent();
        // Restricting the broadcast to the runtime package keeps it from reaching other apps.
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.setAction(DOWNLOAD_ACTION_INTENT);
        mContext.sendBroadcast(intent);

        // Reads the interval from the profile that saveUserObject has just rebuilt.
        mObdService.setDriveDataInterval(mUserProfile.getSendDriveDataInterval());
        mObdService.loggedIn();
    }

    private void startObdService() {
        Intent intent = new Intent(mContext, OBDService.class);
        // A missing or non-positive interval is replaced: for example, a profile interval of 0 is
        // sent as ddInterval 300.
        int interval = mUserProfile.getSendDriveDataInterval();
        if (interval <= 0)
            interval = 300; // default interval when none is configured
        intent.putExtra("ddInterval", interval);
        intent.putExtra("packageId", mUserProfile.getPackageId());
        mContext.startService(intent);
    }

    public void wakeupFromPush() {
        // A push that arrives before the OBD service is bound is dropped.
        if (mObdBound)
            mObdService.wakeupFromPush();
    }

    public void logout() {
        logoutUser();
    }

    /**
     * Removing the token makes isLoggedIn false at once. The web service cache is then cleared and
     * the OBD service told. The user file and the in-memory profile are left as they were.
     */
    private void logoutUser() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove(AUTH_TOKEN);
        editor.commit();
        EnerfyWebService.getSingleton(mContext).deleteCache();
        mObdService.loggedOut();
    }

    public boolean isTestVersion() {
        return mTestVersion;
    }

    public boolean isIFrameNotification() {
        return mIFrameNotification;
    }

    public void setIFrameNotification(boolean iFrameNotification) {
        mIFrameNotification = iFrameNotification;
    }

    public void saveUserProfile(JSONObject json) {
        saveUserObject(json);
    }

    /**
     * Reads the stream line by line and appends "\n" after each line, so "a\r\nb" becomes
     * "a\nb\n". The input stream is closed in finally, and errors on close are ignored.
     */
    protected String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }

    /**
     * On success this replaces mUserProfile with one built from the parsed file. If the file is
     * missing, can't be read or isn't valid JSON, it prints the stack trace, leaves the profile
     * unchanged and returns an empty JSONObject.
     */
    private JSONObject readUserObject() {
        JSONObject userObject = new JSONObject();
        FileInputStream fis;

        try {
            fis = mContext.openFileInput("user2");
            try {
                String s = convertStreamToString(fis);
                userObject = new JSONObject(s);
            } finally {
                fis.close();
            }
            mUserProfile = new EnerfyUserProfile(userObject);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return userObject;
    }

    /**
     * Overwrites "user2" with the object's JSON text in UTF-8. The profile is rebuilt afterwards
     * even if the write failed, so the in-memory profile always follows the argument unless
     * parsing it throws.
     */
    private void saveUserObject(JSONObject userObject) {
        FileOutputStream fos;

        try {
            fos = mContext.openFileOutput("user2", Context.MODE_PRIVATE);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            try {
                writer.write(userObject.toString());
            } finally {
                // Closing the writer flushes its buffered text before the file stream is closed.
                writer.close();
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            mUserProfile = new EnerfyUserProfile(userObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void init() {
        // Must run before anything broadcasts, since the broadcast target is the package name set
        // here.
        PACKAGE_INTENT_RECEIVER = mContext.getPackageName();
        mServicesStarted = false;

        try {
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e1) {
        }

        int appId = mContext.getResources().getInteger(R.integer.app_id);
        mAppId = appId;
        // For example, app id 13 sets both the new and external flags, id 5 sets only new, and id
        // 3 sets neither.
        mNewApp = appId >= 10 || appId == 5 || appId == 7;
        mExternalApp = appId == 10 || appId == 13;
        ECO = mContext.getPackageName().equals("eu.brineto.enerfy");
        mLanguageTexts = new JSONObject();

        Log.i(TAG, "App starting");
        mPrefs = mContext.getSharedPreferences(AUTH_PREFERENCES, Context.MODE_PRIVATE);

        mIFrameNotification = false;
        // A build counts as a test build if the API host string contains "gtappttest" or the
        // test_version resource is true.
        mTestVersion = mContext.getString(R.string.app_api_host).contains("gtappttest");
        if (!mTestVersion)
            mTestVersion = mContext.getResources().getBoolean(R.bool.test_version);
        // The return value is unused; only the assignment to mUserProfile matters here.
        readUserObject();
        // Fall back to the legacy preferences-based profile when no stored user file could be read
        if (mUserProfile == null) {
            SharedPreferences prefs = mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
            mUserProfile = new EnerfyUserProfile(prefs);
        }

        // WebView content debugging is turned on only for test builds, and only on KitKat or
        // later, where the method is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mTestVersion)
            WebView.setWebContentsDebuggingEnabled(true);
    }

    /**
     * Each connection casts the binder to the service's LocalBinder, stores the service and sets
     * its flag before checkBound runs. On disconnect, the field and flag are cleared and no rebind
     * is attempted.
     */
    private ServiceConnection mObdServiceCon = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            OBDService.LocalBinder binder = (OBDService.LocalBinder) service;
            mObdService = binder.getService();
            mObdBound = true;
            onObdBound();
        }

        public void onServiceDisconnected(ComponentName className) {
            mObdService = null;
            mObdBound = false;
        }
    };

    private ServiceConnection mTemplateServiceCon = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            TemplateService.LocalBinder binder = (TemplateService.LocalBinder) service;
            mTemplateService = binder.getService();
            mTemplateBound = true;
            onTemplateBound();
        }

        public void onServiceDisconnected(ComponentName className) {
            mTemplateService = null;
            mTemplateBound = false;
        }
    };

    private ServiceConnection mNoteServiceCon = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            NotificationService.LocalBinder binder = (NotificationService.LocalBinder) service;
            mNoteService = binder.getService();
            mNoteBound = true;
            onNoteBound();
        }

        public void onServiceDisconnected(ComponentName className) {
            mNoteService = null;
            mNoteBound = false;
        }
    };

    /**
     * Services are started only once until shutdownServices. Binding is retried for each service
     * that is not yet bound, and the flags are set later in onServiceConnected.
     */
    public void startupServices() {
        // Services are started before binding, so they keep running after shutdownServices unbinds
        // them, until they are stopped there.
        if (!mServicesStarted) {
            mContext.startService(new Intent(mContext, TemplateService.class));
            mContext.startService(new Intent(mContext, NotificationService.class));
            startObdService();
            mServicesStarted = true;
        }
        if (!mObdBound) {
            Intent intent = new Intent(mContext, OBDService.class);
            mContext.bindService(intent, mObdServiceCon, Context.BIND_AUTO_CREATE);
        }
        if (!mTemplateBound) {
            Intent intent = new Intent(mContext, TemplateService.class);
            mContext.bindService(intent, mTemplateServiceCon, Context.BIND_AUTO_CREATE);
        }
        if (!mNoteBound) {
            Intent intent = new Intent(mContext, NotificationService.class);
            mContext.bindService(intent, mNoteServiceCon, Context.BIND_AUTO_CREATE);
        }
    }

    public void shutdownServices() {
        // Unbinding happens only while mServicesStarted is set. The stopService calls always run,
        // and the service fields stay as they were until a disconnect callback clears them.
        if (mServicesStarted) {
            mContext.unbindService(mObdServiceCon);
            mObdBound = false;
            mContext.unbindService(mTemplateServiceCon);
            mTemplateBound = false;
            mContext.unbindService(mNoteServiceCon);
            mNoteBound = false;
        }
        mContext.stopService(new Intent(mContext, OBDService.class));
        mContext.stopService(new Intent(mContext, TemplateService.class));
        mContext.stopService(new Intent(mContext, NotificationService.class));
        mServicesStarted = false;
    }

    /**
     * Forwards only to services that have a reference, so pauseApp and resumeApp can run before
     * binding finishes.
     */
    public void pauseApp() {
        if (mObdService != null)
            mObdService.pauseService();
        if (mNoteService != null)
            mNoteService.pauseService();
        if (mTemplateService != null)
            mTemplateService.pauseService();
    }

    public void resumeApp() {
        if (mObdService != null)
            mObdService.resumeService();
        if (mNoteService != null)
            mNoteService.resumeService();
        if (mTemplateService != null)
            mTemplateService.resumeService();
    }

    public boolean isBound() {
        return mObdBound && mTemplateBound && mNoteBound;
    }

    public OBDService getObdService() {
        return mObdService;
    }

    public TemplateService getTemplateService() {
        return mTemplateService;
    }

    public NotificationService getNoteService() {
        return mNoteService;
    }

    private void notifyServicesReady() {
        Log.i(TAG, "notifyServicesReady");
        Intent intent = new Intent();
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.setAction(SERVICES_BOUND_INTENT);
        mContext.sendBroadcast(intent);
    }

    /**
     * Called from each bind callback, so only the callback that completes the set sends the
     * broadcast. For example, if OBD and template bind first, the broadcast comes when the
     * notification service binds. A rebind after a disconnect can broadcast again.
     */
    private void checkBound() {
        Log.i(TAG, "checkBound");
        if (isBound())
            notifyServicesReady();
    }

    private void onObdBound() {
        Log.i(TAG, "onObdBound");
        checkBound();
    }

    private void onTemplateBound() {
        Log.i(TAG, "onTemplateBound");
        checkBound();
    }

    private void onNoteBound() {
        Log.i(TAG, "onNoteBound");
        checkBound();
    }
}
