// Stand-in for the Facebook SDK's com.facebook.AccessToken (facebook-core 4.38): the members that the
// app and ParseFacebookUtils 1.10.4 call. The current token is kept in memory.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static final long DEFAULT_EXPIRATION_MS = 60L * 24 * 60 * 60 * 1000;

    private static volatile AccessToken currentAccessToken;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final AccessTokenSource source;
    private final Date expires;
    private final Date lastRefresh;

    /** As the SDK: null collections are empty, a null source is FACEBOOK_APPLICATION_WEB, a null
     *  expiry is 60 days ahead and a null refresh time is now. */
    public AccessToken(String accessToken, String applicationId, String userId,
                       Collection<String> permissions, Collection<String> declinedPermissions,
                       AccessTokenSource accessTokenSource, Date expirationTime, Date lastRefreshTime) {
        requireNonEmpty(accessToken, "accessToken");
        requireNonEmpty(applicationId, "applicationId");
        requireNonEmpty(userId, "userId");
        this.token = accessToken;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = permissions == null ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<>(permissions));
        this.declinedPermissions = declinedPermissions == null ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<>(declinedPermissions));
        this.source = accessTokenSource == null ? AccessTokenSource.FACEBOOK_APPLICATION_WEB : accessTokenSource;
        this.expires = expirationTime == null
                ? new Date(System.currentTimeMillis() + DEFAULT_EXPIRATION_MS) : expirationTime;
        this.lastRefresh = lastRefreshTime == null ? new Date() : lastRefreshTime;
    }

    private static void requireNonEmpty(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Argument '" + name + "' cannot be null or empty");
        }
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * This only replaces the static field. The SDK's setter hands the token to its token manager,
     * which caches it in shared preferences and broadcasts the change. Here nothing is persisted
     * or announced, and a new process starts with no token.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }

    @Override
    public String toString() {
        return "{AccessToken token:ACCESS_TOKEN_REMOVED permissions:" + permissions + "}";
    }
}
