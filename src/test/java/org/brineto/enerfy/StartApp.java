package org.brineto.enerfy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.brineto.stubs.BackendServer;
import org.brineto.stubs.BleObdDevice;
import org.brineto.stubs.ElmAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start example: starts the stand-ins (the back end, a bonded ELM327 adapter and a
 * BLE device in range), launches WebViewActivity in Robolectric as the launcher would, lets the
 * host start and bind the services, and prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ElmAdapter.AdapterShadow.class, ElmAdapter.DeviceShadow.class})
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendServer.start();
        new ElmAdapter("OBDII ELM327", "00:0D:18:A0:4E:01", "1234").bond();
        new BleObdDevice("00:11:22:33:44:55", "Enerfy mini 1", -60, "SN1001", "1D4GP00R55B123456");
        try (AppHost host = new AppHost()) {
            WebViewActivity activity = host.launch();
            WebView webView = (WebView) activity.getWindow().getDecorView().findViewById(100);
            System.out.println("Page loaded: " + (webView != null ? shadowOf(webView).getLastLoadedUrl() : "(no web view)"));
            for (Intent intent : host.broadcasts(EnerfyApp.SERVICES_BOUND_INTENT))
                System.out.println("Broadcast: " + intent.getAction());
            EnerfyApp app = EnerfyApp.getSingleton(activity);
            System.out.println("Services bound: " + app.isBound());
            OBDService obd = app.getObdService();
            System.out.println("OBDService mode: " + AppHost.get(obd, "mServiceMode") + ", OBD started: " + obd.isObdStarted()
                    + ", non-OBD mode: " + obd.getNonObdMode());
        }
    }
}
