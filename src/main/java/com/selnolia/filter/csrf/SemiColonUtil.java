/*
 * Puts the CSRF value into a URL as a ;name=value path parameter instead of a query parameter, and
 * strips such parameters back out of request URIs. The request-based addCSRFParameter gets the
 * value from the validator, using an empty value when there is no session, and passes it to the
 * string version. That version rebuilds only the path part before any "?" or "#".
 * stripSecondarySessionId removes every ;name=value segment and collects the removed text, and
 * parseDeletedValue recovers the value from that text.
 */
package com.selnolia.filter.csrf;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SemiColonUtil {
    private static final Logger log = Logger.getLogger(SemiColonUtil.class);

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

            String value = null;

            // getSession(false) does not create a session; without one the parameter is still
            // written, with an empty value.
            HttpSession session = request.getSession(false);

            if (session != null) {
                value = validator.getCSRFValue(session);
            } else {
                if (log.isDebugEnabled())
                    log.warn(
                        "CSRF - No session. Cannot calculate secondary id.");
                value = "";
            }

            result = addCSRFParameter(urlString, parameterName, value);
        } finally {
            if (log.isDebugEnabled()) {
                long delta = stopWatch.end();

                log.debug("addCSRFParameter delta=" + delta);
            }
        }
        return result;
    }

    /**
     * With name diff and value V, "/p.jsp;jsessionid=1234?x=1" becomes
     * "/p.jsp;diff=V;jsessionid=1234?x=1", and "/p.jsp#top" becomes "/p.jsp;diff=V#top".
     */
    public static String addCSRFParameter(
        String urlString,
        String parameterName,
        String value) {
        String leftSide = null; //  /path/file.jsp
        String rightSide = null; // ?dad=123&xyz=456#top (Optional)

        // Extract rightside before processing *Parameter
        {
            int startIndex = urlString.indexOf("?");
            int fragmentIndex = urlString.indexOf("#");
            // The URL is cut at whichever of "?" and "#" comes first, so semicolons in the query
            // or fragment are never treated as path parameters.
            if (fragmentIndex != -1 && (startIndex == -1 || fragmentIndex < startIndex))
                startIndex = fragmentIndex;

            if (startIndex != -1) { // Has a query string or #fragment
                leftSide = urlString.substring(0, startIndex);
                rightSide = urlString.substring(startIndex);
            } else {
                // No query string
                leftSide = urlString;
                rightSide = "";
            }
        }

        // count tracks how many segments have been written, so each later segment is preceded by
        // ";".
        int count = 0;
        int nameValuePairCount = 0;

        StringBuffer sb = new StringBuffer();

        String[] tokens = leftSide.split(";");

        if (log.isDebugEnabled()) {
            log.debug("# tokens=" + tokens);
            log.debug("# tokens.length=" + tokens.length);
        }


        if (tokens != null && tokens.length > 0) {
            String[] pair;
            String token;

            for (int i = 0; i < tokens.length; i++) {
                token = tokens[i];
                // jsessionid=1234

                pair = token.split("=");

                // A token counts as a pair only if it has text after "="; a token such as "diff="
                // splits into a single element and is copied through as plain text.
                if (pair != null && pair.length > 1) {
                    // An old pair with the parameter's name is dropped; if it was the only pair,
                    // the new one is added after the loop instead, e.g. "/a;diff=old" becomes
                    // "/a;diff=V".
                    if (pair[0].equals(parameterName)) {
                        // Skip this old name-value pair
                        continue;
                    }

                    // Make sure that parameter is printed out first!
                    if (nameValuePairCount == 0) {
                        if (count > 0) {
                            sb.append(";");
                        }

                        sb.append(parameterName);
                        sb.append("=");
                        sb.append(value);

                        nameValuePairCount++;
                        count++;
                    }
                }

                // If it's not a name value pair, still print it out (edge case)
                // this case includes pair = null
                
                if (count > 0) {
                    sb.append(";");
                }

                sb.append(token);

                count++;
            }

        } else {
            sb.append(leftSide);
        }

        // Reached when the path had no other name=value pair, so the parameter goes last: "/p.jsp"
        // becomes "/p.jsp;diff=V".
        if (nameValuePairCount == 0) {
            if (count > 0) {
                sb.append(";");
            }

            sb.append(parameterName);
            sb.append("=");
            sb.append(value);

            nameValuePairCount++;
            count++;
        }

        if (rightSide != null) {
            sb.append(rightSide);
        }

        return sb.toString();
    }

    // Strip every ";parameterName=value" segment from the url and collect
    // the removed text in deletedValue.
    // For example, with parameterName "diff":
    // /path/file.jsp;diff=34935846;jsessionid=1234?param2=345
    // to
    // /path/file.jsp;jsessionid=1234?param2=345
    public static String stripSecondarySessionId(
        String url,
        String parameterName,
        StringBuffer deletedValue) {
        StringBuffer sb = new StringBuffer(url);

        // Loop in case the parameter occurs multiple times in the request
        int startIndex;
        while ((startIndex = sb.toString().indexOf(";" + parameterName + "=")) != -1) {
            // match found, find end of match
            int endIndex = sb.toString().indexOf(";", startIndex + 1);

            if (endIndex == -1)
                endIndex = sb.toString().indexOf("?", startIndex + 1);

            if (endIndex == -1)
                endIndex = sb.length();

            // Each removed segment is appended, so two matches give text like ";diff=1;diff=2".
            deletedValue.append(sb.substring(startIndex, endIndex));

            sb.delete(startIndex, endIndex);
        }

        return sb.toString();
    }

    static String stripSecondarySessionId(
        HttpServletRequest request,
        String parameterName,
        StringBuffer deletedValue) {

        // getRequestURI holds the path without the query string.
        return stripSecondarySessionId(request.getRequestURI(), parameterName, deletedValue);
    }

    public static String parseDeletedValue(StringBuffer deletedValue) {
        String result = null;

        // Returns everything after the first "=", so ";diff=34935846" gives "34935846"; when
        // nothing was removed there is no "=", and the result is an empty string.
        int index = deletedValue.indexOf("=");

        if (index != -1) {
            result = deletedValue.substring(index + 1);
        } else {
            result = "";
        }

        return result;
    }
}
