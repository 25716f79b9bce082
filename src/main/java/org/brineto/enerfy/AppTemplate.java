/*
 * Holds the description of a downloadable template: its name, version, replace time, base path,
 * full download URL, end time, local zip path and status. The fields travel two ways: through an
 * Android Parcel, where writeToParcel and the private Parcel constructor must use the same field
 * order, and through JSON, where readFromJson and writeToJson share key names. In both forms the
 * status is stored as an enum ordinal and turned back by TemplateStatus.valueOf. Only the Parcel
 * form carries the end time.
 */
package org.brineto.enerfy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.model.JSONSerializable;

public class AppTemplate implements JSONSerializable, Parcelable {
    public static final String TAG = "AppTemplate";
    private String _templateName;
    private int _templateVersion;
    private int _replaceTime;
    private String _templatePath;
    private String _templateUrl;
    private Date _endTime;
    private String _localZipFile;
    private TemplateStatus _templateStatus;

    public enum TemplateStatus {
        OnServer, Downloaded, Unzipped, FakeReady;

        /**
         * Turns a stored ordinal back into a status; for example 2 gives Unzipped, while -1 or 4
         * gives OnServer instead of throwing.
         */
        public static TemplateStatus valueOf(int templateStatusCode) {
            TemplateStatus[] values = values();
            if (templateStatusCode >= 0 && templateStatusCode < values.length)
                return values[templateStatusCode];
            return OnServer;
        }
    }

    public AppTemplate(String templateName, int templateVersion, int replaceTime, String templatePath, String templateUrl, Date endTime, String localZipFile, TemplateStatus templateStatus) {
        _templateName = templateName;
        _templateVersion = templateVersion;
        _replaceTime = replaceTime;
        _templatePath = templatePath;
        _templateUrl = templateUrl;
        _endTime = endTime;
        _localZipFile = localZipFile;
        _templateStatus = templateStatus;
    }

    /**
     * Leaves every field null or zero, so a status must be set, for example by readFromJson,
     * before writeToParcel or writeToJson call ordinal() on it.
     */
    public AppTemplate() {
    }

    public String getTemplateName() {
        return _templateName;
    }

    public void setTemplateName(String templateName) {
        this._templateName = templateName;
    }

    public int getTemplateVersion() {
        return _templateVersion;
    }

    public void setTemplateVersion(int templateVersion) {
        this._templateVersion = templateVersion;
    }

    public int getReplaceTime() {
        return _replaceTime;
    }

    public void setReplaceTime(int replaceTime) {
        this._replaceTime = replaceTime;
    }

    public String getTemplatePath() {
        return _templatePath;
    }

    public void setTemplatePath(String templatePath) {
        this._templatePath = templatePath;
    }

    public String getTemplateUrl() {
        return _templateUrl;
    }

    public void setTemplateUrl(String templateUrl) {
        this._templateUrl = templateUrl;
    }

    public Date getEndTime() {
        return _endTime;
    }

    public void setEndTime(Date endTime) {
        this._endTime = endTime;
    }

    public TemplateStatus getTemplateStatus() {
        return _templateStatus;
    }

    public void setTemplateStatus(TemplateStatus templateStatus) {
        this._templateStatus = templateStatus;
    }

    public String getLocalZipFile() {
        return _localZipFile;
    }

    public void setLocalZipFile(String localZipFile) {
        this._localZipFile = localZipFile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in the Parcel constructor exactly, or
        // every later field is read from the wrong slot.
        dest.writeString(_templateName);
        dest.writeInt(_templateVersion);
        dest.writeInt(_replaceTime);
        dest.writeString(_templatePath);
        dest.writeString(_templateUrl);
        // A null end time is written as 0. The reader maps any value not above 0 back to null, so
        // a date at or before the epoch also comes back as null.
        dest.writeLong(_endTime != null ? _endTime.getTime() : 0);
        dest.writeString(_localZipFile);
        // Stored as an ordinal, so reordering the enum constants changes what already stored
        // values mean.
        dest.writeInt(_templateStatus.ordinal());
    }

    public static final Creator<AppTemplate> CREATOR
            = new Creator<AppTemplate>() {
        public AppTemplate createFromParcel(Parcel in) {
            return new AppTemplate(in);
        }

        public AppTemplate[] newArray(int size) {
            return new AppTemplate[size];
        }
    };

    private AppTemplate(Parcel in) {
        _templateName = in.readString();
        _templateVersion = in.readInt();
        _replaceTime = in.readInt();
        _templatePath = in.readString();
        _templateUrl = in.readString();
        long endTimeTime = in.readLong();
        _endTime = endTimeTime > 0 ? new Date(endTimeTime) : null;
        _localZipFile = in.readString();
        _templateStatus = TemplateStatus.valueOf(in.readInt());
    }

    @Override
    public void readFromJson(JSONObject json) throws JSONException {
        // A missing key gives OnServer. A present value goes through getInt, and out-of-range
        // numbers then also fall back to OnServer.
        if (json.opt("templateStatus")==null) {
            _templateStatus = TemplateStatus.OnServer;
        } else {
            _templateStatus = TemplateStatus.valueOf(json.getInt("templateStatus"));
        }
        _templateName = json.getString("templateName");
        _templateVersion = json.getInt("templateVersion");
        _replaceTime = json.getInt("replaceTime");
        // The JSON key "templateUrl" holds the base path, while "templateFullUrl" holds the full
        // address. writeToJson uses the same mapping, so a round trip keeps both.
        _templatePath = json.getString("templateUrl");
        _templateUrl = json.optString("templateFullUrl", "");
        if (_templateUrl.equals("")) {
            // Without a full URL, one is built from path, name and version; for example path "/t",
            // name "car" and version 3 give "/t/car3.zip".
            _templateUrl = String.format("%s/%s%d.zip", _templatePath, _templateName, _templateVersion);
        }
        // A missing key gives an empty string here rather than null.
        _localZipFile = json.optString("localZipFile");
        // The end time has no JSON key, so reading from JSON always clears it.
        _endTime = null;
    }

    @Override
    public JSONObject writeToJson() throws JSONException {
        // The end time is not written. A null value passed to put removes that key instead of
        // storing it.
        JSONObject json = new JSONObject();
        json.put("templateStatus",_templateStatus.ordinal());
        json.put("templateName", _templateName);
        json.put("templateVersion", _templateVersion);
        json.put("replaceTime", _replaceTime);
        json.put("templateUrl", _templatePath);
        json.put("templateFullUrl", _templateUrl);
        json.put("localZipFile", _localZipFile);
        return json;
    }
}
