package org.brineto.enerfy;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the templates of the user's package: fetches them from the back end, downloads and
 * unzips them.
 */
public class TemplateService extends Service {
    public class LocalBinder extends Binder {
        public TemplateService getService() {
            return TemplateService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final List<AppTemplate> mTemplates = new ArrayList<AppTemplate>();
    private volatile boolean mServicePaused;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public List<AppTemplate> getTemplates() {
        synchronized (mTemplates) {
            return new ArrayList<AppTemplate>(mTemplates);
        }
    }

    public void pauseService() {
        mServicePaused = true;
    }

    public void resumeService() {
        mServicePaused = false;
    }
}
