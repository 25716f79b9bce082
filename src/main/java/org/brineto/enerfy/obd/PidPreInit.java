package org.brineto.enerfy.obd;

import org.json.JSONObject;

/**
 * A PID asked once after connecting, before the test phase (fuel type, VIN support and such).
 */
public class PidPreInit extends OBDPid {
    public PidPreInit(JSONObject json) {
        super(json);
    }
}
