/*
 * Rewrites a URL so that its query string carries the CSRF parameter once, with the value supplied
 * by the validator. addCSRFParameter cuts off any #fragment, drops existing query pairs with the
 * parameter's name through removeOldParameter, appends the new pair through appendNewParameter,
 * and then reattaches the fragment. Without a session the parameter is still added, with an empty
 * value.
 */
package com.selnolia.filter.csrf;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class ParameterUtil {
    private static final Logger log =
        Logger.getLogger(ParameterUtil.class);

    /**
     * For example, "/a?x=1&csrf=old#top" with parameterName csrf becomes "/a?x=1&csrf=V#top",
     * where V is the session's getCSRFValue.
     */
    static String addCSRFParameter(
        String urlString,
        HttpServletRequest request,
        CSRFValidator validator,
        String parameterName) {
        String result = null;
        StopWatch stopWatch = null;

        if (log.isDebugEnabled()) {
            stopWatch = new StopWatch();
        }

        try {
            if (urlString == null) {
                log.warn("urlString is null");
                return urlString;
            }

            if (urlString.length() <= 0) {
                log.warn("urlString is empty");
                return urlString;
            }

            // a #fragment stays at the end, after the parameter
            String fragment = "";
            int fragmentIndex = urlString.indexOf("#");
            if (fragmentIndex != -1) {
                fragment = urlString.substring(fragmentIndex);
                urlString = urlString.substring(0, fragmentIndex);
            }

            StringBuffer sb = removeOldParameter(urlString, parameterName);

            String value = null;       

            // getSession(false) returns null rather than creating a session just to compute a
            // token.
            HttpSession session = request.getSession(false);

            if (session != null) {
                value = validator.getCSRFValue(session);
            } else {
                if (log.isDebugEnabled())
                    log.warn(
                        "CSRF - No session. Cannot calculate secondary id");
                value = "";
            }

            sb = appendNewParameter(sb, parameterName, value);
            sb.append(fragment);

            result = sb.toString();
        } finally {
            if (log.isDebugEnabled()) {
                long delta = stopWatch.end();

                log.debug("addCSRFParameter delta=" + delta);
            }
        }
        return result;
    }

    /**
     * If the url contains a parameter with 
     * the same name as the CSRF parameter,
     * then it must be deleted.
     */
    public static StringBuffer removeOldParameter(
        String urlString,
        String parameterName)
    {
        StringBuffer sb = new StringBuffer();

        int startIndex = urlString.indexOf("?");

        if (startIndex == -1) {
            sb.append(urlString);
            return sb;
        }

        sb.append(urlString.substring(0, startIndex));

        // Only the text after the first "?" is split, and each pair is compared by the text before
        // its first "="; a pair with no "=" is compared as a whole.
        String[] queries = urlString.substring(startIndex + 1).split("&");

        String[] pair;
        int count = 0;
        for (int i = 0; i < queries.length; i++) {
            pair = queries[i].split("=");
            if (!pair[0].equals(parameterName)) {
                // The first kept pair reopens the query with "?", so if every pair is removed the
                // "?" disappears too, e.g. "/a?csrf=old" becomes "/a".
                if (count == 0) {
                    sb.append("?");
                } else {
                    sb.append("&");
                }
                sb.append(queries[i]);
                count++;
            }
        }

        return sb;
    }

    private static StringBuffer appendNewParameter(
        StringBuffer sb,
        String parameterName,
        String value) {

        // Looks for "?" in the rebuilt URL to decide whether the new pair starts the query or
        // extends it.
        int index = sb.indexOf("?");

        if (index == -1)
            sb.append("?");
        else
            sb.append("&");

        sb.append(parameterName);
        sb.append("=");
        sb.append(value);

        return sb;
    }
}
