/*
 * Drives the Drive Cordova plugin through AppHost, which launches the app under Robolectric, runs
 * plugin actions by name with JSON arguments, and collects the results each callback has received.
 * The tests cover several areas: reading and writing config against OBDService and the default
 * shared preferences, the mode change made by startObd and stopObd, and the monitor callback that
 * turns OBD_* broadcasts into events. Broadcasts are sent as OBDService would send them, and the
 * main looper is idled so receivers run before the assertions. Mode changes also need OBDService's
 * worker to be idled. Most tests first launch and call waitReady, as the page does, and each test
 * gets a fresh AppHost that is closed afterwards.
 */
package org.brineto.enerfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.brineto.enerfy.enerfy.Drive;
import org.brineto.stubs.BackendServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Drive plugin's actions as the web page calls them through Cordova.
 */
@RunWith(RobolectricTestRunner.class)
public class DrivePluginTest {
    /**
     * Every broadcast that names a drive uses this same start time, so status fields and events
     * can be checked against it.
     */
    private static final long DRIVE_START = 1700000000L;
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private OBDService obd() {
        return host.service(OBDService.class);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    /**
     * Packs the arguments into a JSON array, runs the Drive action, and returns every result its
     * callback has had so far; one-shot answers are read from the first.
     */
    private List<AppHost.Result> call(String action, Object... args) throws Exception {
        return host.results(host.exec("Drive", action, new JSONArray(args)));
    }

    /** Sends an OBD_* broadcast as OBDService does, with extras given as name, value pairs. */
    private void send(String action, Object... extras) {
        // Setting the package limits delivery to receivers inside this app.
        Intent intent = new Intent(action).setPackage(host.app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            // The boxed type of the value picks the putExtra overload, so receivers reading int,
            // long, short, double or boolean extras find the right type; any other value is cast
            // to String.
            if (value instanceof Integer) intent.putExtra((String) extras[i], (Integer) value);
            else if (value instanceof Long) intent.putExtra((String) extras[i], (Long) value);
            else if (value instanceof Short) intent.putExtra((String) extras[i], (Short) value);
            else if (value instanceof Double) intent.putExtra((String) extras[i], (Double) value);
            else if (value instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) value);
            else intent.putExtra((String) extras[i], (String) value);
        }
        host.app.sendBroadcast(intent);
        // Idling the main looper runs the receivers before this returns, so the next assertion
        // sees their effects.
        host.idle();
    }

    private void sendSample(int speed) {
        // Only speed varies between samples, so tests tell them apart by it; the drive start and
        // chunk start both equal DRIVE_START.
        send(OBDService.OBD_SAMPLE_INTENT, "Drive.DriveStartTime", DRIVE_START, "Drive.StartTime", DRIVE_START,
                "Drive.FinalChunk", false, "Rpm", 2000, "Speed", speed, "GpsLatitude", 59.4, "GpsLongitude", 18.0);
    }

    private void sendStepAndBreak() {
        // Net step 3 of 3 and PCL step 2 of 4, then a break with 40 seconds left; these come back
        // later as pclStep 2 and secondsLeft 40.
        send(OBDService.OBD_STEP_INTENT, "DeviceListLoaded", true, "LastDeviceId", 1, "TryCount", 1,
                "LastNetStep", (short) 3, "LastMaxNetStep", (short) 3, "LastPclStep", (short) 2,
                "LastMaxPclStep", (short) 4, "Completed", false);
        send(OBDService.OBD_BREAK_INTENT, "BreakRule", 1, "SecondsLeft", 40);
    }

    /** Calls startObd or stopObd and lets OBDService's worker finish the mode change. */
    private void callSettled(String action) throws Exception {
        call(action);
        // startObd and stopObd leave the change to the worker, so its looper is idled before
        // isObdStarted or mServiceMode is read.
        host.idleWorker();
    }

