/*
 * Handles incoming push messages. onReceive reads fields from the bundle and shows a system
 * notification when the body text is non-empty. It then posts a receipt to the back end and acts
 * on bits of actionBitmap, either waking the app or uploading each file in the app's logs folder.
 * The context given to onReceive is kept in ctx, which sendNotification relies on, so
 * sendNotification only works after onReceive has set it. Network work goes through the
 * EnerfyWebService singleton, whose listeners here ignore both success and error.
 */
package org.brineto.enerfy;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.microsoft.windowsazure.notifications.NotificationsHandler;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AzureNotificationsHandler extends NotificationsHandler {
    private static final String LogCategory = "Log";
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder builder;
    private Context ctx;

    /**
     * Posts a receipt with the push id and an action code; onReceive passes 3 for every received
     * push. infoType and addInfo are sent empty, and the reply is discarded.
     */
    private void postPushAction(Context context, String pushId, int userAction) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("pushId", pushId);
        json.put("userAction", userAction);
        json.put("infoType", "");
        json.put("addInfo", "");
        EnerfyWebService service = EnerfyWebService.getSingleton(context);
        service.postJsonFeed("v2/pushregister/receipt", true, true, "application/json", json.toString(), new EnerfyWebService.JsonRequestListener() {
            @Override
            public void onSuccess(Object result, String jsonString) throws JSONException {
            }
            @Override
            public void onError(int errCode, String errorMessage) throws JSONException {
            }
        });
    }

    /**
     * Uploads each file in the "logs" folder under the app's files directory, one call per file,
     * under the category "Log". list() returns null when the folder is missing or unreadable, and
     * that case returns early; an empty folder uploads nothing.
     */
    private void uploadLogFiles(Context context) {
        String logPath = String.format("%s/%s/", context.getFilesDir().getAbsolutePath(), "logs");
        File logDir = new File(logPath);
        String logFiles[] = logDir.list();
        if (logFiles == null) {
            return;
        }
        for(String fileName : logFiles) {
            EnerfyWebService service = EnerfyWebService.getSingleton(context);
            try {
                service.uploadFile(logDir.getAbsolutePath()+"/"+fileName, 100, LogCategory, new EnerfyWebService.FileUploadListener() {
                    @Override
                    public void onSuccess() throws JSONException {

                    }

                    @Override
                    public void onProgress(float progress) throws JSONException {

                    }

                    @Override
                    public void onError(int errCode, String status) throws JSONException {

                    }
                });
            } catch (JSONException e) {
                // A failure to start one upload is only printed, and the loop goes on with the
                // next file.
                e.printStackTrace();
            }
        }
    }

    public void onReceive(Context context, Bundle bundle) {
        ctx = context;
        // A missing push id becomes "unknown", so the receipt and the tap intent always carry a
        // value.
        String pushId = bundle.getString("pushId");
        if (pushId==null) {
            pushId = "unknown";
        }
        String launchUrl=bundle.getString("launchUrl");
        String title = bundle.getString("title");
        String msg = bundle.getString("body");
        String strActions = bundle.getString("actionBitmap", "0");
        // The default "0" means no actions. Non-numeric text makes Integer.valueOf throw, which
        // ends onReceive before the receipt is posted.
        int actionBitmap = Integer.valueOf(strActions);
        if (launchUrl!=null && !launchUrl.equals("")) {
            launchUrl = launchUrl.replace("enerfy://", context.getString(R.string.app_scheme_name)+"://");
        }
        //send notification to Android only if a message text is present
        if (msg!=null && !msg.equals("")) {
            sendNotification(pushId,title, msg, launchUrl);
        }

        //send push receipt to back-end
        EnerfyWebService.getSingleton(context);
        try {
            // The receipt is posted whether or not a notification was shown.
            postPushAction(context, pushId, 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For example actionBitmap 5 (binary 101) sets bits 0 and 2, so the app is woken and the
        // logs are uploaded. Bit 1 is not checked here.
        if ((actionBitmap & 1)>0) { // Bit 0: wake up the app
            EnerfyApp app = EnerfyApp.getSingleton(context);
            app.wakeupFromPush();
        }

        if ((actionBitmap & 0x4)>0) { // Bit 2: upload log files
            uploadLogFiles(context);

        }
    }

    private void sendNotification(String pushId, String title, String msg, String launchUrl) {
        Intent intent = new Intent(ctx, WebViewActivity.class);
        // CLEAR_TOP brings an existing WebViewActivity instance to the front by clearing the
        // activities above it in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("fromNotification", true);
        intent.putExtra("pushId", pushId);
        // The launch URL is attached as intent data only when it is non-empty.
        if (launchUrl!=null && !launchUrl.equals("")) {
            intent.setData(Uri.parse(launchUrl));
        }
        mNotificationManager = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // FLAG_ONE_SHOT lets the tap intent fire only once; FLAG_UPDATE_CURRENT gives it this
        // push's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // From Android O on, a notification is only shown on a channel. The id "default" here must
        // match the one passed to the builder below.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String channelId="default";
            NotificationChannel channel = new NotificationChannel(channelId, "Default Channel", importance);
            channel.setDescription("Notification for trips etc");
            mNotificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx, "default")
                        .setSmallIcon(R.drawable.icon_note)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setSound(soundUri)
                        .setAutoCancel(true)
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        // Because the notification id is fixed, each new push replaces the one already shown
        // instead of adding another.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
