package com.ab.bfb.web.filter.security.session;

/**
 * CSRF security token interface.
 *
 */
public interface SessionSecurityToken {

    /**
     * Key of token object in session.
     */
    String SESSION_KEY = "__security_token__";

    /**
     * Add a token. Old tokens beyond twice the session concurrency are purged.
     *
     * @param ip IP string
     * @param ua UA string
     * @param sessionConcurrency The max concurrency for per session.
     * @return A md5 based token string, initialized by user agent and ip, and salt
     */
    String addToken(String ip, String ua, int sessionConcurrency);


    /**
     * Verify token.
     *
     * @param token portable token from cookie
     * @return Whether token verification passed or not.
     */
    boolean verifyToken(SecurityToken token);

    /**
     * Verify token.
     *
     * @param token token string
     * @return Whether token verification passed or not.
     */
    boolean verifyToken(String token);

    /**
     * Verify basic digest of user agent and ip.
     *
     * @param ip IP string
     * @param ua User agent string
     * @return true if passed, false if not
     */
    boolean verifyBasicDigest(String ip, String ua);

}
