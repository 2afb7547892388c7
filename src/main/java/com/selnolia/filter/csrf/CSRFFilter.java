/*
 * Servlet filter that checks a CSRF token on incoming requests and wraps the response so outgoing
 * URLs carry it. Each request is wrapped in a CSRFHttpServletRequest that extracts the submitted
 * token. Session state, the POST-only setting, the validator result, noCheckSet and checkOnly then
 * choose between the valid, skip and bad paths. Apart from noop and a sendError reply, each path
 * continues the chain with a CSRFHttpServletResponse wrapper. initFromParameters, run from init,
 * fills in the flags, parameter name, validator and noCheckSet that these paths read.
 */
package com.selnolia.filter.csrf;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * <p>
 * CSRFFilter is the selnolia CSRF spec high-level implemenation.
 * </p>
 * <p>
 * Check and inject selnolia CSRF secondary session info to incoming HTTP GET
 * and POST requests. Rules:
 * <ol>
 * <li>Check incoming secondary session info in either a parameter
 * ({@value #DEFAULT_PARAMETER_NAME}) or the ";" extension,
 * &quot;;{@value #DEFAULT_PARAMETER_NAME}&quot;.
 * <ul>
 * <li>if value do not match, fail.</li>
 * </ul>
 * </li>
 * <li>Puts secondary session info
 * {@link CSRFHttpServletRequest#addCSRFToken(String)} into outgoing response
 * through {@link CSRFHttpServletResponse}.</li>
 * </ol>
 * </p>
 * <p>
 * Secondary session info properties
 * <ul>
 * <li>it is used only when the primary session id ( the JSESSIONID cookie) is
 * available. Otherwise it is ignored</li>
 * <li>it is derived from the primary session id</li>
 * </ul>
 * </p>
 * 
 */
public class CSRFFilter extends AbstractServletFilter {
    static final Logger log = Logger
            .getLogger(CSRFFilter.class);

    /**
     * Default name of the token parameter or semicolon path segment. During init it can be
     * replaced by "i" or by request.parameter.name.
     */
    public static final String DEFAULT_PARAMETER_NAME = "_xsid";

    private String parameterName = DEFAULT_PARAMETER_NAME;

    /**
     * Computes and checks tokens. If it is still null after init, each checked request fails with
     * a ServletException from validate.
     */
    private CSRFValidator validator;
    
    /**
     * When true, a failed check ends with HTTP 417 instead of continuing the chain.
     */
    private boolean sendError = false;

    /**
     * When true, a failed check is only logged, and the request proceeds with its session kept.
     */
    private boolean checkOnly = false;    
    
    /**
     * True reads the token from a request parameter or multipart field. False reads it from a
     * ";name=value" path segment.
     */
    private boolean parameterStrategy = false;
    
    /**
     * When true, requests pass straight through with neither a check nor response wrapping.
     */
    private boolean noop = false; // do nothing   
    
    private boolean checkRedirect = false;
    
    private String noCheckListResourceName;
    
    /**
     * Values of the cmd parameter that bypass failure handling. The set is filled from both
     * noCheckList and the noCheckListResourceName resource.
     */
    private Set noCheckSet = new HashSet();
    
    private String noCheckList;
    
    public CSRFFilter() {
        
    }

    @Override
    protected void doHttpServletFilter(HttpServletRequest request,
            HttpServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        // Tested first, so no wrapping or session access happens for noop.
        if (noop) {
            log.warn("CSRF noop=" +noop + ". SKIP");
            chain.doFilter(request, response);
            return;
        }

        // prepare for wrapper
        request.setAttribute("csrfValidator", validator);
        request.setAttribute("csrfParameterName", parameterName);        

        CSRFHttpServletRequest wrappedRequest = null;
        String contentType = request.getContentType();
        // The CSRF wrapper's constructor reads the multipart body stream to find the token, so
        // these requests get a MultiReadHttpServletRequest layer beneath it.
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
           MultiReadHttpServletRequest multiReadRequest = new MultiReadHttpServletRequest(request);
           wrappedRequest = new CSRFHttpServletRequest(multiReadRequest, parameterName, validator, parameterStrategy);
        } else {
           wrappedRequest = new CSRFHttpServletRequest(request, parameterName, validator, parameterStrategy);
        }
        wrappedRequest.setCheckRedirect(checkRedirect);
        // check if session exists
        HttpSession session = wrappedRequest.getSession(false);
        // for bad secondary session id cases
        String secondarySessionId = null;
        // Without a session there is no id to derive a token from. The request takes the valid
        // path with a null token, so the response is still wrapped.
        if (session == null) {
            if (log.isDebugEnabled()) {
                log.debug("no session, SKIP check");
            }
            validSecondarySessionIdReceived(secondarySessionId, wrappedRequest,
                    response, chain);
            return;
        }
        // if session is new, skip the check
        if (session.isNew()) {
            // A new session has not yet reached the client, so no token can be expected back.
            if (log.isDebugEnabled()) {
                log.debug("CSRF session is new, SKIP check");
            }
            validSecondarySessionIdReceived(secondarySessionId, wrappedRequest,
                    response, chain);
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("CSRF has session sid");
        }

        // get secondary session info
        secondarySessionId = wrappedRequest.getSecondarySessionId();
        // when only POST transport is configured, GET requests skip the check
        String value = request.getSession().getServletContext().getInitParameter("csrf.transport.mode.post.only");
        // Boolean.valueOf gives true only for "true" in any case, and a missing parameter counts
        // as false.
        boolean csrfTransportModePostOnly = Boolean.valueOf(value);
        String requestMethodType = request.getMethod();
        // In POST-only mode, GET requests skip the check but still get the response wrapper.
        if("GET".equalsIgnoreCase(requestMethodType) && csrfTransportModePostOnly) {
            validSecondarySessionIdReceived(secondarySessionId, wrappedRequest, response,
                    chain);
            return;
	}
	
        // validate secondary session id
        if (validate(secondarySessionId, session)) {
            if (log.isDebugEnabled()) {
                log.debug("CSRF valid value=" + secondarySessionId);                
            }            
            validSecondarySessionIdReceived(secondarySessionId, wrappedRequest,
                    response, chain);
            return;
        }
        
        String cmd = request.getParameter("cmd");
        // Reached only after a failed check. A listed cmd value gets the wrapped response and
        // keeps its session, and the bypass is logged at info level.
        if ( ( cmd != null ) && ( cmd.length() >0 ) && noCheckSet.contains(cmd) ) {
            log.info("CSRF cmd=" + cmd + " is in noCheckSet. SKIP");
            skipBadSecondarySessionId(wrappedRequest,
                    response, chain);
            return;    
        }
        log.warn("CSRF bad value=" + secondarySessionId);
        // check only
        if (checkOnly) {
            log.warn("CSRF - checkOnly is set. SKIP");
            skipBadSecondarySessionId(wrappedRequest,
                    response, chain);            
        }
        else {            
            // Neither checkOnly nor the cmd bypass applies, so the session is invalidated.
            badSecondarySessionIdReceived(secondarySessionId, wrappedRequest,
                    response, chain);
        }
    }
    
    // bad secondary session id was detected
    // just log something, and filter the response
    private void skipBadSecondarySessionId(CSRFHttpServletRequest wrappedRequest,
            HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The response is wrapped just as on the valid path, and neither the session nor the
        // status is touched.
        boolean wrapResponse = true;        
        ServletResponse finalResponse;
        if ( wrapResponse) {
            finalResponse = new CSRFHttpServletResponse(wrappedRequest,
                    response);
        }
        else {
            finalResponse = response;
        }
        chain.doFilter(wrappedRequest, finalResponse);
    }   

    /**
     * Order matters. parameterStrategy is settled first because it can set parameterName to "i",
     * and request.parameter.name is read afterwards so it overrides both that value and the
     * default.
     */
    protected void initFromParameters() throws ServletException {
        super.initFromParameters();
        String name = null;
        String value = null;
        // parameterStrategy
        name = "parameterStrategy";
        // POST-only mode in the context forces the parameter strategy, ignores the filter's own
        // parameterStrategy value and keeps the default name.
        value = filterConfig.getServletContext()
        	.getInitParameter("csrf.transport.mode.post.only");
	boolean csrfTransportModePostOnly = Boolean.valueOf(value);
        if (csrfTransportModePostOnly) {
            parameterStrategy = true;
        }
        else {        
            value = filterConfig.getInitParameter(name);
            if ((value != null) && (value.length() > 0)) {
                try {
                    // Boolean.valueOf throws nothing here; any value other than "true" (ignoring
                    // case) gives false.
                    parameterStrategy = Boolean.valueOf(value);
                }
                catch (NumberFormatException e) {
                    parameterStrategy = false;
                }
            }
            else {
                // With no parameterStrategy setting, the semicolon strategy stays active and the
                // token name becomes "i".
                parameterName = "i";
            }
            if (log.isDebugEnabled()) {
                log.debug("CSRF parameterStrategy=" + parameterStrategy);
            }
        }
        // parameterName
        name = "request.parameter.name";
        value = filterConfig.getInitParameter(name);
        if ( (value != null) && (value.length() > 0)) {
            // The value "auto" asks InitParametersUtil.autoGenParameterName for a generated name
            // instead of a fixed one.
            if ( value.equals("auto")) {
                value = InitParametersUtil.autoGenParameterName(2);
                if (log.isDebugEnabled()) {
                    log.debug("auto gen request.parameter.name=" + value );
                }
            }
            parameterName = value;            
        }
        if (log.isDebugEnabled()) {
            log.debug("CSRF parameterName=" + parameterName);
        }
        // checkOnly
        name = "checkOnly";
        value = filterConfig.getInitParameter(name);
        if ((value != null) && (value.length() > 0)) {
            try {
                checkOnly = Boolean.valueOf(value);
            }
            catch (NumberFormatException e) {
                checkOnly = false;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("CSRF checkOnly=" + checkOnly);
        }          
        // noop
        name = "noop";
        value = filterConfig.getInitParameter(name);
        if ((value != null) && (value.length() > 0)) {
            try {
                noop = Boolean.valueOf(value);
            }
            catch (NumberFormatException e) {
                noop = false;
            } 
        }   
        if (log.isDebugEnabled()) {
            log.debug("CSRF noop=" + noop);
        }          
        
       try {
            // A null result falls back to DefaultCSRFValidator. An exception is only logged, which
            // leaves validator null so that validate throws later.
            validator = CSRFValidatorUtil.instantiateValidator(filterConfig);
            if (validator == null) {
                validator = new DefaultCSRFValidator();   
            }
            
        }  catch (Exception e) {
            log.error(e, e);
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("CSRF validator=" + validator);                                
            }          
        }
        
        
        
        // noCheckList
        name = "noCheckList";
        value = filterConfig.getInitParameter(name);
        if ((value != null) && (value.length() > 0)) {
            noCheckList = value;          
        }   
        if (log.isDebugEnabled()) {
            log.debug("CSRF noCheckList=" + noCheckList);
        }  

        if ((noCheckList != null) && (noCheckList.length() > 0)) {
            // Entries are added as a comma-separated list. The resource read below adds to the
            // same set, so both sources combine.
            InitParametersUtil.addAsCommaList(noCheckList, noCheckSet);
        }
        
          
        // checkRedirect
        name = "checkRedirect";
        value = filterConfig.getInitParameter(name);
        if ((value != null) && (value.length() > 0)) {
            try {
                checkRedirect = Boolean.valueOf(value);
            }
            catch (NumberFormatException e) {
                checkRedirect = false;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("CSRF checkRedirect=" + checkRedirect);
        }   
        // noCheckListResourceName
        name = "noCheckListResourceName";
        value = filterConfig.getInitParameter(name);
        if ((value != null) && (value.length() > 0)) {
            noCheckListResourceName = value;          
        }   
        if (log.isDebugEnabled()) {
            log.debug("CSRF noCheckListResourceName=" + noCheckListResourceName);
        }  

        if ((noCheckListResourceName != null) && (noCheckListResourceName.length() > 0)) {
            try {
                // An unreadable resource is only logged, and init continues with whatever the set
                // already holds.
                InitParametersUtil.addResourceToSet(noCheckListResourceName, filterConfig.getServletContext(), this, noCheckSet);          
            } catch (IOException e) {
                log.warn(e);
            }                                   
        }          
        
    }

    /**
     * Notifies the ServletFilter about the bad secondary session id received
     * 
     * @param secondarySessionId
     * @param request
     * @param response
     * @param chain
     * @throws IOException
     * @throws ServletException
     */
    protected void badSecondarySessionIdReceived(String secondarySessionId,
            CSRFHttpServletRequest request,
            HttpServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        // getSession(false) means a failed check never creates a session; an existing one is
        // invalidated.
        HttpSession session = request.getSession(false);
        if (session != null) {
            log.warn("CSRF check failed, will invalidate current session.");
            session.invalidate();
        }
        else {
            log.warn("CSRF check failed, no session");
        }
        // Answers with 417 and does not run the rest of the chain.
        if ( sendError) {
            response.sendError(HttpServletResponse.SC_EXPECTATION_FAILED);
        }
        else {
            // Otherwise the request continues with the wrapped response, after its session has
            // been invalidated.
            chain.doFilter(request, new CSRFHttpServletResponse(request, response));
        }

    }

    /**
     * Notifies the ServletFilter about the valid secondary session id received
     * 
     * @param secondarySessionId
     * @param request
     * @param response
     * @param chain
     * @throws IOException
     * @throws ServletException
     */
    protected void validSecondarySessionIdReceived(String secondarySessionId,
            CSRFHttpServletRequest request,
            HttpServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        // wrap the response
        chain.doFilter(request, new CSRFHttpServletResponse(request, response));
    }

    /**
     * Validates given secondary session id
     * 
     * @param secondarySessionId
     * @return true if the given secondary session is valid. Else, false
     */
    protected boolean validate(String secondarySessionId, HttpSession session) throws ServletException {
        // A missing validator is reported as a ServletException rather than treating each request
        // as having a bad token.
        if (validator == null) {
            throw new ServletException("CSRFValidator is null");
        }

        // A request without a token fails without consulting the validator.
        if (secondarySessionId == null) {
            return false;
        }
        return validator.validate(secondarySessionId, session); 
    }
}
