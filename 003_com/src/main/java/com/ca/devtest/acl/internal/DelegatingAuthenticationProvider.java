/*
 * Adapts an external authentication module to Spring Security. Username and password tokens become
 * a credentials map, the module checks that map and returns a User, and a new token is built with
 * that User as principal and its authorities. Remote failures from the module come back as Spring
 * authentication service errors.
 */
package com.ca.devtest.acl.internal;

import com.obvelor.lisa.acl.IAuthenticationModule;
import com.obvelor.lisa.acl.ICredentialsProvider;
import com.obvelor.lisa.acl.User;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class DelegatingAuthenticationProvider extends AbstractDevtestAuthenticationProvider {

    /**
     * Does the real credential check; it is set once by the constructor.
     */
    private IAuthenticationModule module;

    public DelegatingAuthenticationProvider(String name, IAuthenticationModule module ){
        super(name);
        this.module = module;
    }

    /**
     * Hands the user name and password to the module (the light workstation's login hands its
     * whole login map, with the registry URL); the authenticated User is the principal.
     */
    @SuppressWarnings("unchecked")
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        Map<String, String> credentials = new HashMap<String, String>();
        // A map credential is copied as it is. Otherwise a two-entry map of name and the
        // credential's string form is built, so a null credential becomes the text "null".
        if (authentication.getCredentials() instanceof Map) {
            credentials.putAll((Map<String, String>) authentication.getCredentials());
        } else {
            credentials.put(ICredentialsProvider.USERNAME_KEY, authentication.getName());
            credentials.put(ICredentialsProvider.PASSWORD_KEY, String.valueOf(authentication.getCredentials()));
        }
        try {
            User user = module.authenticateUser(credentials);
            // The new token keeps the caller's original credentials object, not the map built
            // above.
            return new UsernamePasswordAuthenticationToken(user, authentication.getCredentials(), user.getAuthorities());
        } catch (RemoteException e) {
            // Wrapping keeps the remote cause while Spring handles it as an authentication
            // failure.
            throw new AuthenticationServiceException(e.getMessage(), e);
        }
    }

    public boolean supports(Class<?> authenticationClass) {

        // Only username/password tokens and their subclasses are handled here; other token types
        // are left to other providers.
        return (UsernamePasswordAuthenticationToken.class.isAssignableFrom(authenticationClass));
    }
}
