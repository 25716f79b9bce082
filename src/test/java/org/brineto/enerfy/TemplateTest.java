/*
 * Logs a user in through Reply and follows TemplateService as it fetches the template list from
 * BackendServer. Each template's zip is downloaded into the resource cache and unzipped under
 * Templates in the files directory, and its status records how far it got. logInAndWait counts the
 * list fetches, then waits until the web service's thread pool is idle, covering downloads started
 * from the fetch's listener. The back end serves two templates, basic and drive; TemplateActivity
 * lists them and returns the tapped one's name.
 */
package org.brineto.enerfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.brineto.stubs.BackendServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * TemplateService's download of the package's templates on login, and TemplateActivity's list.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest {
    private BackendServer server;
    private AppHost host;
    private TemplateService service;
    private EnerfyWebService web;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        host = new AppHost();
        host.launch();
        service = host.service(TemplateService.class);
        web = EnerfyWebService.getSingleton(host.app);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * fetches is the running total of appTemplates requests, so a second login in the same test
     * passes 2.
     */
    private void logInAndWait(int fetches) throws Exception {
        Reply.logIn(host, "anna");
        Reply.waitUntil("appTemplates", () -> Reply.count(server, "/api/appTemplates") == fetches);
        Reply.waitIdle(web);
    }

    private void assertStatus(AppTemplate.TemplateStatus status) {
        List<AppTemplate> templates = service.getTemplates();
        // Each test expects exactly two templates, both in the same status.
        assertEquals(2, templates.size());
        for (AppTemplate template : templates)
            assertEquals(status, template.getTemplateStatus());
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void afterLoginTheTemplatesAreReadyAndTheChosenOneIsReturned() throws Exception {
        logInAndWait(1);
        assertStatus(AppTemplate.TemplateStatus.Unzipped);
        AppTemplate basic = service.getTemplates().get(0);
        assertTrue(new File(basic.getLocalZipFile()).isFile());
        assertTrue(new File(host.app.getFilesDir(), "Templates/basic/index.html").isFile());
        assertTrue(new File(host.app.getFilesDir(), "Templates/drive/index.html").isFile());

        TemplateActivity activity = Robolectric.buildActivity(TemplateActivity.class).setup().get();
        host.idle();
        ListView list = activity.getListView();
        // Row 1 is the drive template: text1 shows "Ready" and text2 reads "drive 2"; tapping it
        // must finish with RESULT_OK and templateName "drive".
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Ready", text(row, R.id.text1));
        assertEquals("drive 2", text(row, R.id.text2));
        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("drive", shadowOf(activity).getResultIntent().getStringExtra("templateName"));
    }

    @Test
    public void aTemplateWhoseDownloadFailsStaysOnServer() throws Exception {
        // A file where the resource cache's folder should be: the downloads cannot be stored.
        new File(host.app.getCacheDir(), "images/images").createNewFile();
        logInAndWait(1);
        // Both downloads were still requested, but with nothing stored each template stays
        // OnServer and nothing is unzipped.
        assertEquals(2, Reply.count(server, "/images/templates/"));
        assertStatus(AppTemplate.TemplateStatus.OnServer);
        assertFalse(new File(host.app.getFilesDir(), "Templates/basic").exists());
    }

    @Test
    public void aSecondFetchDoesNotDownloadAVersionAlreadyHeld() throws Exception {
        logInAndWait(1);
        assertStatus(AppTemplate.TemplateStatus.Unzipped);
        // With the zips gone from the resource cache, any download would reach the back end.
        for (AppTemplate template : service.getTemplates())
            assertTrue(new File(template.getLocalZipFile()).delete());
        // The second fetch sends no new template download (the count stays 2) and the templates
        // stay Unzipped, though their cached zips are gone.
        logInAndWait(2);
        assertEquals(2, Reply.count(server, "/images/templates/"));
        assertStatus(AppTemplate.TemplateStatus.Unzipped);
    }

    @Test
    public void pausedItStartsNoDownloadUntilResumed() throws Exception {
        service.pauseService();
        logInAndWait(1);
        // While paused, the login still fetches the list but no /images/ request is made.
        assertEquals(0, Reply.count(server, "/images/"));
        assertStatus(AppTemplate.TemplateStatus.OnServer);

        // resumeService alone must start both downloads, which are then unzipped.
        service.resumeService();
        Reply.waitUntil("the downloads", () -> Reply.count(server, "/images/templates/") == 2);
        Reply.waitIdle(web);
        assertStatus(AppTemplate.TemplateStatus.Unzipped);
    }
}
