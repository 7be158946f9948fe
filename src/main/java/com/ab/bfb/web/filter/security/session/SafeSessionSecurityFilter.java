/*
 * Checks each HTTP request against the security token object kept in its session, then always
 * passes it on down the filter chain. doFilter compares a digest of client IP and user agent with
 * the one pinned for the session, then, when tokens are enabled, checks the cookie token against
 * the session's recent tokens and issues a fresh one by cookie. On failure it sets the request
 * status attribute to false and invalidates the session, and downstream code reads that attribute
 * to learn the outcome.
 */
package com.ab.bfb.web.filter.security.session;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Safe session based security filter
 *
 */
public class SafeSessionSecurityFilter implements Filter {

    private final Logger logger = LoggerFactory.getLogger(SafeSessionSecurityFilter.class);

    private static final String CONFIG_TOKEN_ENABLED_KEY = "token-enabled";
    private static final String CONFIG_CONCURRENCY_PER_SESSION_KEY = "concurrency-per-session";
    private static final String LOG_TAG = "[TokenFilter]";
    private static final String REQ_HEADER_KEY_UA = "user-agent";

    private static final String COOKIE_SECURITY_TOKEN_KEY = "___st___";

    private static final String SESSION_SECURITY_STATUS_KEY = "___sst___";

    /**
     * Whether the security feature activated.
     * If false, ignore
     */
    private boolean tokenEnabled = true;

    /**
     * Max concurrency per session.
     * Up to twice this many tokens are kept for a session.
     */
    private int sessionConcurrency = 16;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String initTokenEnabled = filterConfig.getInitParameter(CONFIG_TOKEN_ENABLED_KEY);
        if (initTokenEnabled != null && initTokenEnabled.length() > 0) {
            // Any non-empty value other than "true" in any letter case, such as "yes", turns
            // tokens off; a missing or empty value keeps the default true.
            tokenEnabled = Boolean.TRUE.toString().equalsIgnoreCase(initTokenEnabled);
        }

        String initConcurrency = filterConfig.getInitParameter(CONFIG_CONCURRENCY_PER_SESSION_KEY);
        // Only one to six digits are accepted, so a sign, a letter or a longer number leaves 16 in
        // place; 999999 doubled still fits an int.
        if (initConcurrency != null && initConcurrency.matches("\\d{1,6}")) {
            sessionConcurrency = Integer.parseInt(initConcurrency);
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        logger.trace(LOG_TAG);
        logger.trace("{}===========New Request==========", LOG_TAG);
        long startTime = System.currentTimeMillis();

        // Verification result, default: true
        request.setAttribute(SESSION_SECURITY_STATUS_KEY, true);

        HttpSession session = request.getSession();

        // 1. If session is null, return directly
        if (session == null) {
            logger.trace("{}Passed, no session, continue.", LOG_TAG);
            long totalTime = System.currentTimeMillis() - startTime;
            logger.trace("{}SafeSessionSecurityFilter time consumed: {}ms", LOG_TAG, totalTime);
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        // 2. Otherwise, verify session
        SessionSecurityToken sessionToken = (SessionSecurityToken) session
                .getAttribute(SessionSecurityToken.SESSION_KEY);

        String ip = getIp(request);
        String ua = request.getHeader(REQ_HEADER_KEY_UA);
        logger.trace("{}UserAgent:{}", LOG_TAG, ua);
        logger.trace("{}ip:{}", LOG_TAG, ip);

        // The first call for a session pins its digest, so this fails only when a later request
        // brings a different IP or user agent.
        boolean passedVerification = sessionToken.verifyBasicDigest(ip, ua);

        // 2.1. If basic verification passed, start token verification
        if (tokenEnabled && passedVerification) {
            logger.trace("{}Basic digest verification passed, start to verify token ....", LOG_TAG);
            // With tokens disabled, the result rests on the digest alone. A missing cookie gives a
            // null token, which passes only while the session has issued no tokens yet.
            Cookie tokenCookie = getCookieToken(request);
            String token = tokenCookie == null ? null : tokenCookie.getValue();

            passedVerification = sessionToken.verifyToken(token);
        }

        // 2.2. Add new token to token list, and write back
        if (tokenEnabled) {
            logger.trace("{}Token enabled, update token ...", LOG_TAG);
            // Runs even after a failed check, so every reply carries a new token; the cookie was
            // read before this token was added.
            String newToken = sessionToken.addToken(ip, ua, sessionConcurrency);
            writeCookieToken(request, response, newToken);
        }

        // 3. If verification not passed, set status to attribute, and invalidate session.
        if (!passedVerification) {
            // The chain is still invoked below, so downstream code must read this attribute to
            // refuse the request.
            request.setAttribute(SESSION_SECURITY_STATUS_KEY, false);
            logger.warn("{}###### Failed, invalidate session. ######", LOG_TAG);
            // The token object goes with the session; a later getSession() call creates a new
            // session, which the listener fills with a fresh token object.
            request.getSession().invalidate();
        }

        long totalTime = System.currentTimeMillis() - startTime;
        logger.trace("{}SafeSessionSecurityFilter time consumed: {}ms", LOG_TAG, totalTime);
        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * Get cookie token from cookies.
     *
     * @param request request object
     * @return HttpCookie object
     */
    private Cookie getCookieToken(HttpServletRequest request) {
        logger.trace("{}read cookie token ... ", LOG_TAG);
        // getCookies() returns null when the request has no cookies; the first cookie with the
        // token name wins.
        Cookie cookies[] = request.getCookies();
        if (cookies == null || cookies.length == 0) {
            return null;
        }
        for (Cookie cookie : cookies) {
            if (COOKIE_SECURITY_TOKEN_KEY.equals(cookie.getName())) {
                return cookie;
            }
        }

        return null;
    }

    /**
     * Store update token into cookies.
     *
     * @param request  Httprequest object
     * @param response HttpsResponse object
     * @param token    The updated token string
     */
    private void writeCookieToken(HttpServletRequest request, HttpServletResponse response, String token) {
        logger.trace("{}write cookie token ... ", LOG_TAG);
        Cookie cookie = getCookieToken(request);
        if (cookie == null) {
            cookie = new Cookie(COOKIE_SECURITY_TOKEN_KEY, token);
            cookie.setPath("/");
        } else {
            // The existing cookie is cloned and given the new value and path "/", so the browser
            // replaces the old token under the same name and path.
            cookie = (Cookie) cookie.clone();
            cookie.setValue(token);
            cookie.setPath("/");
        }
        response.addCookie(cookie);
    }

    /**
     * Get IP from request object.
     *
     * @param request HttpRequest object
     * @return  ip string
     */
    private String getIp(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    @Override
    public void destroy() {

    }

}
