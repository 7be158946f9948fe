/*
 * Gives each new HTTP session its own SessionSecurityTokenImpl under
 * SessionSecurityToken.SESSION_KEY, which the filter casts and uses on every request, so the
 * filter depends on this listener being registered. Nothing is done when a session is destroyed.
 */
package com.ab.bfb.web.filter.security.session;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session token initializer. Listen to session created event, and initialize session security token.
 */
public class SessionSecurityTokenInitializer implements HttpSessionListener {

    private Logger logger = LoggerFactory.getLogger(SessionSecurityTokenInitializer.class);

    @Override
    public void sessionCreated(HttpSessionEvent httpSessionEvent) {
        logger.trace("New session created, init Session Security Token.");
        HttpSession session = httpSessionEvent.getSession();
        session.setAttribute(SessionSecurityToken.SESSION_KEY, new SessionSecurityTokenImpl());
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent httpSessionEvent) {

    }
}
