/*
 * Request wrapper that reads the submitted CSRF token once, at construction, and hides the
 * semicolon form of it from the application. In parameter mode the token comes from a request
 * parameter or, for multipart bodies, from scanning the body line by line. Otherwise it is cut
 * from a ";name=value" segment of the URI, and getRequestURI and getPathInfo return paths without
 * that segment. addCSRFToken adds the token to URLs in the configured form, and checkRedirect
 * replaces CR/LF in redirect locations.
 */
package com.selnolia.filter.csrf;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;

/**
 * CSRFHttpServletRequest returns url/location with secondary session id parameter.
 * 
 */
public class CSRFHttpServletRequest extends HttpServletRequestWrapper {
    private static final Logger log = Logger
            .getLogger(CSRFHttpServletRequest.class);

    private String parameterName;

    private String secondarySessionId;

    /**
     * Fixed at construction. It selects parameter or multipart lookup versus semicolon URI
     * handling in every method.
     */
    private boolean parameterStrategy = true;
    
    private CSRFValidator validator;
    
    private boolean checkRedirect = false;
    
    /**
     * Multipart delimiters, set by validateBoundary from the Content-Type.
     */
    private String begBoundary = null;
    
    private String endBoundary = null;
    
    public boolean isCheckRedirect() {
        return checkRedirect;
    }

    public void setCheckRedirect(boolean checkRedirect) {
        this.checkRedirect = checkRedirect;
    }
    
    /**
     * Takes the text after "boundary=" (9 characters). For "multipart/form-data; boundary=xyz"
     * this gives "--xyz" and "--xyz--".
     */
    protected boolean validateBoundary() {
        String contentType = getContentType();
        int boundaryIndex = contentType.indexOf("boundary=");
        if ( boundaryIndex == -1 ) return false;

        begBoundary = contentType.substring(boundaryIndex + 9);
        begBoundary = "--" + begBoundary;
        endBoundary = begBoundary + "--";
        return true;
    }    
    
    /**
     * Reads the body through the given request's stream, so the body is consumed here. Returns the
     * first value line of the first part whose name matches parameterName, ignoring case, or ""
     * when no such part exists or reading fails.
     */
    public String getSecondarySessionIdFromMultipartFormData(HttpServletRequest request) {
        validateBoundary();
        ServletInputStream in = null;
		try {
			
			in = request.getInputStream();
			int lineLength = 0;
			// Lines longer than 8192 bytes come back in several reads, and each read is handled as
			// a separate line.
			byte[] lineBytes = new byte[8192];		
			boolean expectingBlank = false;
			boolean expectingFile = false;
			boolean expectingValue = false;	
			boolean expectingContentType = false;
			String keyName = null;
			String keyValue = null;
			while ( (lineLength = in.readLine(lineBytes, 0, lineBytes.length) ) != -1 ) {
				// Skips the short CRLF line (at most 2 bytes) that follows a part's headers or the
				// end boundary.
				if (lineLength <= 2 && expectingBlank ) {
					expectingBlank = false;
					continue;
				}
				//maybe should use STRUTS's BytesInputStream
                String line = new String(lineBytes, 0, lineLength, "UTF8" );
				
				if (line.startsWith(begBoundary)) {
					expectingFile = false;   
					expectingValue = false;
					expectingContentType = false;						
					expectingBlank = false;
				} else if (line.startsWith(endBoundary)) {
					expectingBlank = true;
					expectingFile = false;
					expectingValue = false;	
					expectingContentType = false;
				} else if (line.startsWith("Content-Disposition")) {
					// The field name is the text between name=" and the next quote; the +6 skips
					// the six characters of name=".
					int begName = line.indexOf("name=\"");
					int endName = line.indexOf("\"", begName +6);
					keyName = line.substring(begName +6, endName);
					
					int begFile = line.indexOf("filename=\"");
					// No filename=" means a plain form field, so its value lines are collected.
					if (begFile == -1) {
						expectingBlank = true;
						expectingValue = true;
					}
					
				} else if (line.startsWith("Content-Type")  ) {
					// A Content-Type header marks a file part, and its content lines are not
					// collected.
					expectingBlank = true;
					expectingFile = true;
				} else if (expectingFile == false) {
					// Drops the two-character line ending that readLine keeps.
					line = line.substring(0, line.length() - 2);
					if ( line != null ) {
					    if ( keyValue == null ) {
					        keyValue = line;
					    } else {
					        // Multi-line values are joined with "\n", although a matching field
					        // returns after its first line.
					        keyValue = keyValue.concat("\n").concat(line);
					    }
					}
					if (keyName.equalsIgnoreCase(parameterName) ) {
						return keyValue;
					}
				}
				// Outside a field value or a file, the collected name and value are cleared before
				// the next line.
				if (!expectingValue && !expectingFile) {
					keyValue = null;
					keyName = null;
				}			
			}
			return "";
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return "";
        
    }

    public CSRFHttpServletRequest(HttpServletRequest request, String parameterName,
            CSRFValidator validator, boolean parameterStrategy) {
        super(request);
        this.parameterName = parameterName;
        this.validator = validator;
        this.parameterStrategy = parameterStrategy;
        // Later calls to getSecondarySessionId return the value stored here, not a fresh read.
        if (parameterStrategy ) {
            String contentType = request.getContentType();
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                secondarySessionId = getSecondarySessionIdFromMultipartFormData(request);
            } else { 
            	secondarySessionId = request.getParameter(this.parameterName);
            }
            if (log.isDebugEnabled()) {
                log.debug("# parameter secondarySessionId=" +
                        secondarySessionId);
            }            
        }
        else {
            // SemiColonUtil collects the removed segment in deletedValue, and parseDeletedValue
            // takes the token from it. The stripped URI is not used here.
            StringBuffer deletedValue = new StringBuffer();
            String uri = request.getRequestURI();
            SemiColonUtil.stripSecondarySessionId(uri, parameterName, deletedValue);            
            secondarySessionId = SemiColonUtil.parseDeletedValue(deletedValue);
            if (log.isDebugEnabled()) {
                log.debug("# semi-colon deletedValue=" +
                        deletedValue);
                log.debug("# semi-colon secondarySessionId=" +
                        secondarySessionId);
            }            
        }
    }

