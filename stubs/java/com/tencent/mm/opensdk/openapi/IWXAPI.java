// Stand-in for the WeChat Open SDK's com.tencent.mm.opensdk.openapi.IWXAPI (6.8): the members the
// app calls.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean isWXAppInstalled();

    /** Sends the request to WeChat; false when it is invalid or not supported. */
    boolean sendReq(BaseReq req);

    /** Passes a response that WeChat sent to the app's WXEntryActivity to the handler. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
