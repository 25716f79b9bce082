/*
 * A started and bound Android service that, once started, runs two fixed-rate timers. One timer
 * broadcasts whether a network connection is active. The other asks the web service for
 * notifications when the app is not new, the service is not paused and a user is logged in.
 * Fetched notifications, and local ones from addNotification, go through processNotifications. It
 * counts type-0 notes per app id, appends those counts to the database, queues every note in
 * memory and sends an ordered broadcast of the per-app counts read back from the database. Bound
 * clients can pause and resume both timer tasks.
 */
package org.brineto.enerfy;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that periodically broadcasts the network state and polls the web service
 * for notifications, keeping pending notifications in memory.
 */
public class NotificationService extends Service {

    public static final String TAG = "NotificationService";

    /**
     * TEMPLATE_NOTE_SHOW_INTENT carries the per-app counts and NETWORK_INFO_INTENT the connection
     * flag; both are sent with setPackage(PACKAGE_INTENT_RECEIVER).
     */
    public static final String TEMPLATE_NOTE_SHOW_INTENT = "eu.brineto.enerfy.template_note_show";
    public static final String NOTE_INFO_INTENT = "eu.brineto.enerfy.note_info";
    public static final String NETWORK_INFO_INTENT = "eu.brineto.enerfy.network_info";

