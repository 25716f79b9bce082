package org.brineto.enerfy.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model object that is read from and written to JSON.
 */
public interface JSONSerializable {
    void readFromJson(JSONObject json) throws JSONException;

    JSONObject writeToJson() throws JSONException;
}
