package org.brineto.enerfy.obd;

import org.json.JSONObject;

/**
 * A PID asked in the test phase; its bit joins the bitmap of supported PIDs when it answers.
 */
public class PidTest extends OBDPid {
    private int mBit;

    public PidTest(JSONObject json) {
        super(json);
        mBit = json.optInt("bit", 0);
    }

    public int getBit() {
        return mBit;
    }
}
