package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Azure notifications library, which no package registry serves, and for the
 * push service behind it. The app hands its handler class over when it starts; deliver plays the
 * push service's part and hands a push bundle to a new instance of that handler.
 */
public final class NotificationsManager {
    private static Class<? extends NotificationsHandler> sHandlerClass;

    private NotificationsManager() {
    }

    public static synchronized void handleNotifications(Context context, Class<? extends NotificationsHandler> handlerClass) {
        sHandlerClass = handlerClass;
    }

    /**
     * Delivers one push to the handler the app registered; false when none is registered.
     */
    public static boolean deliver(Context context, Bundle bundle) {
        Class<? extends NotificationsHandler> handlerClass;
        synchronized (NotificationsManager.class) {
            handlerClass = sHandlerClass;
        }
        if (handlerClass == null)
            return false;
        try {
            handlerClass.newInstance().onReceive(context.getApplicationContext(), bundle);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("The push handler cannot be created", e);
        }
        return true;
    }
}
