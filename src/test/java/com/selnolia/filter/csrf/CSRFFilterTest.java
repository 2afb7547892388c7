/*
 * Starts CSRFFilter in an embedded Jetty for each test, with its settings given as init
 * parameters, and sends raw HTTP/1.0 text through a LocalConnector. send keeps the JSESSIONID from
 * any Set-Cookie reply and replays it on later requests. Tests then judge from EchoServlet's
 * session= line whether the filter kept or ended the session. EchoServlet also prints the URI,
 * path info, body size, token and four encoded forms of a link, which the tests match with
 * regexes. start must run before send, and the server is stopped after each test.
 */
package com.selnolia.filter.csrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs CSRFFilter in an embedded Jetty, in front of EchoServlet, with raw
 * HTTP requests and the real session cookie.
 */
public class CSRFFilterTest {
    private Server server;
    private LocalConnector connector;
    /**
     * Session cookie as name=value, replayed on each request; start clears it so a restarted
     * server never gets an old session.
     */
    private String cookie;
    private StringWriter log;
    /**
     * Attached to the root logger for one test, so assertions can search what the filter logged.
     */
    private WriterAppender appender;

    /** Prints what the application sees, and the links it makes. */
    public static class EchoServlet extends HttpServlet {
        protected void service(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException {
            // A to parameter turns the call into a redirect, so the Location header can be
            // checked.
            if (request.getParameter("to") != null) {
                response.sendRedirect(request.getParameter("to"));
                return;
            }
            // Forwards only on the first dispatch: the forwarded request still carries fwd, and
            // without the dispatcher check it would forward again and again.
            if (request.getParameter("fwd") != null
                    && request.getDispatcherType() == DispatcherType.REQUEST) {
                request.getRequestDispatcher(request.getParameter("fwd")).forward(request, response);
                return;
            }
            String link = request.getParameter("link");
            if (link == null) {
                link = "/ctx/app/next";
            }
            // getSession(false) runs before getSession() so the printed state shows what the
            // filter left: none when no session reached the servlet, kept when the client's cookie
            // joined it.
            HttpSession session = request.getSession(false);
            PrintWriter out = response.getWriter();
            out.println("session=" + (session == null ? "none" : session.isNew() ? "new" : "kept"));
            session = request.getSession();
            out.println("id=" + session.getId());
            out.println("uri=" + request.getRequestURI());
            out.println("path=" + request.getPathInfo());
            // Counts the bytes still readable after the filter ran; the multipart test expects the
            // full length here.
            InputStream in = request.getInputStream();
            int count = 0;
            while (in.read() != -1) {
                count++;
            }
            out.println("body=" + count);
            // The filter hands its validator and parameter name over as request attributes; the
            // noop test expects no token line.
            CSRFValidator validator = (CSRFValidator) request.getAttribute("csrfValidator");
            if (validator != null) {
                out.println("token=" + request.getAttribute("csrfParameterName") + "="
                        + validator.getCSRFValue(session));
            }
            // Each of the four encode methods prints one line, so repeat checks that all of them
            // rewrite the link the same way.
            if (request.getParameter("nolinks") == null) {
                out.println("url=" + response.encodeURL(link));
                out.println("url=" + response.encodeRedirectURL(link));
                out.println("url=" + response.encodeUrl(link));
                out.println("url=" + response.encodeRedirectUrl(link));
            }
        }
    }

    @Before
    public void captureLog() {
        log = new StringWriter();
        appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getRootLogger().addAppender(appender);
    }

    @After
    public void stop() throws Exception {
        Logger.getRootLogger().removeAppender(appender);
        server.stop();
    }

