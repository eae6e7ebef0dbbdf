// Stand-in for the Facebook SDK's com.facebook.login.LoginResult (facebook-login 4.38): what a
// successful login gives the LoginManager's callback.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Collections;
import java.util.Set;

/**
 * Unlike the SDK's LoginResult, there are no getters for the granted and denied sets; only
 * toString shows them.
 */
public class LoginResult {

    private final AccessToken accessToken;
    private final Set<String> recentlyGrantedPermissions;
    private final Set<String> recentlyDeniedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions,
                       Set<String> recentlyDeniedPermissions) {
        this.accessToken = accessToken;
        this.recentlyGrantedPermissions = Collections.unmodifiableSet(recentlyGrantedPermissions);
        this.recentlyDeniedPermissions = Collections.unmodifiableSet(recentlyDeniedPermissions);
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    @Override
    public String toString() {
        return "LoginResult{granted=" + recentlyGrantedPermissions + ", denied=" + recentlyDeniedPermissions + "}";
    }
}
