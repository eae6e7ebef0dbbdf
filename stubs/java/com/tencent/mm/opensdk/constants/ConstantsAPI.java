// Stand-in for the WeChat Open SDK's com.tencent.mm.opensdk.constants.ConstantsAPI (6.8): the
// command type of the requests and responses that the stand-in carries.
package com.tencent.mm.opensdk.constants;

public final class ConstantsAPI {

    public static final int COMMAND_SENDAUTH = 1;

    private ConstantsAPI() {
    }
}
