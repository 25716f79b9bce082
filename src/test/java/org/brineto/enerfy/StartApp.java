package org.brineto.enerfy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.brineto.stubs.BackendServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example: starts the back-end stand-in, launches WebViewActivity in
 * Robolectric as the launcher would, lets the host start and bind the services, and prints what
 * the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendServer.start();
        try (AppHost host = new AppHost()) {
            WebViewActivity activity = host.launch();
            WebView webView = (WebView) activity.getWindow().getDecorView().findViewById(100);
            System.out.println("Page loaded: " + (webView != null ? shadowOf(webView).getLastLoadedUrl() : "(no web view)"));
            for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
                if (EnerfyApp.SERVICES_BOUND_INTENT.equals(intent.getAction()))
                    System.out.println("Broadcast: " + intent.getAction());
            }
            EnerfyApp app = EnerfyApp.getSingleton(activity);
            System.out.println("Services bound: " + app.isBound());
            OBDService obd = app.getObdService();
            Field mode = OBDService.class.getDeclaredField("mServiceMode");
            mode.setAccessible(true);
            System.out.println("OBDService mode: " + mode.get(obd) + ", OBD started: " + obd.isObdStarted()
                    + ", non-OBD mode: " + obd.getNonObdMode());
        }
    }
}