    /** The monitor's events so far, each sent to keep the callback. */
    private List<JSONObject> events(String monitor) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (AppHost.Result result : host.results(monitor)) {
            // Every monitor result must keep the callback, or later events could not reach the
            // page; each result is checked as it is read.
            assertTrue(result.keepCallback);
            events.add(result.json());
        }
        return events;
    }

    /**
     * Returns the first event of the given type, or null when none came, so a test can also assert
     * that an event is absent.
     */
    private static JSONObject ofType(List<JSONObject> events, int eventType) throws Exception {
        for (JSONObject event : events)
            if (event.getInt("eventType") == eventType)
                return event;
        return null;
    }

    /** Launches the app and, as the page does first, waits for Drive to be ready. */
    private void launchReady() throws Exception {
        host.launch();
        // waitReady's first result must be a success before the page's other actions are tried.
        assertTrue(call("waitReady").get(0).success);
    }

    @Test
    public void waitReadyAnswersWhenServicesBoundArrivesAfterStartMonitor() throws Exception {
        // The page asks before the services are bound.
        host.activity = Robolectric.buildActivity(WebViewActivity.class).create();
        // The activity is only created, not started, so the services are still unbound when
        // waitReady and startMonitor arrive, and waitReady's answer stays pending.
        String ready = host.exec("Drive", "waitReady", new JSONArray());
        host.exec("Drive", "startMonitor", new JSONArray());
        assertFalse(EnerfyApp.getSingleton(host.app).isBound());

        // Finishing the lifecycle and delivering the started services binds them; the pending
        // waitReady must then be answered exactly once, with success.
        host.activity.start().postCreate(null).resume().visible();
        host.deliverStartedServices();
        List<AppHost.Result> answers = host.results(ready);
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).success);
    }

    @Test
    public void getConfigGivesServiceSettingsAndStoredSettings() throws Exception {
        launchReady();
        // Stored under the enerfySettings_ prefix with no user suffix, it comes back as language
        // while nobody is signed in.
        prefs().edit().putString("enerfySettings_language", "sv").commit();

        JSONObject config = call("getConfig").get(0).json();
        // With no device chosen, deviceId reads -1; the interval, alarm and auto-connect values
        // come from OBDService rather than from preferences.
        assertEquals(-1, config.getInt("deviceId"));
        assertEquals(obd().getDriveDataInterval(), config.getInt("driveDataInterval"));
        assertEquals(120, config.getInt("alarmMaxSpeedValue"));
        assertFalse(config.getBoolean("autoConnectDevice"));
        assertEquals("sv", config.getString("language"));
    }

    @Test
    public void getConfigGivesTheCurrentUsersValuesUnderBothNames() throws Exception {
        BackendServer.start();
        launchReady();
        // Reply.logIn signs in against the BackendServer stub, and the userId in its answer is the
        // suffix that per-user settings are stored under.
        int userId = ((JSONObject) Reply.logIn(host, "anna").value).getInt("userId");
        // Three keys: one for this user, one for a different user id, and one whose suffix is not
        // a user id.
        prefs().edit().putString("enerfySettings_theme_" + userId, "dark")
                .putString("enerfySettings_theme_" + (userId + 1), "light")
                .putString("enerfySettings_car_model", "V70").commit();

        JSONObject config = call("getConfig").get(0).json();
        // The current user's value appears twice, with the suffix stripped and under its full
        // name; the other user's key is left out, and car_model passes through unchanged.
        assertEquals("dark", config.getString("theme"));
        assertEquals("dark", config.getString("theme_" + userId));
        assertFalse(config.has("theme_" + (userId + 1)));
        assertEquals("V70", config.getString("car_model"));
    }

    @Test
    public void setConfigHandsServiceValuesToObdServiceAndStoresOthersPerUser() throws Exception {
        BackendServer.start();
        launchReady();
        int userId = ((JSONObject) Reply.logIn(host, "anna").value).getInt("userId");
        // The device values here go to OBDService's setters; theme is not among them, so it is
        // stored with the signed-in user's suffix.
        JSONObject config = new JSONObject().put("deviceId", 99).put("driveDataInterval", 120)
                .put("autoConnectDevice", true).put("driveAudioActive", false).put("alarmMaxSpeedEnabled", true)
                .put("alarmMaxSpeedValue", 90).put("theme", "dark");

        assertTrue(call("setConfig", config).get(0).success);
        assertEquals(99, obd().getLastDeviceId().intValue());
        assertEquals(120, obd().getDriveDataInterval());
        assertTrue(obd().getAutoConnectDevice());
        assertFalse(obd().getDriveAudioActive());
        assertTrue(obd().getAlarmMaxSpeedEnabled());
        assertEquals(90, obd().getAlarmMaxSpeedValue());
        assertEquals("dark", prefs().getString("enerfySettings_theme_" + userId, null));
    }

    @Test
    public void settingsChangedAfterAGarbageCollectionAreStillReloaded() throws Exception {
        launchReady();
        // Collect until a weak probe is gone, so a weakly held listener is surely gone too.
        WeakReference<Object> probe = new WeakReference<>(new Object());
        while (probe.get() != null)
            System.gc();
        // After the collection, a preference change followed by idling the main looper must still
        // reach OBDService.
        prefs().edit().putBoolean("AutoConnectDevice", true).commit();
        host.idle();
        assertTrue(obd().getAutoConnectDevice());
    }

    @Test
    public void setConfigStoresOnlyPlainValuesAndNotTheDeviceSettings() throws Exception {
        BackendServer.start();
        launchReady();
        int userId = ((JSONObject) Reply.logIn(host, "anna").value).getInt("userId");
        // A mix of kinds: ints, a double, a nested object, and a key that itself ends in a number.
        JSONObject config = new JSONObject().put("deviceId", 2).put("driveDataInterval", 120)
                .put("autoConnectDevice", false).put("alarmBreakTimeValue", 3600).put("ratio", 1.5)
                .put("car", new JSONObject().put("model", "V70")).put("seat_7", 2);

        call("setConfig", config);
        String suffix = "_" + userId;
        assertEquals(3600, prefs().getInt("enerfySettings_alarmBreakTimeValue" + suffix, 0));
        assertEquals(2, prefs().getInt("enerfySettings_seat_7" + suffix, 0));
        // Only the two ints may be written under the prefix: the device values go to OBDService,
        // the double and the nested object are not stored, and seat_7 still gets the user suffix,
        // as seat_7_<userId>.
        for (String key : prefs().getAll().keySet())
            assertTrue(key, !key.startsWith("enerfySettings_") || key.equals("enerfySettings_alarmBreakTimeValue" + suffix)
                    || key.equals("enerfySettings_seat_7" + suffix));
    }

    @Test
    public void startObdAndStopObdChangeTheServiceMode() throws Exception {
        launchReady();
        callSettled("startObd");
        assertTrue(obd().isObdStarted());
        // AppHost.get reads the private mode field; stopObd returns the service to
        // ForegroundStarted rather than ending it.
        assertEquals(OBDService.ObdServiceMode.ObdStarted, AppHost.get(obd(), "mServiceMode"));
        callSettled("stopObd");
        assertFalse(obd().isObdStarted());
        assertEquals(OBDService.ObdServiceMode.ForegroundStarted, AppHost.get(obd(), "mServiceMode"));
    }

    @Test
    public void getStatusReportsTheStateAndTheLastEvents() throws Exception {
        launchReady();
        call("startMonitor");
        callSettled("startObd");
        sendStepAndBreak();
        sendSample(50);
        // The result JSON carries enerfys 3.5, which getStatus reports as lastUploadDone's score.
        send(OBDService.OBD_UPLOAD_DONE_INTENT, "Drive.DriveStartTime", DRIVE_START, "FilesLeft", 0,
                "Result", "{\"enerfys\":3.5,\"enerfyTech\":2.0}");

        JSONObject status = call("getStatus").get(0).json();
        assertTrue(status.getBoolean("started"));
        // After the step, break, sample and upload broadcasts, status reports the drive by its
        // start time along with the last step, break and upload.
        assertTrue(status.getBoolean("indrive"));
        assertEquals(obd().isObdCompleted(), status.getBoolean("completed"));
        assertEquals(obd().getNonObdMode(), status.getBoolean("nonObdMode"));
        assertEquals(DRIVE_START, status.getJSONObject("drive").getLong("driveStartTime"));
        assertEquals(2, status.getJSONObject("lastStep").getInt("pclStep"));
        assertEquals(40, status.getJSONObject("lastBreak").getInt("secondsLeft"));
        assertEquals(3.5, status.getJSONObject("lastUploadDone").getDouble("score"), 0);
    }

    @Test
    public void startMonitorDeliversTheEventsUntilStopMonitor() throws Exception {
        launchReady();
        // The start change of the launch's own mode comes before the monitor starts.
        host.idleWorker();
        // exec returns the callback id without reading results, so the monitor's events are
        // collected later in one go.
        String monitor = host.exec("Drive", "startMonitor", new JSONArray());
        callSettled("startObd");
        sendStepAndBreak();
        send(OBDService.OBD_VIN_INTENT, "Vin", "YV1SW61", "SerialNo", "S-1", "uuid", "u-1");
        sendSample(50);
        // A progress broadcast carrying a drive start time yields an upload-start event for that
        // drive; the next one, at 60, yields a progress event with percent 60.
        send(OBDService.OBD_UPLOAD_PROGRESS_INTENT, "Drive.DriveStartTime", DRIVE_START, "Status", 0, "Progress", 0);
        send(OBDService.OBD_UPLOAD_PROGRESS_INTENT, "Status", 1, "Progress", 60);
        send(OBDService.OBD_UPLOAD_DONE_INTENT, "Drive.DriveStartTime", DRIVE_START, "FilesLeft", 1,
                "Result", "{\"enerfys\":3.5,\"enerfyTech\":2.0}");

        List<JSONObject> events = events(monitor);
        // The first event is startObd's start change, because the launch's own start change was
        // drained before the monitor began.
        assertTrue(events.get(0).getBoolean("started"));
        assertEquals(Drive.DE_START_CHANGE, events.get(0).getInt("eventType"));
        assertEquals(3, ofType(events, Drive.DE_STEP2).getInt("netStep"));
        assertEquals(40, ofType(events, Drive.DE_BREAK).getInt("secondsLeft"));
        assertEquals("YV1SW61", ofType(events, Drive.DE_VIN).getString("vin"));
        assertEquals(50, ofType(events, Drive.DE_SAMPLE).getJSONArray("samples").getJSONObject(0).getInt("speed"));
        assertEquals(DRIVE_START, ofType(events, Drive.DE_UPLOAD_START).getJSONObject("drive").getLong("driveStartTime"));
        assertEquals(60, ofType(events, Drive.DE_UPLOAD_PROGRESS).getInt("percent"));
        assertEquals(3.5, ofType(events, Drive.DE_UPLOAD_DONE).getDouble("score"), 0);

        // After stopMonitor, a further sample adds no events to the old callback.
        call("stopMonitor");
        sendSample(60);
        assertEquals(events.size(), events(monitor).size());
    }

    @Test
    public void samplesHeldWhilePausedAreSentTogetherOnTheNextEvent() throws Exception {
        launchReady();
        String monitor = host.exec("Drive", "startMonitor", new JSONArray());
        callSettled("startObd");
        int sent = events(monitor).size();
        // While the activity is paused, samples are held and no event is sent.
        host.activity.pause();
        sendSample(10);
        sendSample(20);
        assertEquals(sent, events(monitor).size());

        host.activity.resume();
        // The first sample after resume goes out as one event carrying all three samples, 10, 20
        // and 30.
        sendSample(30);
        List<JSONObject> events = events(monitor);
        assertEquals(sent + 1, events.size());
        assertEquals(3, events.get(sent).getJSONArray("samples").length());
    }

    @Test
    public void stopClearsTheStepAndBreakAndAnUploadWithoutScoreIsDropped() throws Exception {
        launchReady();
        String monitor = host.exec("Drive", "startMonitor", new JSONArray());
        callSettled("startObd");
        sendStepAndBreak();
        sendSample(50);
        // stopObd clears the last step and break; the upload done that follows has no enerfys
        // score, so it raises no event and is not kept as lastUploadDone.
        callSettled("stopObd");
        send(OBDService.OBD_UPLOAD_DONE_INTENT, "Drive.DriveStartTime", DRIVE_START, "Result", "{\"enerfyTech\":2.0}");

        assertEquals(null, ofType(events(monitor), Drive.DE_UPLOAD_DONE));
        JSONObject status = call("getStatus").get(0).json();
        assertFalse(status.getBoolean("indrive"));
        assertFalse(status.has("lastStep"));
        assertFalse(status.has("lastBreak"));
        assertFalse(status.has("lastUploadDone"));
        // The drive itself is still reported after the stop.
        assertTrue(status.has("drive"));
    }

    @Test
    public void addSecondsBeforeBreakExtendsTheBreak() throws Exception {
        launchReady();
        host.idleWorker();
        // The private break window is read before and after; the action adds its argument to it,
        // so it grows by 30.
        int before = AppHost.get(obd(), "mBreakWithinSeconds");
        call("addSecondsBeforeBreak", 30);
        assertEquals(before + 30, (int) AppHost.get(obd(), "mBreakWithinSeconds"));
    }

    @Test
    public void isDeviceConnectedAnswersAndAnUnknownActionIsRefused() throws Exception {
        launchReady();
        // In this host, isDeviceConnected answers true right after launch.
        assertTrue(call("isDeviceConnected").get(0).json().getBoolean("isConnected"));

        AppHost.Result refused = call("flyToTheMoon").get(0);
        assertFalse(refused.success);
        // An unknown action name is refused with INVALID_ACTION, compared by ordinal because that
        // is how AppHost.Result holds the status.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), refused.status);
    }
}
