/*
 * Holds one offered update as public fields. The constructor copies the eight server keys from one
 * JSON entry. toInfo writes those keys back under the same names, together with the three local
 * flags, so that a stored entry can be passed to the constructor again.
 */
package ru.jalvatra.tapk.retro.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One update offered by the server. appIdName is the offered build's version code and
 * oldappIdName the installed one's; codename is the package name.
 */
public class Info {
    public String appName;
    public String codename;
    public String AppVersion;
    public String appIdName;
    public String oldVersion;
    public String oldappIdName;
    public String TbxUrl;
    public String image;
    public boolean mismatch;
    public boolean beta;
    /**
     * mismatch and beta start false and visible starts true. The constructor never reads those
     * three keys, so callers set the flags after construction, including when they rebuild an
     * entry from stored JSON.
     */
    public boolean visible = true;

    /** Reads one entry of the server's "updates" array. */
    public Info(JSONObject json) throws JSONException {
        // Each getString throws JSONException when its key is absent, so one missing key rejects
        // the whole entry instead of leaving a field null.
        appName = json.getString("app_name");
        codename = json.getString("package_name");
        AppVersion = json.getString("version");
        appIdName = json.getString("topic_id");
        oldVersion = json.getString("old_version");
        oldappIdName = json.getString("old_version_code");
        TbxUrl = json.getString("url");
        image = json.getString("image");
    }

    /** The server's keys plus mismatch, beta and visible, as stored in the "updater" prefs. */
    public JSONObject toInfo() throws JSONException {
        return new JSONObject()
                .put("app_name", appName)
                .put("package_name", codename)
                .put("version", AppVersion)
                .put("topic_id", appIdName)
                .put("old_version", oldVersion)
                .put("old_version_code", oldappIdName)
                .put("url", TbxUrl)
                .put("image", image)
                .put("mismatch", mismatch)
                .put("beta", beta)
                .put("visible", visible);
    }
}
