// Stand-in for the WeChat Open SDK's com.tencent.mm.opensdk.openapi.WXAPIFactory (6.8).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInWXApi(context, appId);
    }
}