    /**
     * Any earlier server is stopped first, so one test can restart with new settings.
     * initParameters are name, value pairs; an odd count throws at index i + 1.
     */
    private void start(String postOnly, String... initParameters) throws Exception {
        if (server != null) {
            server.stop();
        }
        cookie = null;
        server = new Server();
        connector = new LocalConnector(server);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/ctx");
        context.setResourceBase(new File("target/test-classes").getAbsolutePath());
        if (postOnly != null) {
            context.setInitParameter("csrf.transport.mode.post.only", postOnly);
        }
        FilterHolder holder = new FilterHolder(CSRFFilter.class);
        for (int i = 0; i < initParameters.length; i += 2) {
            holder.setInitParameter(initParameters[i], initParameters[i + 1]);
        }
        // The filter sees both first dispatches and forwards; forwardPassesFilterOnce relies on
        // this.
        context.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD));
        context.addServlet(EchoServlet.class, "/app/*");
        server.setHandler(context);
        server.start();
    }

    private String send(String method, String uri, String contentType, String body) throws Exception {
        // Content-Length uses body.length(), which equals the byte count only while the body is
        // single-byte text.
        StringBuffer raw = new StringBuffer(method + " " + uri + " HTTP/1.0\r\n");
        if (cookie != null) {
            raw.append("Cookie: " + cookie + "\r\n");
        }
        if (body != null) {
            raw.append("Content-Type: " + contentType + "\r\n");
            raw.append("Content-Length: " + body.length() + "\r\n");
        }
        raw.append("\r\n");
        if (body != null) {
            raw.append(body);
        }
        String response = connector.getResponse(raw.toString());
        // Only a reply that sets a JSESSIONID replaces the cookie. After the filter ends a
        // session, the new one the servlet creates is picked up here.
        Matcher m = Pattern.compile("Set-Cookie: (JSESSIONID=[^;]+)").matcher(response);
        if (m.find()) {
            cookie = m.group(1);
        }
        return response;
    }

    private String get(String uri) throws Exception {
        return send("GET", uri, null, null);
    }

    /**
     * Fails the test, showing the whole response, when regex does not match; otherwise returns its
     * first group.
     */
    private static String find(String regex, String response) {
        Matcher m = Pattern.compile(regex).matcher(response);
        assertTrue(regex + " in " + response, m.find());
        return m.group(1);
    }

    /** The four encode methods print one line each. */
    private static String repeat(String line) {
        return line + line + line + line;
    }

    /** Starts a session and returns its token, read from the page's link. */
    private String login(String regex) throws Exception {
        return find(regex, get("/ctx/app/page"));
    }

    @Test
    public void pathStrategyPutsTokenInPathAndHidesIt() throws Exception {
        start(null);
        // By default the token appears in links as a ;i= path parameter of eight hex chars.
        String token = login("url=/ctx/app/next;i=([0-9a-f]{8})");
        // The link carries an old token and a query. The expected output has the old ;i= value
        // replaced and the query kept after it. The uri and path lines show the token removed
        // before the servlet sees them.
        String r = get("/ctx/app/page;i=" + token + "?link=/ctx/app/next;i=old%3Fa=1");
        assertTrue(r, r.contains("session=kept"));
        assertTrue(r, r.contains("uri=/ctx/app/page\npath=/page\n"));
        assertTrue(r, r.contains(repeat("url=/ctx/app/next;i=" + token + "?a=1\n")));
        // %23 decodes to #, so the fragment must stay after the inserted token.
        r = get("/ctx/app/page;i=" + token + "?link=/ctx/app/next%23top");
        assertTrue(r, r.contains(repeat("url=/ctx/app/next;i=" + token + "#top\n")));
    }

    @Test
    public void parameterStrategyPutsTokenInQuery() throws Exception {
        start(null, "parameterStrategy", "true");
        String token = login("url=/ctx/app/next[^?\n]*\\?_xsid=([0-9a-f]{8})\n");
        // Decoded, the link is /ctx/app/next?a=1&_xsid=old&b=2. The old _xsid is dropped and the
        // current one appended last, giving ?a=1&b=2&_xsid=token.
        String r = get("/ctx/app/page?_xsid=" + token + "&link=/ctx/app/next%3Fa=1%26_xsid=old%26b=2");
        assertTrue(r, r.contains("session=kept"));
        assertTrue(r, r.contains(repeat("url=/ctx/app/next?a=1&b=2&_xsid=" + token + "\n")));
        r = get("/ctx/app/page?_xsid=" + token + "&link=/ctx/app/next%3Fa=1%26_xsid=old%23top");
        assertTrue(r, r.contains(repeat("url=/ctx/app/next?a=1&_xsid=" + token + "#top\n")));
    }

    @Test
    public void wrongOrMissingTokenEndsSessionAndRequestGoesOn() throws Exception {
        start(null);
        login("url=/ctx/app/next;i=([0-9a-f]{8})");
        // A wrong token still gets a 200. The session is ended and the request passes on, so the
        // servlet sees none, makes a new one, and its link carries the new token.
        String r = get("/ctx/app/page;i=00000000");
        assertTrue(r, r.startsWith("HTTP/1.1 200") && r.contains("session=none"));
        assertTrue(log.toString().contains("CSRF bad value=00000000"));
        String token = find("url=/ctx/app/next;i=([0-9a-f]{8})", r);
        assertTrue(get("/ctx/app/page;i=" + token).contains("session=kept"));
        // A request with no token at all also ends the session.
        assertTrue(get("/ctx/app/page").contains("session=none"));
    }

    @Test
    public void multipartTokenIsReadFromBodyAndBodyStaysReadable() throws Exception {
        start(null, "parameterStrategy", "true");
        String token = login("_xsid=([0-9a-f]{8})");
        String type = "multipart/form-data; boundary=XyZ";
        // The token is a form field after a file part, so it can only be found by parsing the
        // body. body= then shows the servlet could still read every byte.
        String body = "--XyZ\r\n"
                + "Content-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n"
                + "file line\r\n"
                + "--XyZ\r\n"
                + "Content-Disposition: form-data; name=\"_xsid\"\r\n\r\n"
                + token + "\r\n"
                + "--XyZ--\r\n";
        String r = send("POST", "/ctx/app/page", type, body);
        assertTrue(r, r.contains("session=kept"));
        assertTrue(r, r.contains("body=" + body.length()));
        r = send("POST", "/ctx/app/page", type, body.replace(token, "00000000"));
        assertTrue(r, r.contains("session=none"));
    }

    @Test
    public void postOnlyChecksPostAndLeavesLinks() throws Exception {
        // The first argument of start becomes a context init parameter, not a filter one. With
        // POST only, a GET without a token keeps the session and links stay unchanged.
        start("true", "parameterStrategy", "false");
        String token = login("token=_xsid=([0-9a-f]{8})");
        String r = get("/ctx/app/page");
        assertTrue(r, r.contains("session=kept"));
        assertTrue(r, r.contains(repeat("url=/ctx/app/next\n")));
        String form = "application/x-www-form-urlencoded";
        assertTrue(send("POST", "/ctx/app/page", form, "_xsid=" + token).contains("session=kept"));
        // A form POST without the field ends the session.
        assertTrue(send("POST", "/ctx/app/page", form, "a=b").contains("session=none"));
    }

    @Test
    public void checkOnlyLogsAndKeepsSession() throws Exception {
        start(null, "checkOnly", "true");
        login("i=([0-9a-f]{8})");
        assertTrue(get("/ctx/app/page").contains("session=kept"));
        assertTrue(log.toString(), log.toString().contains("CSRF - checkOnly is set. SKIP"));
    }

    @Test
    public void noCheckListedCommandIsNotFailed() throws Exception {
        // The commands are given inline, then as a list file named by absolute path, by
        // slash-rooted name and by bare name. Each time load passes without a token, while #save,
        // decoded from %23save, ends the session.
        String list = new File("target/test-classes/csrf-nocheck.txt").getAbsolutePath();
        String[][] settings = {{"noCheckList", "save, load"},
                {"noCheckListResourceName", list},
                {"noCheckListResourceName", "/csrf-nocheck.txt"},
                {"noCheckListResourceName", "csrf-nocheck.txt"}};
        for (int i = 0; i < settings.length; i++) {
            // settings[i] is one name, value pair, passed as the varargs array.
            start(null, settings[i]);
            login("i=([0-9a-f]{8})");
            assertTrue(settings[i][1], get("/ctx/app/page?cmd=load").contains("session=kept"));
            assertTrue(settings[i][1], get("/ctx/app/page?cmd=%23save").contains("session=none"));
        }
    }

    @Test
    public void noopPassesEverythingThrough() throws Exception {
        // The first request only creates the session, so the second can show it kept with no token
        // and links left as written.
        start(null, "noop", "true");
        get("/ctx/app/page");
        String r = get("/ctx/app/page");
        assertTrue(r, r.contains("session=kept"));
        assertTrue(r, r.contains(repeat("url=/ctx/app/next\n")));
        assertFalse(r, r.contains("token="));
    }

    private static String digest(String algorithm, byte[] bytes, int length) throws Exception {
        // Hex-encodes only the first length bytes of the digest, two chars each: length 4 gives an
        // 8-char token, 6 a 12-char one.
        byte[] digest = MessageDigest.getInstance(algorithm).digest(bytes);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            sb.append(String.format("%02x", digest[i]));
        }
        return sb.toString();
    }

    @Test
    public void validatorsDeriveTokenFromSessionId() throws Exception {
        start(null);
        String r = get("/ctx/app/page");
        // The default token is the first four bytes of the SHA digest of the session id's UTF-8
        // bytes, taken in reverse order.
        byte[] id = find("id=(\\S+)", r).getBytes("UTF-8");
        byte[] reversed = new byte[id.length];
        for (int i = 0; i < id.length; i++) {
            reversed[i] = id[id.length - 1 - i];
        }
        assertEquals(digest("SHA", reversed, 4), find("token=i=(\\S+)", r));

        start(null, "validator.class.name", "com.selnolia.filter.csrf.MD5CSRFValidator");
        r = get("/ctx/app/page");
        id = find("id=(\\S+)", r).getBytes("UTF-8");
        // The XOR runs in place, so near the end the wrapped index reads bytes already changed.
        // For a 5-byte id, byte 3 uses the new byte 0 and byte 4 the new byte 1.
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) (id[i] ^ id[(i + 2) % id.length]);
        }
        String token = find("token=i=(\\S+)", r);
        assertEquals(digest("MD5", id, 6), token);
        // The 12-char MD5 token is accepted on the path and keeps the session.
        assertTrue(get("/ctx/app/page;i=" + token).contains("session=kept"));
    }

    @Test
    public void validatorThatDoesNotLoadFailsCheckedRequests() throws Exception {
        // The class name that failed to load shows up in the log at start. The first request has
        // no cookie and only yields a session. The second sends that cookie and gets a 500 naming
        // the null validator. nolinks skips the four encode calls.
        start(null, "validator.class.name", "com.example.NoSuchValidator");
        assertTrue(log.toString().contains("com.example.NoSuchValidator"));
        assertTrue(get("/ctx/app/page?nolinks=1").contains("session=none"));
        String r = get("/ctx/app/page?nolinks=1");
        assertTrue(r, r.startsWith("HTTP/1.1 500") && r.contains("CSRFValidator is null"));
    }

    @Test
    public void requestParameterNameIsGivenOrAuto() throws Exception {
        start(null, "request.parameter.name", "tok");
        String token = login("url=/ctx/app/next;tok=([0-9a-f]{8})");
        assertTrue(get("/ctx/app/page;tok=" + token).contains("session=kept"));
        // With auto the name is chosen by the filter; the regex expects an underscore, two
        // lowercase letters or digits, and an underscore.
        start(null, "request.parameter.name", "auto");
        find("url=/ctx/app/next;(_[a-z0-9]{2}_)=[0-9a-f]{8}", get("/ctx/app/page"));
    }

    @Test
    public void checkRedirectStripsCRLF() throws Exception {
        start(null, "checkRedirect", "true");
        // CR LF sent once-encoded, twice-encoded, mixed and repeated. Each time the Location line
        // must end at Set-Cookie:x=1, so no second header is formed.
        String[] locations = {"%0d%0a", "%250d%250A", "%0d%250a", "%250D%0a", "%0d%250d%250a%0a"};
        for (int i = 0; i < locations.length; i++) {
            String r = get("/ctx/app/page?to=/ctx/a" + locations[i] + "Set-Cookie:x=1");
            assertTrue(r, r.contains("/ctx/aSet-Cookie:x=1\r\n"));
        }
        assertTrue(log.toString().contains("Location header has CRFL pair"));
    }

    @Test
    public void forwardPassesFilterOnce() throws Exception {
        start(null);
        String token = login("url=/ctx/app/next;i=([0-9a-f]{8})");
        // The token is checked on the first dispatch. The forward to /app/other has no token in
        // its path, yet the session is kept.
        String r = get("/ctx/app/page;i=" + token + "?fwd=/app/other");
        assertTrue(r, r.contains("session=kept") && r.contains("path=/other"));
    }
}
