// Stand-in for the WeChat Open SDK's com.tencent.mm.opensdk.modelmsg.SendAuth (6.8): the OAuth
// authorization request (scope, state) and WeChat's response with the one-time code.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {

    private static final int LENGTH_LIMIT = 1024;

    private SendAuth() {
    }

    public static class Req extends BaseReq {

        public String scope;

        public String state;

        public Req() {
        }

        public Req(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            scope = bundle.getString("_wxapi_sendauth_req_scope");
            state = bundle.getString("_wxapi_sendauth_req_state");
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_wxapi_sendauth_req_scope", scope);
            bundle.putString("_wxapi_sendauth_req_state", state);
        }

        /** As the SDK: a scope of at most 1024 characters is required, a state is optional. */
        @Override
        public boolean checkArgs() {
            return scope != null && !scope.isEmpty() && scope.length() <= LENGTH_LIMIT
                    && (state == null || state.length() <= LENGTH_LIMIT);
        }
    }

    /**
     * Carries only code and state besides the base fields; the SDK's Resp also has url, lang and
     * country, which this stub neither reads from nor writes to the bundle.
     */
    public static class Resp extends BaseResp {

        /** The one-time code that the app trades for an access token (sns/oauth2/access_token). */
        public String code;

        public String state;

        public Resp() {
        }

        public Resp(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            code = bundle.getString("_wxapi_sendauth_resp_token");
            state = bundle.getString("_wxapi_sendauth_resp_state");
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_wxapi_sendauth_resp_token", code);
            bundle.putString("_wxapi_sendauth_resp_state", state);
        }

        @Override
        public boolean checkArgs() {
            return state == null || state.length() <= LENGTH_LIMIT;
        }
    }
}
