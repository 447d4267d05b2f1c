/*
 * Names the configuration property keys read for LDAP authentication: the server URL, the bind
 * principal and credential, the credential's encrypted form, the authentication level, the user
 * search depth, the username attribute and search filter, the base context, referral handling, and
 * the role given by default.
 */
package com.obvelor.lisa.acl.custom;

public interface LDAPConstants {
    public static final String LDAP_URL_KEY                 = "lisa.acl.ldap.ldapUrl";
    public static final String SECURITY_PRINCIPAL_KEY       = "lisa.acl.ldap.securityPrincipal";
    public static final String SECURITY_CREDENTIAL_KEY      = "lisa.acl.ldap.securityCredential";
    /**
     * The same key as the plain credential, with an "_enc" suffix.
     */
    public static final String SECURITY_CREDENTIAL_ENCRYPT_KEY      = "lisa.acl.ldap.securityCredential_enc";
    public static final String SECURITY_AUTH_LEVEL_KEY      = "lisa.acl.ldap.securityAuthentication";
    public static final String USER_SEARCH_SCOPE_KEY        = "lisa.acl.ldap.userSearchAllDepths";
    public static final String USERNAME_ATTRIBUTE_KEY       = "lisa.acl.ldap.usernameAttribute";
    public static final String USER_SEARCH_FILTER_KEY       = "lisa.acl.ldap.userSearchFilter";
    public static final String LDAP_CONTEXT_BASE_KEY        = "lisa.acl.ldap.baseContext";
    public static final String LDAP_REFERRAL_SUPPORT_KEY    = "lisa.acl.ldap.referralSupport";
    public static final String LISA_DEFAULT_ROLE_KEY        = "lisa.acl.ldap.lisaDefaultRole";
    
}
