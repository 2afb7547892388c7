/*
 * Creates the filter's CSRFValidator from the validator.class.name filter init parameter, by
 * loading the named class through the thread context class loader and calling its no-argument
 * constructor.
 */
package com.selnolia.filter.csrf;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.apache.log4j.Logger;

public class CSRFValidatorUtil {
    private static final Logger log =
        Logger.getLogger(CSRFValidatorUtil.class);

    /**
     * Returns null when the parameter is absent or empty; each load or instantiation failure it
     * catches is logged and rethrown as ServletException.
     */
    static CSRFValidator instantiateValidator(FilterConfig filterConfig)
        throws ServletException {
        CSRFValidator validator = null;
        String name = "validator.class.name";

        String value = filterConfig.getInitParameter(name);

        if (value != null && value.length() > 0) {
            Class clz = null;

            try {
                // The value is trimmed after the length check, so a value of only spaces becomes
                // "" and fails to load, raising ServletException.
                value = value.trim();

                clz = loadClass(value);

                if (log.isDebugEnabled()) {
                    log.debug("clz=" + clz);
                }

                if (clz != null) {
                    // A class that does not implement CSRFValidator fails this cast with a
                    // ClassCastException, which none of the catch blocks handle.
                    validator = (CSRFValidator) clz.newInstance();
                } else {
                    log.warn("Cannot load class=" + value);
                    throw new ServletException("Cannot load class=" + value);
                }
            } catch (ClassNotFoundException e) {
                log.warn(e);
                throw new ServletException(e);
            } catch (InstantiationException e) {
                log.warn(e);
                throw new ServletException(e);
            } catch (IllegalAccessException e) {
                log.warn(e);
                throw new ServletException(e);
            }
        }

        return validator;
    }

    private static Class loadClass(String name) throws ClassNotFoundException {
        return Thread.currentThread().getContextClassLoader().loadClass(name);
    }
}
