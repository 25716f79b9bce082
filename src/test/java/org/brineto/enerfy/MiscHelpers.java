package org.brineto.enerfy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Test helpers for the log, notification and Drive plugin tests: signing in against the back-end
 * stand-in, bounded waits and the broadcasts sent so far.
 */
public final class MiscHelpers {
    private MiscHelpers() {
    }

    /**
     * Signs in as the app does (EnerfyWebService.login, then EnerfyApp.login) and gives the user.
     */
    public static JSONObject login(AppHost host, String username) throws Exception {
        return (JSONObject) Reply.logIn(host, username).value;
    }

    /**
     * Waits up to timeoutMs for the condition, idling the main looper meanwhile.
     */
    public static boolean waitFor(AppHost host, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            host.idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
    }

    public static List<Intent> broadcasts(AppHost host, String action) {
        List<Intent> matching = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(host.app).getBroadcastIntents()))
            if (action.equals(intent.getAction()))
                matching.add(intent);
        return matching;
    }

    /** OBDService's worker: the handler of its background looper. */
    public static Handler worker(AppHost host) throws ReflectiveOperationException {
        Field field = OBDService.class.getDeclaredField("mBgMsgHandler");
        field.setAccessible(true);
        return (Handler) field.get(host.service(OBDService.class));
    }

    /** Runs what the worker has queued, then what it sent to the main looper. */
    public static void settleWorker(AppHost host) throws ReflectiveOperationException {
        shadowOf(worker(host).getLooper()).idle();
        host.idle();
    }
}
