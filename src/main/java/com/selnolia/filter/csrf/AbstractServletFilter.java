package com.selnolia.filter.csrf;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Passes requests through untouched when they are not accepted or have already been through this
 * filter. Otherwise it hands them to doHttpServletFilter as HTTP types.
 */
public abstract  class AbstractServletFilter implements Filter {
    private static final Logger log = Logger
            .getLogger(AbstractServletFilter.class);

    protected FilterConfig filterConfig;
    
    private String filterName;    
    
    private String reentranceKey;
    
    public void init(FilterConfig filterConfig) throws ServletException {
        if (log.isInfoEnabled()) {
            log.info("> init");
        }
        this.filterConfig = filterConfig;
        filterName = filterConfig.getFilterName();
        // The key includes the filter name, so two differently named filters do not share the
        // re-entrance mark.
        reentranceKey = "filter." + filterName;
        initFromParameters();
    }

    protected void initFromParameters() throws ServletException {
        // for sub-classes only
    }

    public void doFilter(ServletRequest request,
            ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        // if the request must not be touched, pass through
        if (!acceptRequest(request, response)) {
            if (log.isDebugEnabled()) {
                log.debug("pass-through-1: ! acceptRequest");
            }
            chain.doFilter(request, response);
            return;               
        }

        // if the request is re-entrance, pass through
        if (isReentrance(request, response)) {
            if (log.isDebugEnabled()) {
                log.debug("pass-through-2: isReentrance");
            }
            chain.doFilter(request, response);
            return;
        }
       // These casts need an HTTP request and response. With the default acceptRequest, anything
       // else fails here.
       doHttpServletFilter((HttpServletRequest)request, (HttpServletResponse) response, chain);
    }
    
    protected abstract void doHttpServletFilter(HttpServletRequest request,
            HttpServletResponse response,
            FilterChain chain)  throws IOException, ServletException ;

    /**
     * Subclasses can override this method to decide if the request must not be touched at all
     * 
     * @param request
     * @param response
     * @return true to accept the ServletRequest and ServletResponse, false to ignore
     */
    protected boolean acceptRequest(ServletRequest request,
            ServletResponse response) {
        return true;
    }    

    /**
     * 
     * @param request
     * @param response
     * @return true if the request is a re-entrance when it enters the ServletFilter       
     */
    protected boolean isReentrance(ServletRequest request,
            ServletResponse response) {
        // The first pass stores the attribute. A forward or include of the same request finds it
        // and is passed through, so the check runs once per request.
        Object value = request.getAttribute(reentranceKey);
        if ( value != null) {
            return true;
        }
        request.setAttribute(reentranceKey, reentranceKey);
        return false;
    }    
            
    public void destroy() {
        if (log.isInfoEnabled()) {
            log.info("> destroy");
        }
        // Clears state set by init. A later doFilter would need init to run again.
        filterConfig = null;
        filterName = null;
        reentranceKey = null;       
    }

}
