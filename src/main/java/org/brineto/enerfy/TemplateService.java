/*
 * Two shared sets of state drive the flow. mTemplates is guarded by its own lock and is saved to
 * disk after each change. mDownloads stops one template from being downloaded twice at the same
 * time. A broadcast leads to fetchTemplates, whose callback calls updateTemplates, which hands on
 * to downloadTemplates. That method starts one downloadTemplate per OnServer template, and each
 * successful download is unzipped. The pause flag only gates downloadTemplates, and resumeService
 * runs it again.
 */
package org.brineto.enerfy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the templates of the user's package: on the download broadcast that EnerfyApp sends at
 * login it fetches them from the back end, downloads their zips and unzips each into the files
 * directory's Templates/<templateName> folder. The list with each template's status is kept in
 * Templates/templates.json, so it survives a restart and a version already held is not fetched
 * again.
 */
public class TemplateService extends Service {
    public static final String TAG = "TemplateService";
    private static final String TEMPLATE_DIRECTORY = "Templates";
    private static final String TEMPLATE_LIST_FILE = "templates.json";

    public class LocalBinder extends Binder {
        public TemplateService getService() {
            return TemplateService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Guarded by synchronizing on itself. getTemplates hands out copies, but the AppTemplate
     * objects inside are shared, and their status is changed under this same lock.
     */
    private final List<AppTemplate> mTemplates = new ArrayList<AppTemplate>();
    // Templates whose download has started and not yet ended.
    private final Set<AppTemplate> mDownloads = new HashSet<AppTemplate>();
    /**
     * Volatile so that a write from pauseService or resumeService is seen by whichever thread
     * later runs downloadTemplates.
     */
    private volatile boolean mServicePaused;
    private File mTemplateDir;

    /**
     * Every download broadcast starts a new fetch; the intent's contents are not read.
     */
    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fetchTemplates();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mTemplateDir = new File(getFilesDir(), TEMPLATE_DIRECTORY);
        mTemplateDir.mkdirs();
        // The saved list is loaded before the receiver is registered, so the first fetch reports
        // the versions already unzipped.
        readTemplateList();
        registerReceiver(mDownloadReceiver, new IntentFilter(EnerfyApp.DOWNLOAD_ACTION_INTENT));
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate.
        unregisterReceiver(mDownloadReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public List<AppTemplate> getTemplates() {
        synchronized (mTemplates) {
            // A copy, so callers can iterate without holding the lock while downloads change the
            // list.
            return new ArrayList<AppTemplate>(mTemplates);
        }
    }

    /**
     * While paused no download starts; one already running ends as usual.
     */
    public void pauseService() {
        mServicePaused = true;
    }

    public void resumeService() {
        mServicePaused = false;
        // Resuming retries every template still OnServer, such as ones skipped while paused or
        // whose download failed.
        downloadTemplates();
    }

    /**
     * Asks the back end for the templates of the user's package, telling it the versions already
     * held as "name:version" pairs joined by commas (for example "basic:1,drive:2").
     */
    private void fetchTemplates() {
        // The package id is read when the request is made, and the callback compares against this
        // value.
        final int packageId = EnerfyApp.getSingleton(this).getUserProfile().getPackageId();
        StringBuilder versions = new StringBuilder();
        for (AppTemplate template : getTemplates()) {
            // Only Unzipped templates count as held. A template that is Downloaded but not
            // unzipped is left out of the string.
            if (template.getTemplateStatus() != AppTemplate.TemplateStatus.Unzipped)
                continue;
            if (versions.length() > 0)
                versions.append(',');
            versions.append(template.getTemplateName()).append(':').append(template.getTemplateVersion());
        }

        // When nothing is unzipped yet, the versions string is empty.
        EnerfyWebService.getSingleton(this).loadAppViews(versions.toString(), new EnerfyWebService.TemplateListener() {
            public void onSuccess(List<AppPackage> packages) throws JSONException {
                for (AppPackage appPackage : packages) {
                    // Packages other than the user's are ignored, and if none matches, the list
                    // stays unchanged.
                    if (appPackage.getPackageId() == packageId)
                        updateTemplates(appPackage.getTemplates());
                }
            }

            public void onError(int code, String errorMessage) throws JSONException {
                Log.w(TAG, String.format("appTemplates failed (%d): %s", code, errorMessage));
            }
        });
    }

    /**
     * The package's templates become the list. A template held unzipped at the same version is
     * kept as it is; any other starts as OnServer and is downloaded.
     */
    private void updateTemplates(List<AppTemplate> fetched) {
        synchronized (mTemplates) {
            for (int i = 0; i < fetched.size(); ++i) {
                AppTemplate template = fetched.get(i);
                for (AppTemplate held : mTemplates) {
                    if (held.getTemplateName().equals(template.getTemplateName())
                            && held.getTemplateVersion() == template.getTemplateVersion()
                            && held.getTemplateStatus() == AppTemplate.TemplateStatus.Unzipped)
                        fetched.set(i, held);
                }
            }
            // Templates held before but missing from the answer are dropped from the list.
            mTemplates.clear();
            mTemplates.addAll(fetched);
            saveTemplateList();
        }
        // Runs outside the lock, because downloadTemplates works on its own snapshot.
        downloadTemplates();
    }

    private void downloadTemplates() {
        if (mServicePaused)
            return;
        for (AppTemplate template : getTemplates()) {
            if (template.getTemplateStatus() != AppTemplate.TemplateStatus.OnServer)
                continue;
            synchronized (mDownloads) {
                // add returns false when the set already holds the template, so a second fetch or
                // a resume during a download does not start it again.
                if (!mDownloads.add(template))
                    continue;
            }
            downloadTemplate(template);
        }
    }

    /**
     * Downloads the zip through the web service's resource cache and unzips it. A failed
     * download leaves the template OnServer for the next fetch or resume.
     */
    private void downloadTemplate(final AppTemplate template) {
        EnerfyWebService.getSingleton(this).loadResource(template.getTemplateUrl(), new EnerfyWebService.ResourceListener() {
            public void onSuccess(String path) throws JSONException {
                synchronized (mTemplates) {
                    // Downloaded is set before unzipping, so getTemplates can show it during the
                    // unzip. It is only saved after the unzip.
                    template.setLocalZipFile(path);
                    template.setTemplateStatus(AppTemplate.TemplateStatus.Downloaded);
                }
                // Files with the same names in Templates/<templateName> are overwritten; other
                // files already in the folder stay.
                boolean unzipped = unzip(path, new File(mTemplateDir, template.getTemplateName()));
                synchronized (mTemplates) {
                    // A failed unzip leaves the template Downloaded. downloadTemplates skips it,
                    // and fetchTemplates does not report it as held.
                    if (unzipped)
                        template.setTemplateStatus(AppTemplate.TemplateStatus.Unzipped);
                    saveTemplateList();
                }
                synchronized (mDownloads) {
                    // Removed only after the status has changed, so a concurrent downloadTemplates
                    // either still skips the template or sees its new status.
                    mDownloads.remove(template);
                }
            }

            public void onError(int code, String errorMessage) throws JSONException {
                Log.w(TAG, String.format("Download of %s failed (%d): %s", template.getTemplateUrl(), code, errorMessage));
                synchronized (mDownloads) {
                    // The status stays OnServer, and removing the template lets a later
                    // downloadTemplates try again.
                    mDownloads.remove(template);
                }
            }
        });
    }

    private boolean unzip(String zipPath, File folder) {
        try {
            ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
            try {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    // An entry name with ".." parts could point outside the folder. The check
                    // comes before any write, and a failing entry aborts the whole unzip.
                    File file = new File(folder, entry.getName());
                    // Like the web service's storage and cache paths, entries stay inside the folder.
                    if (!EnerfyWebService.isInsideDirectory(folder.getPath(), file))
                        throw new IOException("Invalid zip entry " + entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // Parent folders are made for zips that list files without their directory
                    // entries.
                    file.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        EnerfyWebService.copyStream(zis, fos);
                    } finally {
                        fos.close();
                    }
                }
            } finally {
                zis.close();
            }
            // Reached only when every entry has been written. A throw partway through leaves the
            // files written from earlier entries and returns false.
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Unzip of " + zipPath + " failed", e);
            return false;
        }
    }

    /**
     * Called with mTemplates locked.
     */
    private void saveTemplateList() {
        // The file is rewritten with the whole list each time. A failure is only logged, and the
        // list in memory is kept.
        try {
            JSONArray list = new JSONArray();
            for (AppTemplate template : mTemplates)
                list.put(template.writeToJson());
            OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(new File(mTemplateDir, TEMPLATE_LIST_FILE)), "UTF-8");
            try {
                writer.write(list.toString());
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Saving the template list failed", e);
        } catch (JSONException e) {
            Log.e(TAG, "Saving the template list failed", e);
        }
    }

    private void readTemplateList() {
        File file = new File(mTemplateDir, TEMPLATE_LIST_FILE);
        if (!file.exists())
            return;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            StringBuilder text = new StringBuilder();
            try {
                // The lines are joined without newlines, which the JSON parse tolerates between
                // tokens.
                for (String line = reader.readLine(); line != null; line = reader.readLine())
                    text.append(line);
            } finally {
                reader.close();
            }
            // A bad entry stops the loop and is logged, but the entries added before it stay in
            // the list.
            JSONArray list = new JSONArray(text.toString());
            synchronized (mTemplates) {
                for (int i = 0; i < list.length(); ++i) {
                    AppTemplate template = new AppTemplate();
                    template.readFromJson(list.getJSONObject(i));
                    mTemplates.add(template);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Reading the template list failed", e);
        } catch (JSONException e) {
            Log.e(TAG, "Reading the template list failed", e);
        }
    }
}
