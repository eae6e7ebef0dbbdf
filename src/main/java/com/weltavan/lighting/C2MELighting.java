/*
 * Sets up the application process before any screen runs: the base context is wrapped and multidex
 * installed, and onCreate then prepares logging, the BLE SDK, app preferences and the Parse client
 * with its model subclasses and local datastore. The Parse server URL is chosen at startup from a
 * string resource named after the stored server location, so a change of location takes effect
 * only on the next process start.
 */
package com.weltavan.lighting;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.model.AuditLog;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.Device;
import com.weltavan.lighting.model.Gateway;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.model.Share;
import com.weltavan.lighting.util.SettingsStore;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;

import net.weltavan.ble.C2MeTxSDK;

public class C2MELighting extends Application {

    /**
     * Read in onCreate to pick the Parse server URL.
     */
    private AppPreferences serverConfig;

    private void initLogger() {
        PrettyFormatStrategy.Builder builder = PrettyFormatStrategy.newBuilder();
        builder.tag(getString(R.string.app_name));
        final PrettyFormatStrategy config = builder.build();
        // The adapter overrides isLoggable to return false, so Logger output is dropped for every
        // level and tag.
        Logger.addLogAdapter(new com.orhanobut.logger.AndroidLogAdapter(config) {
            @Override
            public boolean isLoggable(int logLevel, String tag) {
                return false;
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs after super.attachBaseContext because it needs the base context to
        // be set.
        super.attachBaseContext(SettingsStore.updateContext(base));
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SettingsStore.updateContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initLogger();

        C2MeTxSDK.get().init(this);

        // preferences, also holding the Parse server location
        this.serverConfig = new AppPreferences(this);

        // Subclasses are registered before Parse.initialize so that queries and fetches return the
        // model types the data classes cast to.
        ParseObject.registerSubclass(Control.class);
        ParseObject.registerSubclass(AuditLog.class);
        ParseObject.registerSubclass(Product.class);
        ParseObject.registerSubclass(Device.class);
        ParseObject.registerSubclass(Group.class);
        ParseObject.registerSubclass(Location2.class);
        ParseObject.registerSubclass(Gateway.class);
        ParseObject.registerSubclass(Share.class);

        // Parse configuration; the server URL depends on the configured server location.
        Parse.Configuration.Builder builder = new Parse.Configuration.Builder(this);
        builder.applicationId(getResources().getString(R.string.parse_app_id));
        builder.clientKey(getResources().getString(R.string.client_key));

        // With server location x the resource looked up is parse_server_x_url; if none exists
        // getIdentifier returns 0, getString then throws, and startup aborts.
        int resourceId = getApplicationContext().getResources().getIdentifier(
                "parse_server_" + serverConfig.getParseServerLocation() + "_url", "string", getApplicationContext().getPackageName());

        builder.server(getString(resourceId));
        // Enables pinning and fromPin queries, which the data classes use for their local reads;
        // it must be set before initialize.
        builder.enableLocalDataStore();
        Parse.initialize(builder.build());
        ParseFacebookUtils.initialize(getBaseContext());
    }
}
