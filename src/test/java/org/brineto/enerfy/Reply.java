package org.brineto.enerfy;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.brineto.stubs.BackendServer;
import org.json.JSONObject;

/**
 * Test helper: records what the web service hands one listener (the answer, the error, upload
 * progress), and waits, bounded, for the web service's background calls.
 */
public class Reply implements EnerfyWebService.JsonRequestListener, EnerfyWebService.LoginListener,
        EnerfyWebService.ResourceListener, EnerfyWebService.NotificationListener,
        EnerfyWebService.FileUploadListener {
    public volatile Object value;
    public volatile String token;
    public volatile int errorCode;
    public volatile String errorMessage;
    public final List<Float> progress = new CopyOnWriteArrayList<>();
    private final CountDownLatch mDone = new CountDownLatch(1);

    public void onSuccess(Object json, String jsonString) {
        done(json);
    }

    public void onSuccess(String authToken, JSONObject user) {
        token = authToken;
        done(user);
    }

    public void onSuccess(String path) {
        done(path);
    }

    public void onSuccess(List<EnerfyNotification> notifications) {
        done(notifications);
    }

    public void onSuccess() {
        done(Boolean.TRUE);
    }

    public void onProgress(float progress) {
        this.progress.add(progress);
    }

    public void onError(int code, String message) {
        errorCode = code;
        errorMessage = message;
        mDone.countDown();
    }

    private void done(Object answer) {
        value = answer;
        mDone.countDown();
    }

    public Reply await() throws InterruptedException {
        assertTrue("no answer", mDone.await(10, TimeUnit.SECONDS));
        return this;
    }

    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i)
            Thread.sleep(20);
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /**
     * Waits until the web service runs nothing: a call started from a listener is counted busy
     * before that listener returns.
     */
    public static void waitIdle(EnerfyWebService service) throws Exception {
        Field field = EnerfyWebService.class.getDeclaredField("threadPool");
        field.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(service);
        waitUntil("the web service's calls", () -> pool.getActiveCount() == 0);
    }

    public static long count(BackendServer server, String part) {
        return server.requests().stream().filter(r -> r.contains(part)).count();
    }

    /**
     * Signs in at the back end: the answer holds the token and the user.
     */
    public static Reply signIn(AppHost host, String username) throws Exception {
        Reply login = new Reply();
        EnerfyWebService.getSingleton(host.app).login(username, "secret", login);
        login.await();
        assertTrue("sign-in failed", login.token != null);
        return login;
    }

    /**
     * Signs in at the back end and logs the user into the launched app, as the page does.
     */
    public static Reply logIn(AppHost host, String username) throws Exception {
        Reply login = signIn(host, username);
        EnerfyApp.getSingleton(host.app).login(login.token, (JSONObject) login.value);
        host.idle();
        return login;
    }
}
