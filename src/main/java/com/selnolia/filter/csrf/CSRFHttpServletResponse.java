/*
 * Wraps a servlet response so that URLs built through the four encode methods carry a CSRF token,
 * and so that redirects can be vetted first. Each encode method lets the container encode the URL,
 * then passes it to the request wrapper's addCSRFToken unless the context init parameter
 * csrf.transport.mode.post.only is true. sendRedirect asks the same request wrapper whether to
 * check redirects and, if so, sends whatever location its checkRedirect returns.
 */
package com.selnolia.filter.csrf;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;

public class CSRFHttpServletResponse extends HttpServletResponseWrapper {
    private static final Logger log =
        Logger.getLogger(CSRFHttpServletResponse.class);

    /**
     * Every token and redirect call goes to this request wrapper; it is set once in the
     * constructor.
     */
    private CSRFHttpServletRequest request;

    public CSRFHttpServletResponse(CSRFHttpServletRequest request, HttpServletResponse response) {
        super(response);

        this.request = request;
    }

    /**
     * Protected hook that all four encode methods go through, delegating to the request wrapper.
     */
    protected String addCSRFToken(String urlString) {
        // CSRF Token
        return request.addCSRFToken(urlString);
    }

    public String encodeRedirectUrl(String url) {
        String urlString = super.encodeRedirectUrl(url);

        // Read on every call, not cached; Boolean.valueOf ignores case, so only "true" enables
        // POST-only mode, and a missing parameter (null) leaves tokens on.
        String value =
                request
                    .getSession()
                    .getServletContext()
                    .getInitParameter("csrf.transport.mode.post.only");
        boolean csrfTransportModePostOnly = Boolean.valueOf(value).booleanValue();

        // The same check repeats in encodeRedirectURL, encodeUrl and encodeURL, so a change to
        // this rule must be made in all four.
        if (!csrfTransportModePostOnly) {
            urlString = addCSRFToken(urlString);
        }

        return urlString;
    }

    public String encodeRedirectURL(String url) {
        String urlString = super.encodeRedirectURL(url);

        String value =
                request
                    .getSession()
                    .getServletContext()
                    .getInitParameter("csrf.transport.mode.post.only");
        boolean csrfTransportModePostOnly = Boolean.valueOf(value).booleanValue();

        if (!csrfTransportModePostOnly) {
            urlString = addCSRFToken(urlString);
        }

        return urlString;
    }

    public String encodeUrl(String url) {
        String urlString = super.encodeUrl(url);

        String value =
                request
                    .getSession()
                    .getServletContext()
                    .getInitParameter("csrf.transport.mode.post.only");
        boolean csrfTransportModePostOnly = Boolean.valueOf(value).booleanValue();

        if (!csrfTransportModePostOnly) {
            urlString = addCSRFToken(urlString);
        }

        return urlString;
    }

    public String encodeURL(String url) {
        String urlString = super.encodeURL(url);

        String value =
                request
                    .getSession()
                    .getServletContext()
                    .getInitParameter("csrf.transport.mode.post.only");
        boolean csrfTransportModePostOnly = Boolean.valueOf(value).booleanValue();

        if (!csrfTransportModePostOnly) {
            urlString = addCSRFToken(urlString);
        }

        return urlString;
    }

    // Lets the request check and possibly rewrite the redirect location
    public void sendRedirect(String location) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("> sendRedirect, location=" + location);
        }

        boolean checkRedirect = request.isCheckRedirect();

        if (log.isDebugEnabled()) {
            log.debug("checkRedirect=" + checkRedirect);
        }

        // When checking is off, the location passes through unchanged.
        if (checkRedirect) {
            location = request.checkRedirect(location);
        }

        super.sendRedirect(location);
    }

    public void addHeader(String name, String value) {
        if (log.isDebugEnabled()) {
            log.debug("> addHeader, name=" + name + ", value=" + value);
        }

        super.addHeader(name, value);
    }
}