    private Timer mCheckNetworkTimer;
    /**
     * Runs on the timer's own thread every CHECK_NETWORK_INTERVAL_MS. While paused it sends
     * nothing; otherwise it broadcasts a boolean "connected" extra, which is false when there is
     * no active network at all.
     */
    private TimerTask mCheckNetworkTask = new TimerTask() {
        public void run() {
            if (mServicePaused) {
                return;
            }

            ConnectivityManager cm = (ConnectivityManager)getSystemService(Service.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // A network that is still connecting already counts as connected.
            boolean connected = netInfo != null && netInfo.isConnectedOrConnecting();

            Intent intent = new Intent();
            intent.setPackage(PACKAGE_INTENT_RECEIVER);
            intent.setAction(NETWORK_INFO_INTENT);
            intent.putExtra("connected", connected);
            sendBroadcast(intent);
        }
    };

    private Timer mDownloadInfoTimer;
    /**
     * Runs every NOTIFICATION_INTERVAL_MS on the timer thread and returns early, in this order,
     * when the app is new, the service is paused or no user is logged in. A successful reply is
     * passed whole to processNotifications.
     */
    private TimerTask mDownloadInfoTask = new TimerTask() {
        public void run() {
            EnerfyApp app = EnerfyApp.getSingleton(getApplicationContext());
            if(app.isNewApp())
                return;

            if (mServicePaused) return;
            if(!app.isLoggedIn())
                return;

            mWebService.getNotifications(new EnerfyWebService.NotificationListener() {
                @Override
                public void onSuccess(List<EnerfyNotification> notes) throws JSONException {
                    processNotifications(notes);
                }

                @Override
                public void onError(int code, String reason) throws JSONException {
                }
            });
        }
    };

    protected TemplateService mTemplateService;
    protected boolean mTemplateBound;
    private EnerfyDbAdapter mEnerfyDb;

    protected String mTemplatesDir;

    /**
     * Both periods are read only in onStartCommand, so changing them affects only timers created
     * afterwards.
     */
    public static int CHECK_NETWORK_INTERVAL_MS = 5000;
    public static int NOTIFICATION_INTERVAL_MS = 15000;

    /**
     * Notifications received since start, oldest first, because new ones are appended and
     * deleteFirstNotification removes index 0. It is created in onStartCommand, so it stays null
     * until the service has been started.
     */
    private ArrayList<EnerfyNotification> mPendingNotes;

    /**
     * Replaced by the app's own package name on the first start; both timer-driven broadcast paths
     * target this package.
     */
    private String PACKAGE_INTENT_RECEIVER = "eu.brineto.enerfy";

    /**
     * Set and cleared by bound clients and read by both timer tasks.
     */
    private boolean mServicePaused;
    private EnerfyWebService mWebService;

    /**
     * Lets in-process clients that bind get the service instance directly and call pauseService,
     * resumeService or getPendingNotes.
     */
    public class LocalBinder extends Binder {
        public NotificationService getService() {
            return NotificationService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A non-null download timer means setup already ran. Repeated start commands therefore
        // return at once instead of creating second timers, service bindings and database
        // adapters.
        if (mDownloadInfoTimer != null) {
            return START_STICKY;
        }

        PACKAGE_INTENT_RECEIVER = getApplicationContext().getPackageName();

        mWebService=EnerfyWebService.getSingleton(this);

        updateApplicationBadgeNumber();

        Intent templateIntent = new Intent(this, org.brineto.enerfy.TemplateService.class);
        bindService(templateIntent, _templateServiceCon, Context.BIND_AUTO_CREATE);

        // Each timer waits one full interval before its first run. At a fixed rate, a delayed run
        // is followed by quick catch-up runs.
        mCheckNetworkTimer = new Timer("ChecknetworkTimer");
        mCheckNetworkTimer.scheduleAtFixedRate(mCheckNetworkTask, CHECK_NETWORK_INTERVAL_MS, CHECK_NETWORK_INTERVAL_MS);

        mDownloadInfoTimer = new Timer("DownloadInfoTimer");
        mDownloadInfoTimer.scheduleAtFixedRate(mDownloadInfoTask, NOTIFICATION_INTERVAL_MS, NOTIFICATION_INTERVAL_MS);

        // The download task first runs NOTIFICATION_INTERVAL_MS after scheduling, by which time
        // the adapter and pending list below have been created.
        mEnerfyDb = new EnerfyDbAdapter(this);
        mEnerfyDb.open();
        mPendingNotes = new ArrayList<EnerfyNotification>();

        return START_STICKY;
    }

    public void onDestroy() {
        // A null timer means onStartCommand never ran (for example, the service was only bound),
        // so there are no timers, binding or database to release.
        if (mDownloadInfoTimer == null) return;

        mCheckNetworkTimer.cancel();
        mDownloadInfoTimer.cancel();

        // mTemplateBound is true only between onServiceConnected and onServiceDisconnected.
        if (mTemplateBound) {
            unbindService(_templateServiceCon);
            mTemplateBound = false;
        }

        mEnerfyDb.close();

        super.onDestroy();
    }

    public void pauseService() {
        mServicePaused = true;
    }

    public void resumeService() {
        mServicePaused = false;
    }

    /**
     * Decodes the stream as UTF-8 line by line and ends every line, including the last, with "\n".
     * For example, "a\r\nb" yields "a\nb\n" and an empty stream yields "". Both the reader and the
     * stream are closed even when reading throws.
     */
    protected String convertStreamToString(java.io.InputStream is) throws IOException
    {
        String fileEncoding = "UTF-8";
        String line;
        StringBuilder contents = new StringBuilder();
        BufferedReader br = null;

        try
        {
            br = new BufferedReader(new InputStreamReader(is, fileEncoding));
            while ((line = br.readLine())!= null)
                contents.append(line + "\n");
        }
        finally
        {
            if (br != null) br.close();
            try { is.close(); } catch (IOException ex) { }
        }
        return contents.toString();
    }

    /**
     * Deletes the contents of the directory recursively, leaving the directory itself in place
     */
    private void deleteDirectory(String sPath) {
        // A path that is not an existing directory is ignored. Subdirectories are emptied
        // recursively but, like the top directory, are not themselves removed.
        File f = new File(sPath);

        if (f.isDirectory())
        {
            String[] objects = f.list();
            for (int i = 0 ; i < objects.length ; i++)
            {
                File fl = new File(f, objects[i]);
                if (fl.isDirectory())
                {
                    deleteDirectory(fl.getAbsolutePath());
                }
                else
                {
                    fl.delete();
                }
            }
        }
    }

    /**
     * Returns the absolute path of the app's private files directory, creating it first if it is
     * missing.
     */
    protected String getWebCacheDir() {
        File filesDir=getFilesDir();
        if(!filesDir.exists())
            filesDir.mkdirs();
        return filesDir.getAbsolutePath();
    }

    public List<EnerfyNotification> getPendingNotes() {
        return mPendingNotes;
    }

    /**
     * Broadcasts the count together with this package and its launcher activity name. If no
     * launcher activity of this package is found, nothing is sent.
     */
    public static void setBadge(Context context, int count) {
        String actName = getLauncherClassName(context);
        if (actName == null) return;
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", actName);
        context.sendBroadcast(intent);
    }

    /**
     * Queries every activity that handles MAIN with the LAUNCHER category and returns the class
     * name of the first one whose package equals this app's, ignoring case, or null if none does.
     */
    public static String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

    private ServiceConnection _templateServiceCon = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast only works for a TemplateService running in this process, because its
            // LocalBinder hands over the instance itself.
            TemplateService.LocalBinder binder = (TemplateService.LocalBinder)service;
            mTemplateService = binder.getService();
            mTemplateBound = true;
            onTemplateBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mTemplateService = null;
            mTemplateBound = false;
        }
    };

