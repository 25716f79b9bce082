package org.brineto.enerfy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A note for the user, from the back end's v2/Notifications or added by the app. Type 0 notes
 * are counted per app.
 */
public class EnerfyNotification {
    private int mNoteType;
    private int mUserId;
    private int mAppId;
    private JSONObject mArguments = new JSONObject();

    public int getNoteType() {
        return mNoteType;
    }

    public void setNoteType(int noteType) {
        mNoteType = noteType;
    }

    public JSONObject getArguments() {
        return mArguments;
    }

    public void setArguments(JSONObject arguments) {
        mArguments = arguments;
    }

    public int getUserId() {
        return mUserId;
    }

    public int getAppId() {
        return mAppId;
    }

    public void readFromJson(JSONObject json) throws JSONException {
        mNoteType = json.optInt("noteType", 0);
        mUserId = json.optInt("userId", 0);
        mAppId = json.optInt("appId", 0);
        JSONObject arguments = json.optJSONObject("arguments");
        mArguments = arguments != null ? arguments : new JSONObject();
    }
}
