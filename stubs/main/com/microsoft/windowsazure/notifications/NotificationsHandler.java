package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Azure notifications library, which no package registry serves: the base of
 * the app's push handler. NotificationsManager delivers each push bundle to onReceive.
 */
public class NotificationsHandler {
    public void onReceive(Context context, Bundle bundle) {
    }
}
