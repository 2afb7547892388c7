/*
 * Static helpers that generate a random parameter name and add trimmed, non-empty strings to a
 * caller-supplied Set. The strings come either from a comma-separated list or from a line-based
 * resource, which two private addToSet overloads read line by line, skipping blank and #-comment
 * lines. Duplicates collapse because the results go into a Set.
 */
package com.selnolia.filter.csrf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

public class InitParametersUtil {
    // Generates a random parameter name of max characters wrapped in underscores
    public static final String autoGenParameterName(int max) {
        String qwerty = "qwertyuiopasdfghjklzxcvbnm1234567890";
        // The result is max+2 characters long; a max of 0 or less gives "__".
        Random random = new Random();
        int len = qwerty.length();
        StringBuffer sb = new StringBuffer();
        int index = 0;
        int i;

        sb.append("_");

        for (i = 0; i < max; i++) {
            index = random.nextInt(len);

            sb.append(qwerty.charAt(index));
        }
        
        sb.append("_");

        return sb.toString();
    }

    public static void addAsCommaList(String commaList, Set resultSet) {
        if (commaList == null)
            return;

        // StringTokenizer skips empty tokens between commas, and tokens made only of spaces become
        // empty after trim, so "a, b,, ,c" adds a, b and c.
        StringTokenizer st = new StringTokenizer(commaList, ",");
        String token = null;

        while (st.hasMoreTokens()) {
            token = st.nextToken();

            if (token == null)
                continue;

            token = token.trim();

            if (token.length() <= 0)
                continue;

            resultSet.add(token);
        }
    }

    /**
     * The first stream found wins, in this order: a file at that path, the servlet context, the
     * thread context class loader, then the class loader of object's class. Any null step is
     * skipped, and if nothing is found the set stays unchanged.
     */
    public static void addResourceToSet(
        String resourceName,
        ServletContext context,
        Object object,
        Set resultSet)
        throws IOException {
        if (resourceName == null)
            return;

        InputStream stream = null;

        {
            File file = new File(resourceName);
            if (file.exists()) {
                stream = new FileInputStream(file);
            }
        }

        if (stream == null) {
            if (context != null) {
                stream = context.getResourceAsStream(resourceName);
            }
        }

        if (stream == null) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl != null) {
                stream = cl.getResourceAsStream(resourceName);
            }
        }

        if (stream == null) {
            if (object != null) {
                ClassLoader cl = object.getClass().getClassLoader();

                if (cl != null) {
                    stream = cl.getResourceAsStream(resourceName);
                }
            }
        }

        addToSet(stream, resultSet);
    }

    private static void addToSet(InputStream stream, Set set) throws IOException {
        if (stream == null)
            return;

        BufferedReader reader = null;

        try {
            // Closing the reader in finally also closes the underlying stream.
            reader = new BufferedReader(new InputStreamReader(stream));
            addToSet(reader, set);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                    reader = null;
                } 
                catch (IOException e) {
                    // A failure to close is only logged, so lines already added stay in the set
                    // and the caller sees no exception.
                    CSRFFilter.log.warn(e);
                    reader = null;
                }
                catch (Throwable t){
                    reader = null;
                    throw t;
                }
            }
        }
    }

    private static void addToSet(BufferedReader reader, Set set)
        throws IOException {
        String line = null;

        while ((line = reader.readLine()) != null) {
            line = line.trim();

            if (line.length() <= 0)
                continue;

            // Lines are trimmed first, so an indented # still marks a comment.
            if (line.charAt(0) == '#')
                continue;

            set.add(line);
        }
    }
}