    public String getSecondarySessionId() {
        if (log.isDebugEnabled()) {
            log.debug("CSRF secondarySessionId=" + secondarySessionId);
        }
        return secondarySessionId;
    }

    /**
     * In semicolon mode the token segment is removed, so the application sees the path without it;
     * a null URI stays null.
     */
    public String getRequestURI() {
        String uriString = null;
        if (parameterStrategy) {
            uriString = super.getRequestURI();
        }
        else {
            String value = super.getRequestURI();
            String strippedValue = null;
            if ( value == null) {
                strippedValue = null;
            }
            else {
                StringBuffer deletedValue = new StringBuffer();   
                strippedValue = SemiColonUtil
                    .stripSecondarySessionId(value,
                            parameterName,
                            deletedValue);
            }
            if (log.isDebugEnabled()) {
                log.debug("# semi-colon uri="
                        + value);
                log.debug("# semi-colon strippedURI="
                        + strippedValue);
            }
            // strip out ;_xsid=..   
            uriString = strippedValue;
        }
        if (log.isDebugEnabled()) {
            log.debug("CSRF getRequestURI(), uri=" + uriString);
        }
        return uriString;
    }

    /**
     * Applies the same stripping as getRequestURI to the path info.
     */
    public String getPathInfo() {
        String pathInfo = null;
        if (parameterStrategy) {
            pathInfo = super.getPathInfo();                    
        }
        else {
            String value = super.getPathInfo();
            String strippedValue = null;
            if ( value == null) {
                strippedValue = null;
            }
            else {
                StringBuffer deletedValue = new StringBuffer();
                strippedValue = SemiColonUtil
                    .stripSecondarySessionId(value,
                            parameterName,
                            deletedValue);      
            }
            if (log.isDebugEnabled()) {
                log.debug("# semi-colon pathInfo="
                        + value);
                log.debug("# semi-colon strippedPathInfo="
                        + strippedValue);
            }
            // strip out ;_xsid=..   
            pathInfo = strippedValue;
        }
        if (log.isDebugEnabled()) {
            log
                    .debug("CSRF getPathInfo(), pathInfo=" +
                            pathInfo);
        }
        return pathInfo;
    }
    
    

    /**
     * Delegates to ParameterUtil or SemiColonUtil, matching the form that the constructor reads
     * the token from.
     */
    public String addCSRFToken(String urlString) {
        String newUrlString = urlString; 
        if (parameterStrategy) {
           newUrlString = ParameterUtil.addCSRFParameter(urlString, this, validator, parameterName);            
        }
        else {
            // add ;_xsid=...
            newUrlString =  SemiColonUtil.addCSRFParameter(urlString, this, validator, parameterName);
        }
        if (log.isDebugEnabled()) {
            log.debug("CSRF original urlString=" + urlString);
            log.debug("CSRF newUrlString=" + newUrlString);
        } 
        return newUrlString;
    }
    
    /**
     * SplitResponseUtil replaces CR/LF pairs. A change from the input, compared ignoring case, is
     * only logged, and the cleaned value is returned either way.
     */
    public String checkRedirect(String location) {
        String newLocation = SplitResponseUtil.replaceAllCRLF(location);
        if ( log.isDebugEnabled()) {
            log.debug("location=" + location);
            log.debug("newLocation=" + newLocation);
        }
        if (newLocation.compareToIgnoreCase(location) != 0) {
            log.warn("Location header has CRFL pair, location=" + location);
        } 
        return newLocation;
    }


    
    
}
