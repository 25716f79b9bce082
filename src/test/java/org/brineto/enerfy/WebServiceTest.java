/*
 * Drives EnerfyWebService and EnerfyApp under Robolectric against the local BackendServer, and
 * checks sign-in and sign-out, feed and resource caching, form posts, uploads and the gps_time
 * header. Each test gets the shared server, emptied by BackendServer.start, and a new AppHost
 * whose application backs both singletons; tearDown closes that host. Each call answers through a
 * Reply, whose await is read before its value, errorMessage, errorCode or progress is checked.
 * Tests that need a signed-in user call host.launch and then Reply.logIn before any call the
 * server guards by token.
 */
package org.brineto.enerfy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.brineto.stubs.BackendServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Logging in and out, and the web service calls, against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    /**
     * Shared by every test. BackendServer.start clears the requests, users and uploads it kept, so
     * the counts and uploads each test checks start empty.
     */
    private BackendServer server;
    private AppHost host;
    private EnerfyApp app;
    private EnerfyWebService web;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        host = new AppHost();
        app = EnerfyApp.getSingleton(host.app);
        web = EnerfyWebService.getSingleton(host.app);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Counts the template log lines that mention setServiceMode, after flushFile. logInAndOut only
     * compares a count taken before logout with one taken after, so it needs a rise, not an exact
     * number.
     */
    private long setServiceModeLines() {
        TemplateLogService log = TemplateLogService.getInstance(host.app);
        log.flushFile();
        return log.getLoggedLines().stream().filter(l -> l.getMessage().contains("setServiceMode")).count();
    }

    @Test
    public void logInAndOut() throws Exception {
        host.launch();
        Reply created = new Reply();
        // BackendServer's createLogin takes "username" (or "email") from a JSON body. A name it
        // has not seen gets a new user with the next userId.
        web.createLogin("{\"username\":\"anna\"}", "application/json", created);
        int userId = ((JSONObject) created.await().value).getInt("userId");
        // Her settings at the back end, sent with each sign-in.
        server.user("anna").put("sendDriveDataInterval", 120);
        // The put above works because user returns the object the server keeps, so every later
        // sign-in returns 120 in place of the default 300. The OBD service's interval is checked
        // against it after login.
        Reply via = new Reply();
        // The server's loginVia case signs in whatever name its authToken query value holds.
        // signIn reuses the stored user for a known name, so the userId created above is expected
        // back.
        web.loginVia(1, "anna", "", false, via);
        assertEquals(userId, ((JSONObject) via.await().value).getInt("userId"));

        Reply login = Reply.logIn(host, "anna");
        assertTrue(app.isLoggedIn());
        assertEquals(login.token, app.getAuthToken());
        assertEquals(userId, app.getUserId());
        // The user2 file is read raw as UTF-8 JSON, so this checks what was written to storage,
        // not what EnerfyApp holds in memory.
        String kept = new String(Files.readAllBytes(new File(host.app.getFilesDir(), "user2").toPath()), StandardCharsets.UTF_8);
        assertEquals(userId, new JSONObject(kept).getInt("userId"));
        assertEquals(host.app.getPackageName(), host.last(EnerfyApp.DOWNLOAD_ACTION_INTENT).getPackage());
        assertEquals(120, app.getObdService().getDriveDataInterval());
        // The test does not await the template fetch, so waitUntil polls until exactly one
        // /api/appTemplates request has reached the server.
        Reply.waitUntil("the templates fetched", () -> Reply.count(server, "/api/appTemplates") == 1);

        Reply cached = new Reply();
        // A cached feed load puts entries into webcache beside its journal, so logout has
        // something to clear.
        web.loadJsonFeed("v2/Notifications", true, true, 3600, true, cached);
        cached.await();
        File webCache = new File(host.app.getCacheDir(), "webcache");
        assertTrue(webCache.list().length > 1);
        // Count taken just before logout, so the later check needs logout itself to log a
        // setServiceMode line.
        long modeLines = setServiceModeLines();
        app.logout();
        assertFalse(app.isLoggedIn());
        assertNull(app.getAuthToken());
        // Only the new cache's journal is left.
        assertArrayEquals(new String[] {"journal"}, webCache.list());
        assertTrue(setServiceModeLines() > modeLines);
    }

    @Test
    public void errorAnswersReachOnErrorAndAFailedLoginLeavesTheAppLoggedOut() throws Exception {
        // No launch or login here, because neither call needs a token.
        Reply login = new Reply();
        // An empty name fails the server's [\w.@+-]+ check. The server still answers with status
        // 200 and a body of {"errors":[...]}, so the app must treat the error list itself as a
        // failure and leave value null.
        web.login("", "secret", login);
        login.await();
        assertNull(login.value);
        assertEquals("Invalid user name or password", login.errorMessage);
        Reply created = new Reply();
        // The form body "username=" decodes to an empty name, which fails the same check, so a
        // form-encoded createLogin must report the same message.
        web.createLogin("username=", "application/x-www-form-urlencoded", created);
        assertEquals("Invalid user name or password", created.await().errorMessage);
        assertFalse(app.isLoggedIn());
    }

    @Test
    public void feedsAreCachedUntilDeleteCacheAndPostsAndNotesReachTheBackEnd() throws Exception {
        host.launch();
        Reply.logIn(host, "anna");
        // Two identical cached loads must reach the server once; the second is expected from the
        // cache.
        for (int i = 0; i < 2; ++i) {
            Reply feed = new Reply();
            web.loadJsonFeed("v2/Notifications", true, true, 3600, true, feed);
            assertTrue(feed.await().value instanceof JSONArray);
        }
        assertEquals(1, Reply.count(server, "/api/v2/Notifications"));
        // deleteCache must drop the cached answer, so the next load goes to the server and the
        // count becomes 2.
        web.deleteCache();
        Reply again = new Reply();
        web.loadJsonFeed("v2/Notifications", true, true, 3600, true, again);
        again.await();
        assertEquals(2, Reply.count(server, "/api/v2/Notifications"));

        Reply posted = new Reply();
        web.postJsonFeed("v2/pushregister/receipt", true, true, "application/json", "{\"notificationId\":7}", posted);
        // The receipt routine answers a plain 1, which stands for an empty object.
        assertTrue(posted.await().value instanceof JSONObject);
        // The server keeps each receipt body as parsed JSON, so the posted notificationId can be
        // read back.
        assertEquals(7, server.receipts().get(0).getInt("notificationId"));

        // The server hands out a user's queued notes once and removes them on the next
        // v2/Notifications poll. The polls above ran before this note was queued, so
        // getNotifications must find it.
        server.addNote(app.getUserId(), new JSONObject().put("noteId", 5).put("appId", 3).put("text", "Hello"));
        Reply notes = new Reply();
        web.getNotifications(notes);
        @SuppressWarnings("unchecked")
        List<EnerfyNotification> received = (List<EnerfyNotification>) notes.await().value;
        assertEquals(1, received.size());
        assertEquals(3, received.get(0).getAppId());
    }

    @Test
    public void aDroppedDownloadIsAnErrorAndLeavesNothingTakenAsCached() throws Exception {
        // No login: the server's image host serves files without checking a token.
        String resource = "/obdsource/iOBD2_android_1.bin";
        // The server then answers 200 with a chunked body, writes the first 100 bytes and breaks
        // off. The client therefore sees a cut stream, not an error status.
        server.dropImagesAfter(100);
        Reply dropped = new Reply();
        web.loadResource(resource, dropped);
        assertEquals(1000, dropped.await().errorCode);
        // With whole answers again, the second load must return the full file, so nothing from the
        // cut load may have been kept as cached.
        server.dropImagesAfter(-1);
        Reply loaded = new Reply();
        web.loadResource(resource, loaded);
        // Read relative to the working directory, the same base the server uses when
        // enerfy.basedir is unset.
        byte[] served = Files.readAllBytes(new File("stubs/backend/images" + resource).toPath());
        assertArrayEquals(served, Files.readAllBytes(new File((String) loaded.await().value).toPath()));
    }

    @Test
    public void theGpsTimeHeaderCountsHoursToTwentyFour() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // An afternoon time of 15:30, so a 12-hour format would give 03 and fail the check.
        fix.setTime(new GregorianCalendar(2024, Calendar.MAY, 6, 15, 30, 0).getTimeInMillis());
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Reply feed = new Reply();
        // No login. The server stores the request headers before its token check, so lastHeaders
        // holds them even though this v2 call, made without a token, gets a 401.
        web.loadJsonFeed("v2/Notifications", true, false, 0, false, feed);
        feed.await();
        assertEquals("2024-05-06 15:30:00", server.lastHeaders().getFirst("gps_time"));
    }

    /**
     * NO_WRAP keeps the encoded value free of line breaks inside the JSON string.
     */
    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void postFormSendsStorageFilesAndRefusesNamesOutsideStorage() throws Exception {
        host.launch();
        Reply.logIn(host, "anna");
        // The files to post must sit in Templates/Storage under the files directory; storage-
        // fields name files relative to it.
        File storage = new File(host.app.getFilesDir(), "Templates/Storage");
        storage.mkdirs();
        Files.write(new File(storage, "photo.jpg").toPath(), new byte[] {1, 2, 3});

        // Values are Base64. storage-photo is expected to upload photo.jpg's bytes under the field
        // name photo, with the prefix dropped. note is expected to go as its decoded text.
        JSONObject form = new JSONObject().put("storage-photo", base64("photo.jpg")).put("note", base64("Hi"));
        Reply sent = new Reply();
        web.postForm("uploadFile", false, true, form, sent);
        assertNotNull(sent.await().value);
        assertArrayEquals(new byte[] {1, 2, 3}, server.uploadedFiles().get("photo"));
        assertEquals("Hi", new String(server.uploadedFiles().get("note"), StandardCharsets.UTF_8));

        Reply refused = new Reply();
        // From Templates/Storage, ../../user2 climbs to the user2 file that login wrote, so it
        // must be refused and nothing may be sent under user.
        web.postForm("uploadFile", false, true, new JSONObject().put("storage-user", base64("../../user2")), refused);
        assertEquals("Invalid storage file name", refused.await().errorMessage);
        assertFalse(server.uploadedFiles().containsKey("user"));
    }

    @Test
    public void resourcesAreCachedAndUploadsReportProgress() throws Exception {
        host.launch();
        Reply.logIn(host, "anna");
        String resource = "/obdsource/iOBD2_android_1.bin";
        byte[] served = Files.readAllBytes(new File("stubs/backend/images" + resource).toPath());
        // Loaded twice. The second load must come from cacheDir/images, so the image host sees one
        // request.
        for (int i = 0; i < 2; ++i) {
            Reply loaded = new Reply();
            web.loadResource(resource, loaded);
            String path = (String) loaded.await().value;
            assertTrue(path.startsWith(new File(host.app.getCacheDir(), "images").getPath()) && path.endsWith(resource));
            assertArrayEquals(served, Files.readAllBytes(new File(path).toPath()));
        }
        assertEquals(1, Reply.count(server, "/images" + resource));

        File log = new File(host.app.getFilesDir(), "logs/drive.log");
        log.getParentFile().mkdirs();
        // 40000 zero bytes with a nonzero last byte, so an upload that drops or zero-fills the
        // tail fails the comparison.
        byte[] content = new byte[40000];
        content[39999] = 9;
        Files.write(log.toPath(), content);
        Reply uploaded = new Reply();
        web.uploadFile(log.getPath(), 100, "logs", uploaded);
        assertEquals(Boolean.TRUE, uploaded.await().value);
        assertArrayEquals(content, server.uploadedFiles().get("drive.log"));
        assertEquals(3, uploaded.progress.size());
        assertTrue(uploaded.progress.get(0) < uploaded.progress.get(2) && uploaded.progress.get(2) > 0.99f);
    }
}
