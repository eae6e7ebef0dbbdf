// Stand-in for the Facebook SDK's com.facebook.AccessTokenSource (facebook-core 4.38): how a token was got.
package com.facebook;

public enum AccessTokenSource {
    /** Got through a login dialog (the stand-in's FacebookActivity). */
    WEB_VIEW,
    /** Restored from elsewhere, e.g. Parse's stored authData. */
    FACEBOOK_APPLICATION_WEB
}
