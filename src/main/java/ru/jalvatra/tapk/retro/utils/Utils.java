/*
 * Helpers for the updates screen. LoadApplications builds the JSON body of the update request from
 * the installed non-system packages and the credentials kept in the "KEY" preferences. openLink
 * hands a URL to the system.
 */
package ru.jalvatra.tapk.retro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * The update request: the stored client id and code ("" before the server issues them) and
     * the installed apps that are not system apps. The view and the helper are not used.
     */
    public static JSONObject LoadApplications(View view, Activity activity, PreferencesHelper helper) {
        SharedPreferences key = activity.getSharedPreferences("KEY", Context.MODE_PRIVATE);
        JSONObject request = new JSONObject();
        try {
            JSONArray packages = new JSONArray();
            // Flags 0 asks for no extra package data, so each PackageInfo carries only its basic
            // fields, such as the package name, versionName and versionCode.
            for (PackageInfo info : activity.getPackageManager().getInstalledPackages(0)) {
                // Packages with FLAG_SYSTEM are left out, and updated system apps keep that flag.
                // When every installed app is a system app, the array stays empty but is still
                // sent.
                if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    // versionName can be null. org.json's put with a null value removes the key,
                    // so such an entry has no "version" key.
                    packages.put(new JSONObject()
                            .put("package_name", info.packageName)
                            .put("version", info.versionName)
                            .put("version_code", info.versionCode));
                }
            }
            // The credentials are added after the package list. A JSONException anywhere in this
            // block is printed, and the partly built request is still returned.
            request.put("client_id", key.getString("APIKEY", ""))
                    .put("client_code", key.getString("APIKEYCODE", ""))
                    .put("packages", packages);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /** Opens the link in the app that views it. The view and the flag are not used. */
    public static void openLink(Context context, View view, String link, boolean inApp) {
        // If no app handles the link, startActivity throws ActivityNotFoundException, and that
        // exception reaches the caller.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
