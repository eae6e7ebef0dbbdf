// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (facebook-core 4.38): initialisation with
// the application id from the manifest meta-data com.facebook.sdk.ApplicationId and the request
// code offset of the login activity. The stand-in talks to a local stand-in service instead of
// Facebook, at the app's string facebook_api_url (stubs/parse-server/signin-standin.js).
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class FacebookSdk {

    /** The meta-data that holds the app id, as in the SDK. */
    public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

    private static final String API_URL_STRING = "facebook_api_url";
    private static final String DEFAULT_API_URL = "http://127.0.0.1:1337/facebook/";

    private static volatile Context applicationContext;
    private static volatile String applicationId;
    private static volatile int callbackRequestCodeOffset = 0xface;

    private FacebookSdk() {
    }

    /**
     * Reads the app id; LoginManager starts its login activity with callbackRequestCodeOffset as
     * the request code (ParseFacebookUtils passes 0xface). Each call replaces the previous state.
     */
    public static synchronized void sdkInitialize(Context context, int callbackRequestCodeOffset) {
        if (callbackRequestCodeOffset < 0) {
            throw new FacebookException("The callback request code offset can't be negative.");
        }
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
        FacebookSdk.callbackRequestCodeOffset = callbackRequestCodeOffset;
        applicationId = readApplicationId(applicationContext);
    }

    private static String readApplicationId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(APPLICATION_ID_PROPERTY);
            if (value instanceof Integer) {
                throw new FacebookException("App Ids cannot be directly placed in the manifest."
                        + " They must be prefixed by 'fb' or be placed in the string resource file.");
            }
            String id = (String) value;
            if (id != null && id.toLowerCase(java.util.Locale.ROOT).startsWith("fb")) {
                id = id.substring(2);
            }
            return id;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static Context getApplicationContext() {
        if (applicationContext == null) {
            throw new FacebookException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
        return applicationContext;
    }

    public static int getCallbackRequestCodeOffset() {
        return callbackRequestCodeOffset;
    }

    /** The stand-in service's base URL, ending in '/': the app's string facebook_api_url. */
    static String getApiUrl(Context context) {
        int id = context.getResources().getIdentifier(API_URL_STRING, "string", context.getPackageName());
        String url = id == 0 ? DEFAULT_API_URL : context.getString(id);
        return url.endsWith("/") ? url : url + "/";
    }
}
