/*
 * Maps an LDAP entry to the program's own user type: Spring's standard mapper builds the details
 * first, and they are then wrapped in a UserImpl, which is what callers receive.
 */
package com.ca.devtest.acl.internal;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.UserImpl;

import java.util.Collection;

import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.LdapUserDetailsMapper;

public class LdapUserDetailsContextMapper extends LdapUserDetailsMapper {

    @Override
    public UserDetails mapUserFromContext(DirContextOperations ctx, String username,
                                          Collection<? extends GrantedAuthority> authorities) {

        User user = null;
        UserDetails userDetails = super.mapUserFromContext(ctx, username, authorities);
        // Callers get a User rather than Spring's plain LDAP details object.
        user = new UserImpl(userDetails);
        return user;
    }

}
