package org.brineto.enerfy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's and the web page's parts for the app under Robolectric: the services that the
 * app starts and binds are created, started and bound as the system would, and the Drive plugin is
 * called through Cordova's bridge as cordova.js calls it.
 */
public class AppHost implements AutoCloseable {
    public final Application app;
    public final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    public ActivityController<WebViewActivity> activity;
    private CordovaBridge mBridge;
    private int mSecret;
    private int mCallbackId;
    // Encoded plugin results that JS has fetched from the bridge, oldest first.
    private final StringBuilder mPending = new StringBuilder();

    public AppHost() {
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        prepare(OBDService.class);
        prepare(TemplateService.class);
        prepare(NotificationService.class);
    }

    /**
     * The app's singletons outlive a test in Robolectric's class loader; each test starts anew.
     */
    public static void resetSingletons() {
        try {
            clearStatic(EnerfyApp.class, "singleton");
            clearStatic(EnerfyWebService.class, "singleton");
            clearStatic(org.brineto.enerfy.obd.OBDLogService.class, "singleton");
            clearStatic(TemplateLogService.class, "instance");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clearStatic(Class<?> cls, String name) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private <T extends Service> void prepare(Class<T> cls) {
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                controller.get().onBind(intent));
        services.put(cls, controller);
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        return (T) services.get(cls).get();
    }

    /**
     * Launches WebViewActivity as the launcher would and lets the system start and bind what it
     * asks for.
     */
    public WebViewActivity launch() {
        activity = Robolectric.buildActivity(WebViewActivity.class).setup();
        deliverStartedServices();
        idle();
        return activity.get();
    }

    /**
     * Runs the start commands of the services started since the last call.
     */
    public void deliverStartedServices() {
        Intent intent;
        int startId = 1;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            for (Map.Entry<Class<? extends Service>, ServiceController<? extends Service>> entry : services.entrySet()) {
                if (entry.getKey().getName().equals(intent.getComponent().getClassName()))
                    entry.getValue().withIntent(intent).startCommand(0, startId++);
            }
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the clock on, running what falls due on the main looper on the way.
     */
    public void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** OBDService's worker: the handler of its background looper. */
    public Handler worker() {
        return get(service(OBDService.class), "mBgMsgHandler");
    }

    /** Runs what is due on the main looper and on OBDService's worker. */
    public void idleWorker() {
        idle();
        shadowOf(worker().getLooper()).idle();
        idle();
    }

    /** The broadcasts sent so far with that action, oldest first. */
    public List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
            if (action.equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    public Intent last(String action) {
        List<Intent> found = broadcasts(action);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** A field of the target, declared in its class or a superclass, private ones too. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) {
        try {
            return (T) field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object target, String name) {
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new IllegalStateException("no field " + name);
    }

    private CordovaBridge bridge() throws ReflectiveOperationException {
        if (mBridge == null) {
            Field appView = CordovaActivity.class.getDeclaredField("appView");
            appView.setAccessible(true);
            CordovaWebView webView = (CordovaWebView) appView.get(activity.get());
            Field bridge = SystemWebViewEngine.class.getDeclaredField("bridge");
            bridge.setAccessible(true);
            mBridge = (CordovaBridge) bridge.get(webView.getEngine());
            // As cordova.js does on page load: enable the bridge, leaving messages queued for JS to fetch.
            mSecret = Integer.parseInt(mBridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
        }
        return mBridge;
    }

    /**
     * Calls a plugin action as cordova.exec does and gives the callback id used.
     */
    public String exec(String service, String action, JSONArray args) throws Exception {
        String callbackId = service + (++mCallbackId);
        String messages = bridge().jsExec(mSecret, service, action, callbackId, args.toString());
        if (messages != null)
            mPending.append(messages);
        return callbackId;
    }

    /**
     * Every plugin result sent to JS so far for that callback id, oldest first, after idling the
     * main looper.
     */
    public List<Result> results(String callbackId) throws Exception {
        idle();
        String messages = bridge().jsRetrieveJsMessages(mSecret, false);
        if (messages != null)
            mPending.append(messages);
        List<Result> all = parse(mPending.toString());
        List<Result> matching = new ArrayList<>();
        for (Result r : all) {
            if (r.callbackId.equals(callbackId))
                matching.add(r);
        }
        return matching;
    }

    /**
     * The events of that type sent so far to a Drive monitor, oldest first.
     */
    public List<JSONObject> events(String monitorId, int eventType) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (Result result : results(monitorId)) {
            if (result.payload instanceof JSONObject && result.json().optInt("eventType") == eventType)
                events.add(result.json());
        }
        return events;
    }

    /**
     * One plugin result as cordova.js receives it.
     */
    public static class Result {
        public boolean success;
        public boolean keepCallback;
        public int status;
        public String callbackId;
        public Object payload;

        public JSONObject json() {
            return (JSONObject) payload;
        }
    }

    private static List<Result> parse(String encoded) throws JSONException {
        List<Result> results = new ArrayList<>();
        int ix = 0;
        while (ix < encoded.length() && encoded.charAt(ix) != '*') {
            int space = encoded.indexOf(' ', ix);
            int length = Integer.parseInt(encoded.substring(ix, space));
            String message = encoded.substring(space + 1, space + 1 + length);
            ix = space + 1 + length;
            char kind = message.charAt(0);
            if (kind != 'S' && kind != 'F')
                continue;
            Result r = new Result();
            r.success = kind == 'S';
            r.keepCallback = message.charAt(1) == '1';
            int first = message.indexOf(' ');
            int second = message.indexOf(' ', first + 1);
            r.status = Integer.parseInt(message.substring(2, first));
            r.callbackId = message.substring(first + 1, second);
            String payload = message.substring(second + 1);
            char type = payload.isEmpty() ? 'N' : payload.charAt(0);
            if (type == '{' || type == '[')
                r.payload = new JSONTokener(payload).nextValue();
            else if (type == 's')
                r.payload = payload.substring(1);
            else if (type == 'n')
                r.payload = Double.valueOf(payload.substring(1));
            else if (type == 't' || type == 'f')
                r.payload = type == 't';
            else
                r.payload = null;
            results.add(r);
        }
        return results;
    }

    @Override
    public void close() {
        if (activity != null)
            activity.pause().stop().destroy();
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        resetSingletons();
    }
}
