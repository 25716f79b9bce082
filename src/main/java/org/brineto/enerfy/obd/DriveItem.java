/*
 * Holds one chunk's header values, set through the constructor and setters, and writes them with
 * the chunk's samples to a text file. The samples are not stored on this object: writeToFile reads
 * them from VehicleDbAdapter by mId, so setId must first give the chunk its stored id. Formats 3
 * and 5 differ only in whether each sample line carries the ten PID values.
 */
package org.brineto.enerfy.obd;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

/**
 * One chunk of a drive as stored in VehicleDbAdapter. Its file, as uploaded, is plain text:
 * "key=value" header lines, then one "sample=" line a second (see writeToFile).
 */
public class DriveItem {
    /**
     * The chunk's id in VehicleDbAdapter. It is 0 until setId is called.
     */
    private int mId;
    private Date mDriveStartTime;
    private Date mStartTime;
    private Date mEndTime;
    private int mDeviceMode;
    private boolean mFinalChunk;
    /**
     * An Integer, so a missing user id can be written as an empty value.
     */
    private Integer mUserId;
    private String mVin;
    private String mSerialNo;
    private boolean mBoxRemoved;
    /**
     * Each of these arrays has ten slots, and the index accessors throw
     * ArrayIndexOutOfBoundsException outside 0 to 9. Unset slots are null and are written as empty
     * fields.
     */
    private String[] mPids = new String[10];
    private String[] mInitPids = new String[10];
    /**
     * mInitPidValues[i] is the value for mInitPids[i].
     */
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
    public String getPid(int index) { return mPids[index]; }
    public void setPid(String pid, int index) { mPids[index] = pid; }
    public String getInitPid(int index) { return mInitPids[index]; }
    public void setInitPid(String pid, int index) { mInitPids[index] = pid; }
    public String getInitPidValue(int index) { return mInitPidValues[index]; }
    public void setInitPidValue(String value, int index) { mInitPidValues[index] = value; }

    /**
     * An OBD chunk: the samples carry the ten PID values after the GPS fields.
     */
    public void writeToFileVer3(String path, VehicleDbAdapter db) throws IOException {
        writeToFile(path, db, 3);
    }

    /**
     * A chunk without OBD (GPS only): the sample lines end with the GPS speed.
     */
    public void writeToFileVer5(String path, VehicleDbAdapter db) throws IOException {
        writeToFile(path, db, 5);
    }

    /**
     * Header: format, userId, vin, serialNo, deviceMode, driveStartTime, startTime, endTime (epoch
     * ms), finalChunk, boxRemoved, pids (ten mode+PID names joined by ";"), initPids ("name=value"
     * pairs joined by ";"). Then "sample=time;latitude;longitude;altitude;course;gpsSpeed (km/h)",
     * followed in format 3 by the ten PID values; a missing value is left empty.
     */
    private void writeToFile(String path, VehicleDbAdapter db, int format) throws IOException {
        // Creates or truncates the file at path. The writer is closed even when a write or the
        // sample read throws, which leaves a partial file.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
        try {
            writer.write(String.format("format=%d\n", format));
            writer.write("userId=" + text(mUserId) + "\n");
            writer.write("vin=" + text(mVin) + "\n");
            writer.write("serialNo=" + text(mSerialNo) + "\n");
            writer.write("deviceMode=" + mDeviceMode + "\n");
            // driveStartTime and startTime must not be null; only endTime has a null case.
            writer.write("driveStartTime=" + mDriveStartTime.getTime() + "\n");
            writer.write("startTime=" + mStartTime.getTime() + "\n");
            // A chunk without an end time gets an empty endTime.
            writer.write("endTime=" + (mEndTime != null ? String.valueOf(mEndTime.getTime()) : "") + "\n");
            writer.write("finalChunk=" + mFinalChunk + "\n");
            writer.write("boxRemoved=" + mBoxRemoved + "\n");
            StringBuilder pids = new StringBuilder();
            StringBuilder initPids = new StringBuilder();
            for (int i = 0; i < 10; ++i) {
                // There are always ten fields. For example, only slot 0 set to "010C" gives
                // "010C;;;;;;;;;", with nine semicolons.
                pids.append(i > 0 ? ";" : "").append(text(mPids[i]));
                // Unset init slots are skipped, so slot positions are not kept. With slots 2 and 5
                // set, the result is "p2=v2;p5=v5", and a null value gives "name=".
                if (mInitPids[i] != null)
                    initPids.append(initPids.length() > 0 ? ";" : "").append(mInitPids[i]).append('=')
                            .append(text(mInitPidValues[i]));
            }
            writer.write("pids=" + pids + "\n");
            writer.write("initPids=" + initPids + "\n");
            for (SampleItem sample : db.getSamples(mId)) {
                StringBuilder line = new StringBuilder("sample=");
                // Six fields always come first. A null latitude, for example, gives
                // "sample=T;;lon;alt;course;speed".
                line.append(sample.getTimestamp().getTime()).append(';').append(text(sample.getGpsLatitude()))
                        .append(';').append(text(sample.getGpsLongitude())).append(';')
                        .append(text(sample.getGpsAltitude())).append(';').append(text(sample.getGpsCourse()))
                        .append(';').append(text(sample.getGpsSpeed()));
                // Format 3 adds ten fields, giving sixteen after "sample=". Format 5 stops at the
                // GPS speed.
                if (format == 3) {
                    for (int i = 0; i < 10; ++i)
                        line.append(';').append(text(sample.getPidValue(i)));
                }
                // Lines end with "\n" on every platform, the same as the header lines.
                writer.write(line + "\n");
            }
        } finally {
            writer.close();
        }
    }

    private static String text(Object value) {
        // null becomes an empty field, and anything else its String.valueOf form. For example,
        // Integer 42 becomes "42".
        return value != null ? String.valueOf(value) : "";
    }
}
