/*
 * Holds one timed sample: a drive id, optional GPS, accelerometer and rotation readings, up to ten
 * PID values by position, and RPM and speed copied from the PID data. ProtocolManager creates
 * samples through the one-argument constructor and fills the PID side with setters; isEmpty and
 * isRpmSpeedDiffering then compare RPM and speed alone.
 */
package org.brineto.enerfy.obd;

import java.text.DateFormat;
import java.util.Date;

public class SampleItem {
    /**
     * Leaves the drive id at 0 and every sensor value null.
     */
    public SampleItem(Date timestamp) {
        this(0, timestamp, null, null, null, null, null, null, null, null, null, null, null);
    }

    public SampleItem(int driveId, Date timestamp, Double gpsAlt, Double gpsCourse, Double gpsLat, Double gpsLon, 
             Double gpsSpeed, Double accX, Double accY, Double accZ, Double rotX, Double rotY, Double rotZ) {
        mDriveId = driveId;
        mTimestamp = timestamp;
        mGpsAltitude = gpsAlt;
        mGpsCourse = gpsCourse;
        mGpsLatitude = gpsLat;
        mGpsLongitude = gpsLon;
        mGpsSpeed = gpsSpeed;
        
        mAccX = accX;
        mAccY = accY;
        mAccZ = accZ;
        mRotX = rotX;
        mRotY = rotY;
        mRotZ = rotZ;
        
        // Fixed at ten slots; setPidValue ignores higher indices and getPidValue returns null for
        // them.
        mPidValues = new Integer[10];
        mRpm = null;
        mSpeed = null;
    }
    
    public int getDriveId() {
        return mDriveId;
    }
    
    public void setDriveId(int driveId) {
        mDriveId = driveId;
    }
    
    public Date getTimestamp() {
        return mTimestamp;
    }
    
    public Integer getPidValue(int index) {
        if (index < mPidValues.length) {
            return mPidValues[index];
        } else {
            return null;
        }
    }
    
    public void setPidValue(Integer value, int index) {
        if (index < mPidValues.length) {
            mPidValues[index] = value;
        }
    }
    
    public Integer getRpm() {
        return mRpm;
    }
    
    public void setRpm(Integer rpm) {
        mRpm = rpm;
    }
    
    public Integer getSpeed() {
        return mSpeed;
    }
    
    public void setSpeed(Integer speed) {
        mSpeed = speed;
    }
    
    public Double getGpsAltitude() {
        return mGpsAltitude;
    }
    
    public void setGpsAltitude(Double gpsAlt) {
        mGpsAltitude = gpsAlt;
    }
    
    public Double getGpsCourse() {
        return mGpsCourse;
    }
    
    public void setGpsCourse(Double gpsCourse) {
        mGpsCourse = gpsCourse;
    }
    
    public Double getGpsLatitude() {
        return mGpsLatitude;
    }
    
    public void setGpsLatitude(Double gpsLat) {
        mGpsLatitude = gpsLat;
    }
    
    public Double getGpsLongitude() {
        return mGpsLongitude;
    }
    
    public void setGpsLongitude(Double gpsLon) {
        mGpsLongitude = gpsLon;
    }
    
    public Double getGpsSpeed() {
        return mGpsSpeed;
    }
    
    public void setGpsSpeed(Double gpsSpeed) {
        mGpsSpeed = gpsSpeed;
    }
    
    public Double getAccX() {
    	return mAccX;
    }
    
    public Double getAccY() {
    	return mAccY;
    }
    
    public Double getAccZ() {
    	return mAccZ;
    }
    
    public Double getRotX() {
    	return mRotX;
    }
    
    public Double getRotY() {
    	return mRotY;
    }
    
    public Double getRotZ() {
    	return mRotZ;
    }

    public boolean isEmpty() {
        // True only when RPM and speed are both present and both zero; a missing value never
        // counts as empty.
        if (mRpm != null && mSpeed != null && mRpm == 0 && mSpeed == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isRpmSpeedDiffering(SampleItem prevSample) {
        // Returns false when any of the four values is null, so missing data never counts as a
        // change.
        if (mRpm == null || mSpeed == null || prevSample.mRpm == null || prevSample.mSpeed == null) {
            return false;
        }
        // Compares with intValue because == on Integer objects compares references for values
        // outside the cached range.
        if (mRpm.intValue() != prevSample.mRpm.intValue() || mSpeed.intValue() != prevSample.mSpeed.intValue()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Shows only the time of day, in the default locale's long format.
        return DateFormat.getTimeInstance(DateFormat.LONG).format(mTimestamp);
    }

    private int mDriveId;
    private Date mTimestamp;
    private Double mGpsAltitude;
    private Double mGpsCourse;
    private Double mGpsLatitude;
    private Double mGpsLongitude;
    private Double mGpsSpeed;
    
    // accelerometer values
    private Double mAccX;
    private Double mAccY;
    private Double mAccZ;
    
    // rotation values
    private Double mRotX;
    private Double mRotY;
    private Double mRotZ;
    
    // PID values
    private Integer[] mPidValues;
    private Integer mRpm;
    private Integer mSpeed;
}
