package org.brineto.enerfy;

import android.os.Bundle;

import com.microsoft.windowsazure.notifications.NotificationsManager;

import org.apache.cordova.CordovaActivity;
import org.brineto.enerfy.enerfy.EnerfyDelegate;

/**
 * The launcher activity: the Cordova web view that shows the app and hosts the Drive plugin. It
 * starts and binds the services and hands the lifecycle on to them.
 */
public class WebViewActivity extends CordovaActivity implements EnerfyDelegate {
    private EnerfyApp mApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = EnerfyApp.getSingleton(this);
        mApp.startupServices();
        NotificationsManager.handleNotifications(this, AzureNotificationsHandler.class);
        loadUrl(launchUrl);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mApp.pauseApp();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApp.resumeApp();
    }
}
