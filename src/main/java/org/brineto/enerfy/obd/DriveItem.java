package org.brineto.enerfy.obd;

import java.io.IOException;
import java.util.Date;

/**
 * One chunk of a drive as stored in VehicleDbAdapter.
 */
public class DriveItem {
    private int mId;
    private Date mDriveStartTime;
    private Date mStartTime;
    private Date mEndTime;
    private int mDeviceMode;
    private boolean mFinalChunk;
    private Integer mUserId;
    private String mVin;
    private String mSerialNo;
    private boolean mBoxRemoved;
    private String[] mPids = new String[10];
    private String[] mInitPids = new String[10];
    private String[] mInitPidValues = new String[10];

    public DriveItem(Date driveStartTime, Date startTime, Date endTime, int deviceMode, boolean finalChunk,
                     Integer userId, String vin, String serialNo, boolean boxRemoved) {
        mDriveStartTime = driveStartTime;
        mStartTime = startTime;
        mEndTime = endTime;
        mDeviceMode = deviceMode;
        mFinalChunk = finalChunk;
        mUserId = userId;
        mVin = vin;
        mSerialNo = serialNo;
        mBoxRemoved = boxRemoved;
    }

    public int getId() { return mId; }
    public void setId(int id) { mId = id; }
    public Date getDriveStartTime() { return mDriveStartTime; }
    public Date getStartTime() { return mStartTime; }
    public Date getEndTime() { return mEndTime; }
    public void setEndTime(Date endTime) { mEndTime = endTime; }
    public int getDeviceMode() { return mDeviceMode; }
    public void setDeviceMode(int deviceMode) { mDeviceMode = deviceMode; }
    public boolean getFinalChunk() { return mFinalChunk; }
    public void setFinalChunk(boolean finalChunk) { mFinalChunk = finalChunk; }
    public Integer getUserId() { return mUserId; }
    public void setUserId(Integer userId) { mUserId = userId; }
    public String getVin() { return mVin; }
    public void setVin(String vin) { mVin = vin; }
    public String getSerialNo() { return mSerialNo; }
    public void setSerialNo(String serialNo) { mSerialNo = serialNo; }
    public boolean getBoxRemoved() { return mBoxRemoved; }
    public void setBoxRemoved(boolean boxRemoved) { mBoxRemoved = boxRemoved; }
    public void setPid(String pid, int index) { mPids[index] = pid; }
    public void setInitPid(String pid, int index) { mInitPids[index] = pid; }
    public void setInitPidValue(String value, int index) { mInitPidValues[index] = value; }

    public void writeToFileVer3(String path, VehicleDbAdapter db) throws IOException {
    }

    public void writeToFileVer5(String path, VehicleDbAdapter db) throws IOException {
    }
}
