/*
 * WeChat's callback activity: WeChat starts <package>.wxapi.WXEntryActivity with its answer to the
 * SendAuth request that LoginFragment sent. The answer is passed on to LoginFragment as a broadcast,
 * WECHAT_AUTHENTICATION_SUCCEED with the authorization code in "wechatcode", or
 * WECHAT_AUTHENTICATION_FAILED when the user denied or WeChat failed; then this activity closes.
 */
package com.weltavan.lighting.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wechatApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same app id as LoginFragment, which sent the request.
        wechatApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // An intent that is not WeChat's answer has nothing to pass on.
        if (!wechatApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!wechatApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent result;
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
            result = new Intent("com.weltavan.c2me.WECHAT_AUTHENTICATION_SUCCEED");
            result.putExtra("wechatcode", ((SendAuth.Resp) resp).code);
        } else {
            result = new Intent("com.weltavan.c2me.WECHAT_AUTHENTICATION_FAILED");
        }
        // Only this app's LoginFragment listens; the code must not reach other apps.
        result.setPackage(getPackageName());
        sendBroadcast(result);
        finish();
    }
}
