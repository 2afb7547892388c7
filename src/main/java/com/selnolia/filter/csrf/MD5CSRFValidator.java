/*
 * Configures the inherited digest validator with "MD5" and 6, and scrambles bytes through xorArray
 * with a shift of 2.
 */
package com.selnolia.filter.csrf;

import java.security.NoSuchAlgorithmException;

public class MD5CSRFValidator extends AbstractMDValidator {
    public MD5CSRFValidator() throws NoSuchAlgorithmException {
        super("MD5", 6);
    }

    protected byte[] scrambleBytes(byte[] bytes) {
        int shift = 2;
        return xorArray(bytes, shift);
    }
}
