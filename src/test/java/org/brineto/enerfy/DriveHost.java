package org.brineto.enerfy;

import static org.brineto.enerfy.AppHost.get;
import static org.brineto.enerfy.AppHost.set;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import java.time.Duration;
import java.util.Date;

import org.brineto.enerfy.obd.DriveItem;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.obd.ProtocolManager;
import org.brineto.enerfy.obd.SampleItem;
import org.brineto.enerfy.obd.VehicleDbAdapter;
import org.brineto.stubs.BackendServer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app launched on AppHost for drive tests: OBDService's worker reached through reflection,
 * samples handed to it as a connected protocol does, one-second ticks of its sample timer, and
 * the app's real-time stamps moved into the past instead of waiting.
 */
public class DriveHost {
    public final AppHost host = new AppHost();
    public BackendServer server;
    public EnerfyApp app;
    public OBDService obd;
    public Handler worker;
    public VehicleDbAdapter db;
    public ProtocolManager protocol;
    public int userId;

    public DriveHost launch() throws Exception {
        server = BackendServer.start();
        host.launch();
        app = EnerfyApp.getSingleton(host.app);
        obd = app.getObdService();
        worker = host.worker();
        db = get(obd, "mVehicleDb");
        // A connected protocol as the service builds one: samples come from the execution's first head.
        protocol = new ProtocolManager(host.app, get(obd, "mNetworkBT"), OBDLogService.getSingleton(host.app), 0,
                obd.getObdExecution(), worker) {
            @Override
            protected void processInData(byte[] data, int length) {
            }

            @Override
            protected void dataSent(boolean result) {
            }
        };
        holdUploads();
        return this;
    }

    /**
     * Signs in at the stand-in as the page does and hands the result to EnerfyApp; insured users
     * get an insurance in the stand-in first.
     */
    public DriveHost login(String name, boolean insured) throws Exception {
        Reply user = Reply.signIn(host, name);
        if (insured) {
            server.user(name).getJSONObject("pluginData").put("insurances",
                    new JSONArray().put(new JSONObject().put("serialNo", "").put("connectionType", 1)));
            user = Reply.signIn(host, name);
        }
        app.login(user.token, (JSONObject) user.value);
        userId = app.getUserId();
        idle();
        return this;
    }

    /** Runs what is due on the main looper and on the worker. */
    public void idle() {
        host.idleWorker();
    }

    /** One second of the service's timers. */
    public void tick() {
        host.idleFor(Duration.ofSeconds(1));
        idle();
    }

    public void onWorker(Runnable task) {
        worker.post(task);
        idle();
    }

    /** A reading of rpm and speed (also PIDs 0 and 1 of the head) taken secondsAgo. */
    public static SampleItem sample(int secondsAgo, Integer rpm, Integer speed) {
        SampleItem sample = new SampleItem(new Date(System.currentTimeMillis() - secondsAgo * 1000L));
        sample.setRpm(rpm);
        sample.setSpeed(speed);
        sample.setPidValue(rpm, 0);
        sample.setPidValue(speed, 1);
        return sample;
    }

    /** Hands samples to the service as the connected protocol does, on the worker. */
    public void inject(SampleItem... samples) throws Exception {
        ProtocolManager.ProtocolListener listener = get(obd, "mProtocolListener");
        onWorker(() -> {
            for (SampleItem sample : samples)
                listener.onSample(protocol, sample);
        });
    }

    public DriveItem drive() throws Exception {
        return get(obd, "mCurrentDrive");
    }

    /** Moves a Date field of the target secondsAgo into the past. */
    public static void backDate(Object target, String field, int secondsAgo) throws Exception {
        set(target, field, new Date(System.currentTimeMillis() - secondsAgo * 1000L));
    }

    /** Upload checks wait until releaseUploads. */
    public void holdUploads() throws Exception {
        backDate(obd, "mLastUploadTime", -86400);
    }

    public void releaseUploads() throws Exception {
        backDate(obd, "mLastUploadTime", 3600);
    }

    /** Lets the upload check run once and waits for its upload thread. */
    public void upload() throws Exception {
        tick();
        Reply.waitUntil("the upload", () -> !(Boolean) get(worker, "mPendingUpload"));
    }

    public LocationManager locations() {
        return (LocationManager) obd.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix at the given place and speed (m/s), delivered to the provider the service uses. */
    public void fix(double lat, double lon, float speed) throws Exception {
        Location location = new Location((String) get(get(obd, "mWorker"), "mProviderName"));
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        shadowOf(locations()).simulateLocation(location);
        idle();
    }

    public void close() {
        host.close();
    }
}
