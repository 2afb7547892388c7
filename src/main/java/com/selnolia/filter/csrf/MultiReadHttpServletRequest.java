/*
 * Wraps a servlet request so that its body can be read more than once. The first getInputStream
 * call drains the container's stream into a byte array. Every call, the first included, then
 * returns a fresh stream over those bytes. getReader decodes the same bytes, so a filter and a
 * servlet can each read the whole body.
 */
package com.selnolia.filter.csrf;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * MultiReadHttpServletRequest keeps the request body, so that every
 * getInputStream() and getReader() reads it again from the start.
 */
public class MultiReadHttpServletRequest extends HttpServletRequestWrapper {
    /**
     * Null until the first getInputStream call; after that it holds the whole body and is reused
     * by every later call.
     */
    private byte[] body;

    public MultiReadHttpServletRequest(HttpServletRequest request) {
        super(request);
    }

    public ServletInputStream getInputStream() throws IOException {
        if (body == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = super.getInputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Reads to end of stream, so the full body is held in memory. An empty body gives a
            // zero-length array, not null, so the container stream is not read again.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            body = out.toByteArray();
        }
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            public int read() throws IOException {
                return in.read();
            }

            public boolean isFinished() {
                // Finished once every buffered byte has been read; an empty body is finished from
                // the start.
                return in.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException();
            }
        };
    }

    public BufferedReader getReader() throws IOException {
        String encoding = getCharacterEncoding();
        if (encoding == null) {
            // With no charset on the request, ISO-8859-1 maps each byte to one char.
            encoding = "ISO-8859-1";
        }
        return new BufferedReader(new InputStreamReader(getInputStream(), encoding));
    }
}
