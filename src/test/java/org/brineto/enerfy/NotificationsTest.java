/*
 * Exercises NotificationService and the push handler in Robolectric against a BackendServer
 * started for each test. The service's check and poll intervals are shortened, so network
 * broadcasts and note polls happen within a few hundred milliseconds. Each test launches the app
 * through AppHost and usually logs a user in with Reply.logIn. It then adds notes at the back end,
 * calls the service directly, or delivers a push. Finally it waits, bounded, for the broadcasts,
 * pending notes, receipts or uploads it expects. tearDown restores the static intervals.
 */
package org.brineto.enerfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.microsoft.windowsazure.notifications.NotificationsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.stubs.BackendServer;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * NotificationService's network broadcasts and note polls, and the push handler.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private AppHost host;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        // These are static and set before launch, so they outlive this test; that is why tearDown
        // puts them back.
        NotificationService.CHECK_NETWORK_INTERVAL_MS = 50;
        NotificationService.NOTIFICATION_INTERVAL_MS = 100;
        host = new AppHost();
        host.launch();
    }

    @After
    public void tearDown() {
        host.close();
        // Without this reset the 50 ms and 100 ms timings would carry over into the next test
        // class run in the same process.
        NotificationService.CHECK_NETWORK_INTERVAL_MS = 5000;
        NotificationService.NOTIFICATION_INTERVAL_MS = 15000;
    }

    private NotificationService noteService() {
        return host.service(NotificationService.class);
    }

    /**
     * Note JSON for backend.addNote; the counting tests rely on only noteType 0 being counted,
     * while notes of any type become pending.
     */
    private static JSONObject note(int userId, int appId, int noteType) throws JSONException {
        return new JSONObject().put("userId", userId).put("appId", appId).put("noteType", noteType).put("text", "Note");
    }

    /** Whether the last template note counts sent are the ones expected. */
    private boolean countsAre(String expected) {
        List<Intent> sent = host.broadcasts(NotificationService.TEMPLATE_NOTE_SHOW_INTENT);
        // Only the newest counts broadcast is compared, so a count that was right earlier but
        // later replaced fails; an empty list gives false instead of an index error.
        return !sent.isEmpty() && expected.equals(sent.get(sent.size() - 1).getStringExtra("counts"));
    }

    /** Waits as Reply.waitUntil does, running the main looper meanwhile: the broadcasts arrive there. */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The host is idled inside the condition, so each of waitUntil's up to 500 checks, 20 ms
        // apart, first delivers what queued on the main looper; that gives about ten seconds
        // before the assertion fails.
        Reply.waitUntil(what, () -> {
            host.idle();
            return condition.getAsBoolean();
        });
    }

    /**
     * actionBitmap is parsed as a decimal number whose bits pick actions: "5" is binary 101,
     * setting bits 0 and 2, and "wake" makes deliver throw NumberFormatException.
     */
    private Bundle push(String pushId, String body, String actionBitmap) {
        Bundle bundle = new Bundle();
        bundle.putString("pushId", pushId);
        bundle.putString("title", "Enerfy");
        bundle.putString("body", body);
        bundle.putString("launchUrl", "enerfy://drives/5");
        bundle.putString("actionBitmap", actionBitmap);
        return bundle;
    }

    /** The notification shown under the push handler's id (OBDService's foreground one uses it too). */
    private Notification shown() {
        // The foreground notification shares this id, so the last test can check that a push
        // without a body leaves it in place.
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(AzureNotificationsHandler.NOTIFICATION_ID);
    }

    @Test
    public void networkStateIsBroadcastWhileNotPaused() throws Exception {
        String action = NotificationService.NETWORK_INFO_INTENT;
        // Two broadcasts show the check repeats rather than running once; the first must report
        // connected.
        waitFor("two network broadcasts", () -> host.broadcasts(action).size() >= 2);
        assertTrue(host.broadcasts(action).get(0).getBooleanExtra("connected", false));

        // After pausing, 100 ms (two check intervals) lets a check already under way finish; the
        // count taken then must not grow over the next 300 ms, six more intervals.
        host.activity.pause();
        Thread.sleep(100);
        int sent = host.broadcasts(action).size();
        Thread.sleep(300);
        assertEquals(sent, host.broadcasts(action).size());
    }

    @Test
    public void notesOfALoggedInUserArePolledCountedAndBroadcast() throws Exception {
        // A receiver of the counts, as the app's templates would register.
        final List<String> ordered = Collections.synchronizedList(new ArrayList<String>());
        // Registered before login, so the first counts broadcast is caught; isOrderedBroadcast
        // keeps only broadcasts sent ordered, so the test proves the counts go out that way.
        host.app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (isOrderedBroadcast())
                    ordered.add(intent.getStringExtra("counts"));
            }
        }, new IntentFilter(NotificationService.TEMPLATE_NOTE_SHOW_INTENT));
        // The userId from the back end's login answer keys the note, so the poll for this user
        // finds it.
        int userId = ((JSONObject) Reply.logIn(host, "anna").value).getInt("userId");
        backend.addNote(userId, note(userId, 5, 0));

        waitFor("the ordered counts", () -> !ordered.isEmpty());
        assertEquals("{\"appId5\":1}", ordered.get(0));
        assertEquals(5, noteService().getPendingNotes().get(0).getAppId());
    }

    @Test
    public void onlyTypeZeroNotesAreCountedAndCountsAddUpPerAppAcrossPolls() throws Exception {
        int userId = ((JSONObject) Reply.logIn(host, "anna").value).getInt("userId");
        // First poll: both notes become pending (size 2), but only the type-0 one is counted,
        // giving app 5 a count of 1.
        backend.addNote(userId, note(userId, 5, 0));
        backend.addNote(userId, note(userId, 5, 1));
        waitFor("the first poll", () -> noteService().getPendingNotes().size() == 2 && countsAre("{\"appId5\":1}"));

        // Second poll: app 5's count rises to 2 rather than restarting at 1, and app 6 appears.
        // Counts therefore add up across polls, and pending grows to 4.
        backend.addNote(userId, note(userId, 5, 0));
        backend.addNote(userId, note(userId, 6, 0));
        waitFor("the second poll", () -> noteService().getPendingNotes().size() == 4
                && countsAre("{\"appId5\":2,\"appId6\":1}"));
    }

    @Test
    public void pollSkipsALoggedOutUserAndAPausedService() throws Exception {
        // With no user logged in, 400 ms spans four poll intervals, yet no request containing
        // v2/Notifications may reach the back end.
        Thread.sleep(400);
        assertEquals(0, Reply.count(backend, "v2/Notifications"));

        // Paused before login: even with a user and a waiting note, no poll may be sent.
        host.activity.pause();
        int userId = ((JSONObject) Reply.logIn(host, "anna").value).getInt("userId");
        backend.addNote(userId, note(userId, 5, 0));
        Thread.sleep(400);
        assertEquals(0, Reply.count(backend, "v2/Notifications"));

        // Resuming alone restarts polling, and the note added while paused then shows in the
        // counts.
        host.activity.resume();
        waitFor("the counts after resuming", () -> countsAre("{\"appId5\":1}"));
    }

    @Test
    public void addedNotesStayPendingUntilTheFirstIsDeleted() throws Exception {
        JSONObject arguments = new JSONObject().put("driveId", 7);
        // Added without the back end; the type-0 note is then counted under appId0.
        noteService().addNotification(0, arguments);
        noteService().addNotification(2, new JSONObject());

        waitFor("the added note counted", () -> countsAre("{\"appId0\":1}"));
        // pending is taken before the delete and still shows its effect, so getPendingNotes hands
        // out the service's own list. assertSame shows the arguments object is kept as passed.
        // Once the first note is removed, the type-2 note sits at index 0.
        List<EnerfyNotification> pending = noteService().getPendingNotes();
        assertEquals(2, pending.size());
        assertSame(arguments, pending.get(0).getArguments());
        noteService().deleteFirstNotification();
        assertEquals(2, pending.get(0).getNoteType());
    }

    @Test
    public void pushShowsItsNotificationPostsTheReceiptWakesTheAppAndUploadsTheLogs() throws Exception {
        Reply.logIn(host, "anna");
        // Captured before delivery: bit 0 must replace this log file at once, and bit 2 must
        // upload this earlier one, found by name.
        File log = OBDLogService.getSingleton(host.app).getLogFile();
        assertTrue(NotificationsManager.deliver(host.app, push("p1", "Your drive is scored", "5")));

        Notification notification = shown();
        assertEquals("Your drive is scored", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The push's launchUrl becomes the data of the intent that opens WebViewActivity when the
        // notification is tapped.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("enerfy://drives/5", opens.getDataString());
        // Bit 0: OBDService woke up and started a new log.
        assertNotEquals(log, OBDLogService.getSingleton(host.app).getLogFile());
        // Bit 2: the log files went up.
        waitFor("the receipt and the logs", () -> backend.receipts().size() == 1
                && backend.uploadedFiles().containsKey(log.getName()));
        // The receipt names the push it answers, and its userAction is expected to be 3 for this
        // push.
        assertEquals("p1", backend.receipts().get(0).getString("pushId"));
        assertEquals(3, backend.receipts().get(0).getInt("userAction"));
    }

    @Test
    public void pushWithoutMessagePostsOnlyItsReceiptAndANonNumericBitmapPostsNothing() throws Exception {
        Reply.logIn(host, "anna");
        // Taken before either push; the final assertSame shows neither push replaced it.
        Notification foreground = shown();
        // The non-numeric bitmap throws out of deliver, and no receipt follows for p1, so the only
        // receipt is p2's.
        assertThrows(NumberFormatException.class, () -> NotificationsManager.deliver(host.app, push("p1", "Hi", "wake")));
        // With a null body nothing is shown, but a receipt is still posted; bitmap "0" sets no
        // action bits.
        NotificationsManager.deliver(host.app, push("p2", null, "0"));

        waitFor("the receipt", () -> backend.receipts().size() == 1);
        assertEquals("p2", backend.receipts().get(0).getString("pushId"));
        assertSame(foreground, shown());
    }
}
