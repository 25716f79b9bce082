package org.brineto.enerfy.obd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A set of PIDs to sample, usable when every bit of its bitmap is among the test PIDs that
 * answered.
 */
public class PidHead {
    private int mBitmap;
    private List<PidBody> mPids;

    public PidHead(JSONObject json) throws JSONException {
        mBitmap = json.optInt("bitmap", 0);
        mPids = new ArrayList<PidBody>();
        JSONArray pids = json.getJSONArray("pids");
        for (int i = 0; i < pids.length(); ++i) {
            mPids.add(new PidBody(pids.getJSONObject(i)));
        }
    }

    public int getBitmap() {
        return mBitmap;
    }

    public List<PidBody> getPids() {
        return mPids;
    }
}
