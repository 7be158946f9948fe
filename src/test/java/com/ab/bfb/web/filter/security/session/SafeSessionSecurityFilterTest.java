/*
 * Starts the web app from src/main/webapp in embedded Jetty, with a catch-all servlet that prints
 * the request attribute ___sst___, so each test reads that value as the response body ("true" or
 * "false"). Tests build their own Cookie headers and read Set-Cookie replies with small helpers.
 * Most tests follow a chain: a first request with no cookies gets a session and token, and later
 * requests replay or alter them. start must run before get, because get resolves paths against the
 * running server's URI.
 */
package com.ab.bfb.web.filter.security.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Test;

/**
 * Runs the listener and the filter from src/main/webapp inside embedded Jetty.
 */
public class SafeSessionSecurityFilterTest {

    private static final String UA = "TestAgent/1.0";

    private Server server;

    /**
     * The default client keeps no cookies, so every cookie a test sends is set by hand in get.
     */
    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * Starts the web app, with one filter init-param overridden when name is not null.
     */
    private void start(String name, String value) throws Exception {
        // Port 0 makes Jetty pick a free port; get reads it back through server.getURI().
        server = new Server(new InetSocketAddress("localhost", 0));
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print(req.getAttribute("___sst___"));
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        // The filter is found by its name only after the server has started, so an override stops
        // its holder, sets the parameter, then starts and initializes it again.
        if (name != null) {
            FilterHolder holder = context.getServletHandler().getFilter("SafeSessionSecurityFilter");
            holder.stop();
            holder.setInitParameter(name, value);
            holder.start();
            holder.initialize();
        }
    }

    /**
     * Runs after every test, and stop does nothing when start never got to create a server.
     */
    @After
    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    private HttpResponse<String> get(String path, String ua, String session, String token) throws Exception {
        // Session "a" with token "t" gives "JSESSIONID=a; ___st___=t", session alone gives
        // "JSESSIONID=a; ", and neither gives an empty string, so no Cookie header is sent.
        String cookie = (session == null ? "" : "JSESSIONID=" + session + "; ")
                + (token == null ? "" : "___st___=" + token);
        HttpRequest.Builder request = HttpRequest.newBuilder(server.getURI().resolve(path))
                .header("User-Agent", ua);
        if (!cookie.isEmpty()) {
            request.header("Cookie", cookie);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String cookie(HttpResponse<String> response, String name) {
        for (String header : response.headers().allValues("Set-Cookie")) {
            if (header.startsWith(name + "=")) {
                // For "JSESSIONID=xyz; Path=/" with name JSESSIONID this returns "xyz". Only the
                // first matching header counts, and null means the cookie was not set.
                return header.substring(name.length() + 1).split(";")[0];
            }
        }
        return null;
    }

    private void assertSessionGone(String session) throws Exception {
        // Replays the old session id without a token; a new JSESSIONID that differs from the old
        // one shows the old session is no longer accepted.
        String renewed = cookie(get("/", UA, session, null), "JSESSIONID");
        assertNotNull(renewed);
        assertNotEquals(session, renewed);
    }

    @Test
    public void newSessionPassesAndTokenRotates() throws Exception {
        start(null, null);
        HttpResponse<String> first = get("/", UA, null, null);
        assertEquals("true", first.body());
        String session = cookie(first, "JSESSIONID");
        String token = cookie(first, "___st___");
        assertNotNull(session);
        assertNotNull(token);

        HttpResponse<String> second = get("/sub/page", UA, session, token);
        assertEquals("true", second.body());
        // The token is set with Path=/ even though this request was for /sub/page.
        assertTrue(second.headers().firstValue("Set-Cookie").get().endsWith("; Path=/"));
        assertNull(cookie(second, "JSESSIONID"));
        assertNotNull(cookie(second, "___st___"));
        assertNotEquals(token, cookie(second, "___st___"));
    }

    @Test
    public void unknownOrMissingTokenInvalidatesSession() throws Exception {
        start(null, null);
        // Each pass opens its own fresh session, so the bogus-token case and the no-token case do
        // not affect each other.
        for (String token : new String[] {"bogus", null}) {
            String session = cookie(get("/", UA, null, null), "JSESSIONID");
            assertEquals("false", get("/", UA, session, token).body());
            assertSessionGone(session);
        }
    }

    @Test
    public void otherUserAgentInvalidatesSession() throws Exception {
        start(null, null);
        HttpResponse<String> first = get("/", UA, null, null);
        String session = cookie(first, "JSESSIONID");
        assertEquals("false", get("/", "OtherAgent/2.0", session, cookie(first, "___st___")).body());
        assertSessionGone(session);
    }

    @Test
    public void concurrencyKeepsTwiceThatManyTokens() throws Exception {
        // With the limit set to 1, the first token works on the second and third requests, while
        // each accepted request returns a new token. The fourth request fails, so two tokens are
        // kept.
        start("concurrency-per-session", "1");
        HttpResponse<String> first = get("/", UA, null, null);
        String session = cookie(first, "JSESSIONID");
        String oldest = cookie(first, "___st___");
        assertEquals("true", get("/", UA, session, oldest).body());
        assertEquals("true", get("/", UA, session, oldest).body());
        assertEquals("false", get("/", UA, session, oldest).body());
    }

    @Test
    public void tokenDisabledStillBindsUserAgent() throws Exception {
        // With tokens off, no token cookie is sent, yet a different User-Agent still gets "false"
        // for the same session.
        start("token-enabled", "false");
        HttpResponse<String> first = get("/", UA, null, null);
        assertNull(cookie(first, "___st___"));
        String session = cookie(first, "JSESSIONID");
        assertEquals("true", get("/", UA, session, null).body());
        assertEquals("false", get("/", "OtherAgent/2.0", session, null).body());
    }

    @Test
    public void verifyPortableToken() {
        // Uses the token store directly, without the server: a token from addToken is accepted,
        // while an unknown string and a null token are both refused.
        SessionSecurityTokenImpl sessionToken = new SessionSecurityTokenImpl();
        String token = sessionToken.addToken("127.0.0.1", UA, 16);
        assertTrue(sessionToken.verifyToken(new SecurityToken(token)));
        assertFalse(sessionToken.verifyToken(new SecurityToken("unknown")));
        assertFalse(sessionToken.verifyToken((SecurityToken) null));
    }
}
