// Stand-in for com.facebook.AccessToken (Facebook SDK), which can't be had here: the token read from the
// login result Intent (see com.facebook.login.LoginManager).
package com.facebook;

/**
 * Holds a token string; lacks the SDK's getApplicationId and getUserId.
 */
public final class AccessToken {
    private final String token;
    private final String applicationId;
    private final String userId;

    /** The stand-in's own constructor (the real one also takes permissions, source and dates). */
    public AccessToken(String accessToken, String applicationId, String userId) {
        this.token = accessToken;
        this.applicationId = applicationId;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }
}
