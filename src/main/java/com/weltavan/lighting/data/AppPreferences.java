/*
 * Stores app settings and per-object cached images in one private SharedPreferences file, opened
 * by the first constructor call and shared by every later instance through a static field. Each
 * setter writes one key and commits synchronously. Each getter reads the same key with a fixed
 * default, so a key never written reads as false, "en", "sg" or an empty string.
 */
package com.weltavan.lighting.data;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private static SharedPreferences preferences = null;

    public AppPreferences(Context context) {
        // The file is opened only while the static field is still null, so later instances reuse
        // it and ignore their own context.
        if (preferences == null) {
            preferences = context.getSharedPreferences("PREF_APP_NAME", Context.MODE_PRIVATE);
        }
    }

    //region Setters
    public void setFirstHome(boolean firstHome) {
        preferences.edit().putBoolean("PREF_FIRST_HOME", firstHome).commit();
    }

    public void setLanguage(String language) {
        preferences.edit().putString("PREF_LANGUAGE", language).commit();
    }

    public void setObjectImage(String objectType, String objectId, String imageBits) {
        // Keys join the type, an underscore, the id and a suffix with no separator; for example
        // type "group" and id "7" give "group_7PREF_OBJECT_IMAGE", and the checksum key adds
        // "_CHECKSUM" to that.
        preferences.edit().putString(objectType + "_" + objectId + "PREF_OBJECT_IMAGE", imageBits).commit();
    }

    public void setObjectImageChecksum(String objectType, String objectId, String checksum) {
        preferences.edit().putString(objectType + "_" + objectId + "PREF_OBJECT_IMAGE_CHECKSUM", checksum).commit();
    }

    public void setParseServerLocation(String location) {
        preferences.edit().putString("PREF_PARSE_SERVER_LOCATION", location).commit();
    }

    /**
     * The device id prefixes the key, so each device keeps its own flag, which reads false until
     * it is set.
     */
    public void setRemoteAccess(String deviceId, boolean remoteAccess) {
        preferences.edit().putBoolean(deviceId + "_PREF_REMOTE_ACCESS", remoteAccess).commit();
    }

    public void setShowHome(boolean show) {
        preferences.edit().putBoolean("PREF_SHOW_HOME", show).commit();
    }
    //endregion

    //region Getters
    public Boolean getFirstHome() {
        return preferences.getBoolean("PREF_FIRST_HOME", false);
    }

    public String getLanguage() {
        return preferences.getString("PREF_LANGUAGE", "en");
    }

    public String getObjectImage(String objectType, String objectId) {
        return preferences.getString(objectType + "_" + objectId + "PREF_OBJECT_IMAGE", "");
    }

    public String getObjectImageChecksum(String objectType, String objectId) {
        return preferences.getString(objectType + "_" + objectId + "PREF_OBJECT_IMAGE_CHECKSUM", "");
    }

    public String getParseServerLocation() {
        return preferences.getString("PREF_PARSE_SERVER_LOCATION", "sg");
    }

    public boolean isRemoteAccess(String deviceId) {
        return preferences.getBoolean(deviceId + "_PREF_REMOTE_ACCESS", false);
    }

    public Boolean getShowHome() {
        return preferences.getBoolean("PREF_SHOW_HOME", false);
    }
    //endregion
}
