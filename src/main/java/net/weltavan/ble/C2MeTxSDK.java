/*
 * Entry point of the C2ME TX BLE SDK. The application calls init once from Application.onCreate,
 * and BLEControl reads the stored application context from here.
 */
package net.weltavan.ble;

import android.content.Context;

/**
 * Process-wide singleton holding the application context.
 */
public class C2MeTxSDK {

    private static final C2MeTxSDK INSTANCE = new C2MeTxSDK();

    private Context context;

    private C2MeTxSDK() {
    }

    public static C2MeTxSDK get() {
        return INSTANCE;
    }

    /**
     * Keeps the application context of the given context, so an Activity is never retained.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Null until init has run.
     */
    public Context getContext() {
        return context;
    }
}
