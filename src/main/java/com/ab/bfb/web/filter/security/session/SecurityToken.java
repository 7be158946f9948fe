package com.ab.bfb.web.filter.security.session;

/**
 * Portable security token, as read from a cookie.
 *
 */
public class SecurityToken {

    /**
     * Kept exactly as given, including null, and never changed.
     */
    private final String token;

    /**
     * @param token token string
     */
    public SecurityToken(String token) {
        this.token = token;
    }

    /**
     * @return token string
     */
    public String getToken() {
        return token;
    }
}
