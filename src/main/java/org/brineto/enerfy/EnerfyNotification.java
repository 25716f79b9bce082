package org.brineto.enerfy;

import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.model.JSONSerializable;

/**
 * A note for the user, from the back end's v2/Notifications or added by the app. Type 0 notes
 * are counted per app.
 */
public class EnerfyNotification implements JSONSerializable {
    private int mNoteId;
    private int mNoteType;
    private int mUserId;
    private int mAppId;
    private String mText;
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

    @Override
    public void readFromJson(JSONObject json) throws JSONException {
        mNoteId = json.optInt("noteId", 0);
        mNoteType = json.optInt("noteType", 0);
        mUserId = json.optInt("userId", 0);
        mAppId = json.optInt("appId", 0);
        mText = json.optString("text", "");
        JSONObject arguments = json.optJSONObject("arguments");
        mArguments = arguments != null ? arguments : new JSONObject();
    }

    @Override
    public JSONObject writeToJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("noteId", mNoteId);
        json.put("noteType", mNoteType);
        json.put("userId", mUserId);
        json.put("appId", mAppId);
        json.put("text", mText);
        json.put("arguments", mArguments);
        return json;
    }
}
