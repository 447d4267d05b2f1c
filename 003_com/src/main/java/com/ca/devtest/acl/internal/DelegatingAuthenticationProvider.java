package com.ca.devtest.acl.internal;

import com.obvelor.lisa.acl.IAuthenticationModule;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class DelegatingAuthenticationProvider extends AbstractDevtestAuthenticationProvider {

    private IAuthenticationModule module;

    public DelegatingAuthenticationProvider(String name, IAuthenticationModule module ){
        super(name);
        this.module = module;
    }

    /**
     * Always returns null, which Spring Security takes as this provider not deciding; the module
     * is held but not consulted here.
     */
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        return null;
    }

    /**
     * Only username and password tokens, including subclasses of that token type, are offered to
     * this provider.
     */
    public boolean supports(Class<?> authenticationClass) {

        return (UsernamePasswordAuthenticationToken.class.isAssignableFrom(authenticationClass));
    }
}
