/*
 * Holds the per-session state the filter consults: a random salt fixed at construction, a queue of
 * issued tokens ordered oldest first, and the digest of the IP and user agent seen on the first
 * check. Each token hashes a fresh UUID with the salt, user agent and IP through Md5.digest, and
 * the queue is capped at twice the session concurrency.
 */
package com.ab.bfb.web.filter.security.session;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Safe token based CSRF prevention.
 *
 */
public class SessionSecurityTokenImpl implements SessionSecurityToken {

    private final Logger logger = LoggerFactory.getLogger(SessionSecurityTokenImpl.class);

    private static final String LOG_TAG = "[TokenSecurity]";

    private final ConcurrentLinkedQueue<String> tokens = new ConcurrentLinkedQueue<String>();

    /**
     * Salt of md5, random value
     */
    private String md5Salt = UUID.randomUUID().toString();

    /**
     * Digest used to verify user agent and IP
     */
    private String basicDigest;

    @Override
    public synchronized String addToken(String ip, String ua, int sessionConcurrency) {

        String uuid = UUID.randomUUID().toString();
        String token = Md5.digest(uuid + md5Salt + ua + ip);

        logger.trace("{}New token string generated.", LOG_TAG);
        logger.trace("{}Add to token list.", LOG_TAG);
        tokens.add(token);

        // Remove older tokens
        int size = tokens.size();
        int removeCount = size - sessionConcurrency * 2;
        logger.trace("{}{} old tokens need be removed.", LOG_TAG, removeCount);
        while (removeCount > 0) {
            tokens.remove();
            removeCount--;
        }

        return token;
    }

    @Override
    public boolean verifyToken(SecurityToken securityToken) {
        return verifyToken(securityToken == null ? null : securityToken.getToken());
    }

    @Override
    public boolean verifyToken(String token) {

        logger.trace("{}Request token present? {}", LOG_TAG, token != null);

        boolean passed = false;

        // An empty queue passes any token, null included, so a session's first request passes.
        if (tokens.isEmpty()) {
            logger.trace("{}Passed, Both request token and session token are empty.", LOG_TAG);
            passed = true;
        }

        if (!passed) {
            for (String sToken : tokens) {
                logger.trace("{}Comparing request token with session token.", LOG_TAG);
                if (sToken.equals(token)) {
                    passed = true;
                    break;
                }
            }
        }

        logger.trace("{}Token verification passed? {}.", LOG_TAG, passed);
        return passed;
    }

    @Override
    public boolean verifyBasicDigest(String ip, String ua) {
        String digest = Md5.digest(md5Salt + ip + ua);

        // Init basic digest
        if (basicDigest == null) {
            basicDigest = digest;
            logger.trace("{}Set session basic digest: {}", LOG_TAG, basicDigest);
        }

        boolean passed = digest.equals(basicDigest);
        logger.trace("{}Session basic digest verification pass? {} ", LOG_TAG, passed);

        return passed;
    }
}
