/*
 * Builds the execution from its JSON into four lists: the required "computers" and the optional
 * "pidPreInits", "pidTests" and "pidHeads". Each read replaces every list with a fresh one rather
 * than appending. An exception partway through leaves the lists already read replaced, the current
 * one partly filled and the later ones unchanged.
 */
package org.brineto.enerfy.obd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The execution: the devices the app may connect to and the PIDs asked in each phase. The
 * bundled res/raw/obd file and the back end's getOBDComputers answer share its JSON format.
 */
public class OBDExecution {
    private List<DeviceItem> mComputers = new ArrayList<DeviceItem>();
    private List<PidPreInit> mPidPreInits = new ArrayList<PidPreInit>();
    private List<PidTest> mPidTests = new ArrayList<PidTest>();
    private List<PidHead> mPidHeads = new ArrayList<PidHead>();

    public void readFromJson(JSONObject json) throws JSONException {
        mComputers = new ArrayList<DeviceItem>();
        // Throws a JSONException when "computers" is missing. Each DeviceItem constructor throws
        // too on a missing required key, and ProtocolType.valueOf throws IllegalArgumentException
        // for an unknown protocol name.
        JSONArray computers = json.getJSONArray("computers");
        for (int i = 0; i < computers.length(); ++i) {
            mComputers.add(new DeviceItem(computers.getJSONObject(i)));
        }
        mPidPreInits = new ArrayList<PidPreInit>();
        JSONArray array = json.optJSONArray("pidPreInits");
        // optJSONArray gives null for a missing key or a non-array value, and the loop condition
        // then leaves the list empty; a non-object element still throws.
        for (int i = 0; array != null && i < array.length(); ++i) {
            mPidPreInits.add(new PidPreInit(array.getJSONObject(i)));
        }
        mPidTests = new ArrayList<PidTest>();
        array = json.optJSONArray("pidTests");
        for (int i = 0; array != null && i < array.length(); ++i) {
            mPidTests.add(new PidTest(array.getJSONObject(i)));
        }
        mPidHeads = new ArrayList<PidHead>();
        array = json.optJSONArray("pidHeads");
        for (int i = 0; array != null && i < array.length(); ++i) {
            mPidHeads.add(new PidHead(array.getJSONObject(i)));
        }
    }

    public List<DeviceItem> getComputers() {
        return mComputers;
    }

    public void setComputers(List<DeviceItem> computers) {
        // Stores the given list itself rather than a copy.
        mComputers = computers;
    }

    public List<PidPreInit> getPidPreInits() {
        return mPidPreInits;
    }

    public List<PidTest> getPidTests() {
        return mPidTests;
    }

    public List<PidHead> getPidHeads() {
        return mPidHeads;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Writes one CRLF-ended line per entry, and under each head one indented line per PID, so
        // a head with two PIDs takes three lines.
        for (DeviceItem item : mComputers)
            builder.append(String.format("Device %s\r\n", item));
        for (OBDPid pid : mPidPreInits)
            builder.append(String.format("PreInit %s\r\n", pid));
        for (PidTest pid : mPidTests)
            builder.append(String.format("Test %s bit %d\r\n", pid, pid.getBit()));
        for (PidHead head : mPidHeads) {
            builder.append(String.format("Head bitmap %d\r\n", head.getBitmap()));
            for (OBDPid pid : head.getPids())
                builder.append(String.format("  Pid %s\r\n", pid));
        }
        return builder.toString();
    }
}
