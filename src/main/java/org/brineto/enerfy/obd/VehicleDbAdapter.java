package org.brineto.enerfy.obd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SQLite store of drive chunks and their samples.
 */
public class VehicleDbAdapter {
    private final Context mContext;

    public VehicleDbAdapter(Context context) {
        mContext = context.getApplicationContext();
    }

    public VehicleDbAdapter open() { return this; }
    public void close() { }
    public void insertDrive(DriveItem drive) { }
    public void updateDrive(DriveItem drive) { }
    public void insertSample(SampleItem sample) { }
    public void endDrives(Date now, boolean totalEnd) { }
    public void endDrives(Date now, int seconds, boolean totalEnd) { }
    public DriveItem findCurrentDrive() { return null; }
    public int getDrivesCount() { return 0; }
    public List<DriveItem> getFinishedDrives() { return new ArrayList<DriveItem>(); }
    public void removeDrive(int id) { }
}
