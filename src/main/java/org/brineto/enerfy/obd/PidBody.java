package org.brineto.enerfy.obd;

import org.json.JSONObject;

/**
 * A PID of a head, asked again and again while driving.
 */
public class PidBody extends OBDPid {
    private boolean mUsePreviousValue;

    public PidBody(JSONObject json) {
        super(json);
        mUsePreviousValue = json.optBoolean("usePreviousValue", false);
    }

    /**
     * A missing value carries the previous average into the next stored sample.
     */
    public boolean isUsePreviousValue() {
        return mUsePreviousValue;
    }
}