    private void onTemplateBound() {
    }

    private void updateApplicationBadgeNumber() {
    }

    /**
     * Builds a head with id -1 and count 0 from the JSON "userId" and "appId" fields. getInt
     * throws JSONException when either is missing or not a number.
     */
    private EnerfyNoteHead newNoteHead(JSONObject obj) throws JSONException {
        int userId = obj.getInt("userId");
        int appId = obj.getInt("appId");
        return new EnerfyNoteHead(-1, userId, appId, 0);
    }

    /**
     * Returns one head per app id for the type-0 notes, in order of first appearance; other note
     * types are skipped. Each head starts at count 0, takes the first note's user id, and gets
     * incCount once per note. For example, type-0 notes for apps 3, 5, 3 give two heads: app 3
     * incremented twice, then app 5 once.
     */
    private ArrayList<EnerfyNoteHead> toNoteHeads(List<EnerfyNotification> notes) {
        ArrayList<EnerfyNoteHead> noteHeads = new ArrayList<>();
        HashMap<Integer,EnerfyNoteHead> indexedHeads=new HashMap<>();

        for (int i = 0; i < notes.size(); i++) {
            EnerfyNotification note= notes.get(i);
            if(note.getNoteType()!=0) continue;

            // The map finds an app's existing head, while the list keeps the first-seen order.
            EnerfyNoteHead head=indexedHeads.get(note.getAppId());

            if(null==head) {
                head=new EnerfyNoteHead(-1, note.getUserId(), note.getAppId(), 0);
                head.incCount();

                noteHeads.add(head);

                indexedHeads.put(note.getAppId(),head);
            }
            else
                head.incCount();
        }
        return noteHeads;
    }

    /**
     * Delete the first notification from the queue stored in memory
     */
    public void deleteFirstNotification() {
        // An empty queue is left unchanged.
        if (mPendingNotes.size() > 0) mPendingNotes.remove(0);
    }

    /**
     * Adds a local notification and notifies listeners of changes in state
     *
     * @param noteType
     * @param obj
     */
    public void addNotification(int noteType, JSONObject obj) {
        // The note goes through the same path as downloaded ones. Any type joins the pending list,
        // but only type 0 adds to the database counts.
        EnerfyNotification note = new EnerfyNotification();
        note.setNoteType(noteType);
        note.setArguments(obj);
        processNotification(note);
    }

    private void processNotification(EnerfyNotification note) {
        ArrayList<EnerfyNotification> notes=new ArrayList<>();
        notes.add(note);
        processNotifications(notes);
    }

    private void processNotifications(List<EnerfyNotification> notes) {
        // An empty batch returns before any database write, queueing or broadcast.
        if(notes.size()==0) return;

            ArrayList<EnerfyNoteHead> notifications = toNoteHeads(notes);

            // The counts broadcast reports only the first note's user, even when a batch holds
            // notes for several users.
            int userId=notes.get(0).getUserId();

            mEnerfyDb.appendNotifications(notifications);

            //we need to merge the notifications into the main list
            mPendingNotes.addAll(notes);
            updateApplicationBadgeNumber();

            try {
                List<EnerfyNoteHead> heads=mEnerfyDb.getNotificationHeads(userId);

                // Each count is stored under "appId" plus its id; for example, app 7 with count 2
                // gives {"appId7":2}. A repeated app id overwrites the earlier value.
                JSONObject obj=new JSONObject();
                for(EnerfyNoteHead head : heads)
                    obj.put("appId" + head.getAppId(), head.getCount());

                Intent intent = new Intent();
                intent.setPackage(PACKAGE_INTENT_RECEIVER);

                intent.putExtra("counts", obj.toString());
                intent.setAction(TEMPLATE_NOTE_SHOW_INTENT);
                // With a null permission, any receiver in the target package may get it, one at a
                // time in priority order.
                sendOrderedBroadcast(intent, null);
            } catch (JSONException e) {
                // On a JSON failure the intent is not sent, but the notes are already stored and
                // queued.
                e.printStackTrace();
            }
    }
}
