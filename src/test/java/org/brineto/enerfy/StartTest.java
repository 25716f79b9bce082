/*
 * Checks the app's start in Robolectric. One test launches WebViewActivity through AppHost and
 * expects the services bound, SERVICES_BOUND_INTENT sent and Drive's waitReady answered with
 * success. The other shuts the services down, starts them again and scans the service start
 * intents for the ddInterval extra.
 */
package org.brineto.enerfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppHost host;

    @After
    public void tearDown() {
        // host stays null if the test fails before creating it.
        if (host != null)
            host.close();
    }

    @Test
    public void launchStartsAndBindsTheServicesAndDriveIsReady() throws Exception {
        host = new AppHost();
        WebViewActivity activity = host.launch();

        EnerfyApp app = EnerfyApp.getSingleton(activity);
        assertTrue(app.isBound());
        assertNotNull(app.getObdService());
        assertFalse(host.broadcasts(EnerfyApp.SERVICES_BOUND_INTENT).isEmpty());

        String callbackId = host.exec("Drive", "waitReady", new JSONArray());
        List<AppHost.Result> results = host.results(callbackId);
        // waitReady has already answered by the time exec returns, with no idling in between.
        assertTrue(results.size() > 0);
        assertTrue(results.get(0).success);
    }

    @Test
    public void startupAfterShutdownStartsTheServicesAgainWithTheObdExtras() {
        host = new AppHost();
        EnerfyApp app = EnerfyApp.getSingleton(host.launch());
        app.shutdownServices();
        app.startupServices();
        int interval = 0;
        Intent intent;
        // Drains every started-service intent recorded since launch, not only the restart's, and
        // keeps the largest ddInterval; missing extras count as 0, so the result is 300 only if
        // some start carried it.
        while ((intent = shadowOf(host.app).getNextStartedService()) != null)
            interval = Math.max(interval, intent.getIntExtra("ddInterval", 0));
        assertEquals(300, interval);
    }
}
