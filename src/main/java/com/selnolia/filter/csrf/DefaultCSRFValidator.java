/*
 * Configures the inherited digest validator with "SHA" and 4, and returns reverseArray(bytes) from
 * scrambleBytes.
 */
package com.selnolia.filter.csrf;

import java.security.NoSuchAlgorithmException;

public class DefaultCSRFValidator extends AbstractMDValidator {
    public DefaultCSRFValidator() throws NoSuchAlgorithmException {
        super("SHA", 4);
    }

    protected byte[] scrambleBytes(byte[] bytes) {
        return reverseArray(bytes);
    }
}
