/*
 * Checks a request id against a session and supplies the session's CSRF value.
 */
package com.selnolia.filter.csrf;

import javax.servlet.http.HttpSession;

public interface CSRFValidator {
    public boolean validate(String reqId, HttpSession session);

    public String getCSRFValue(HttpSession session);
}
