// Part of the WeChat Open SDK stand-in (the SDK's WXApiImplV10): the WeChat app is the missing
// party, and the stand-in plays it. WeChat counts as installed; sendReq(SendAuth.Req) opens the
// stand-in's authorization page (standin.WXAuthorizeActivity), which answers the app's
// <package>.wxapi.WXEntryActivity as WeChat does; handleIntent reads that answer. Other requests are
// not supported (sendReq returns false).
package com.tencent.mm.opensdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.standin.WXAuthorizeActivity;

final class StandInWXApi implements IWXAPI {

    private final Context context;
    private final String appId;

    StandInWXApi(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean isWXAppInstalled() {
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!(req instanceof SendAuth.Req) || !req.checkArgs()) {
            return false;
        }
        Bundle extras = new Bundle();
        req.toBundle(extras);
        Intent intent = new Intent(context, WXAuthorizeActivity.class)
                .putExtras(extras)
                .putExtra(WXAuthorizeActivity.EXTRA_APP_ID, appId)
                .putExtra(WXAuthorizeActivity.EXTRA_APP_PACKAGE, context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || handler == null
                || extras.getInt("_wxapi_command_type", 0) != ConstantsAPI.COMMAND_SENDAUTH
                || !extras.containsKey("_wxapi_baseresp_errcode")) {
            return false;
        }
        handler.onResp(new SendAuth.Resp(extras));
        return true;
    }
}
