/*
 * Derives a CSRF token from the HTTP session id. The id is encoded as UTF-8, scrambled in place by
 * the subclass's scrambleBytes, hashed with one shared MessageDigest, cut to maxDigestLength bytes
 * and written as lowercase hex. getCSRFValue hands that string out, and validate recomputes it for
 * the given session and compares it with the submitted value, so both go through
 * sessionToHexString. reverseArray and xorArray are in-place helpers that subclasses can build
 * scrambleBytes from.
 */
package com.selnolia.filter.csrf;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Base class for message digest CSRFValidator implementation
 */
public abstract class AbstractMDValidator implements CSRFValidator {

    private static final Logger log = Logger
            .getLogger(AbstractMDValidator.class);

    private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * A single digest instance per validator is shared by all requests, and calculateDigest
     * serializes access to it.
     */
    private MessageDigest md;

    private String charsetName = "UTF-8";

    /**
     * Longer digests are truncated to this many bytes. For example, a 20-byte digest with a limit
     * of 8 keeps 8 bytes, which gives 16 hex characters.
     */
    private int maxDigestLength = -1;

    public AbstractMDValidator(String algorithm,
            int maxDigestLength) throws NoSuchAlgorithmException {
        super();
        md = MessageDigest.getInstance(algorithm);
        this.maxDigestLength = maxDigestLength;
    }

    /**
     * Must change the array in place, because calculateDigest ignores the returned array and
     * hashes the argument.
     */
    protected abstract byte[] scrambleBytes(byte[] bytes);

    /**
     * Swaps from both ends toward the middle, so {1,2,3} becomes {3,2,1}. An odd-length middle
     * element stays put, and an empty array comes back unchanged.
     */
    protected static byte[] reverseArray(byte[] bytes) {
        byte t;
        int len = bytes.length;
        for (int i = 0, j = len - 1; i < j; i++, j--) {
            t = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = t;
        }
        return bytes;
    }

    /**
     * Each byte is XORed with the byte shift places ahead, wrapping round. Because the loop runs
     * forward, wrapped reads see bytes already changed: len 3 and shift 1 give b0^=b1, b1^=b2,
     * b2^=new b0. An empty array skips the loop, so the modulo by zero is never evaluated.
     */
    protected static byte[] xorArray(byte[] bytes, int shift) {
        int len = bytes.length;
        for (int i = 0; i < len; i++) {
            int j = i + shift;
            j = j % len;
            bytes[i] = (byte) (bytes[i] ^ bytes[j]);
        }
        return bytes;
    }

    @Override
    public String getCSRFValue(HttpSession session) {
        String value = null;
        StopWatch stopWatch = null;
        if (log.isDebugEnabled()) {
            stopWatch = new StopWatch();
        }
        try {
            value = sessionToHexString(session);
        } finally {
            if (log.isDebugEnabled()) {
                long delta = stopWatch.end();
                log.debug("getCSRFValue, delta=" + delta);
            }
        }
        return value;
    }

    @Override
    public boolean validate(String value, HttpSession session) {
        boolean rv = false;
        if (session == null) {
            return false;
        }
        StopWatch stopWatch = null;
        if (log.isDebugEnabled()) {
            stopWatch = new StopWatch();
        }
        try {
            String calculatedValue = sessionToHexString(session);
            // The comparison ignores case, so an upper-case hex token still matches the lowercase
            // one produced by encodeHex.
            rv = value.compareToIgnoreCase(calculatedValue) == 0;
        } finally {
            if (log.isDebugEnabled()) {
                long delta = stopWatch.end();
                log.debug("validate, delta=" + delta);
            }
        }
        return rv;
    }

    private static char[] encodeHex(byte[] data) {
        int l = data.length;
        char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; ++i) {
            // Masking with 0xF0 drops the sign extension of negative bytes, so 0xA5 gives 'a' and
            // then '5'.
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }
        return out;
    }

    /**
     * Returns secondary session info in hex-string
     * 
     * @return secondary session info in hex-string
     * @see #encodeHex(byte[])
     */
    private String sessionToHexString(HttpSession session) {
        if (session == null) {
            return null;
        }
        String value = null;
        try {
            String id = session.getId();
            byte[] bytes = id.getBytes(charsetName);
            byte[] digest = calculateDigest(md, bytes);
            digest = truncateDigest(digest, maxDigestLength);
            value = new String(encodeHex(digest));
        } catch (UnsupportedEncodingException e) {
            // On this failure the caller receives null instead of a token.
            log.warn(e);
        }
        return value;
    }

    /**
     * Synchronized because reset, update and digest on the shared md must not interleave between
     * concurrent requests.
     */
    private synchronized byte[] calculateDigest(MessageDigest md, byte[] bytes) {
        md.reset();
        scrambleBytes(bytes);
        md.update(bytes);
        return md.digest();
    }

    private byte[] truncateDigest(byte[] digest, int maxDigestLength) {
        if (log.isDebugEnabled()) {
            log.debug("digest's length=" + digest.length);
        }
        if (digest.length > maxDigestLength) {
            if (log.isDebugEnabled()) {
                log.debug("truncate digest's length=" + digest.length
                        + " to maxDigestLength=" + maxDigestLength);
            }
            byte[] newDigest = new byte[maxDigestLength];
            System.arraycopy(digest, 0, newDigest, 0, maxDigestLength);
            digest = newDigest;
        }
        return digest;
    }

}
