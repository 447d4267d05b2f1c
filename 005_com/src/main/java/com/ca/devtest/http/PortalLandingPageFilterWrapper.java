package com.ca.devtest.http;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class PortalLandingPageFilterWrapper extends HttpServletResponseWrapper {

    private static final String ENV_DEVTEST_HOME = "devtest.hostname";
    private static final String ENV_DEVTEST_PORT = "devtest.port";
    private static final String ENV_PROTOCOL = "lisa.portal.url.prefix";
    private static final String COOKIE_KEY = "ca_devtest_landing_url";
    /**
     * A negative max age keeps the cookie only for the browser session and never writes it to
     * disk.
     */
    private static final int MAX_AGE = -1;

    /**
     * Create PortalLandingPageFilterWrapper instance.
     * 
     * @param response original HttpServletResponse object
     */
    public PortalLandingPageFilterWrapper(HttpServletResponse response) {
        // The landing-page cookie is added once, when the wrapper is built, so every wrapped
        // response carries it before anything is written to the body.
        super(response);

        String protocol = System.getProperty(ENV_PROTOCOL, "http://");
        String hostName = System.getProperty(ENV_DEVTEST_HOME, "localhost");
        String port     = System.getProperty(ENV_DEVTEST_PORT, "1507");
        
        if (!protocol.endsWith("://")) {
            protocol += "://";
        }
        
        String portalBaseURL = protocol + hostName + ":" + port;
        
        // add cookie
        addCookie(response, COOKIE_KEY, portalBaseURL, MAX_AGE);
    }

    /**
     * Add a cookie to the response.
     *
     * @param response HttpServletResponse object
     * @param name     name of the cookie
     * @param value    value of the cookie
     * @param maxAge   cookie max age
     */
    private static void addCookie(HttpServletResponse response, String name, String value, int maxAge) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath("/");
        cookie.setMaxAge(maxAge);
        response.addCookie(cookie);
    }
}
