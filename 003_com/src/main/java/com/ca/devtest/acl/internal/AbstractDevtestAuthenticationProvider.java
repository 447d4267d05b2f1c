package com.ca.devtest.acl.internal;

import org.springframework.security.authentication.AuthenticationProvider;

/**
 * Base of the named authentication providers.
 */
public abstract class AbstractDevtestAuthenticationProvider implements AuthenticationProvider {

    private final String name;

    protected AbstractDevtestAuthenticationProvider(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
