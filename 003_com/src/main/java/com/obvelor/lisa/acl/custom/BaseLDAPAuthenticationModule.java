/*
 * Authenticates a user name and password against an LDAP directory and then loads that user's
 * authorizations from the test registry. authenticateUser checks the registry and its security
 * flag and calls getLDAPConfigs, which fills the shared fields ldapProps, ldapURL and defaultRole.
 * Only after that does it run two callbacks in turn: LDAP authentication, then registry
 * authorization. Each runs inside a processing dialog in GUI mode and directly otherwise.
 * authenticateWithLDAP reads ldapProps and ldapURL, so it needs getLDAPConfigs to have run first.
 * It searches for the user's entry with the configured service identity, or with none, and then
 * binds as that entry with the user's password. Every configuration problem ends in
 * errorInLdapConfig, which always throws.
 */
package com.obvelor.lisa.acl.custom;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.ModuleACL;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.ITKOAuthenticationModule;
import com.obvelor.lisa.acl.standards.ITKODefaultUser;
import com.obvelor.lisa.acl.standards.shared.ITKORole;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.TestManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

/**
 * Authenticates users against an LDAP server and then authorizes them in the registry.
 */
@SuppressWarnings({"HardCodedStringLiteral"})
public class BaseLDAPAuthenticationModule extends ITKOAuthenticationModule implements LDAPConstants {
	private static Logger log = Logger.getLogger(BaseLDAPAuthenticationModule.class.getName());
	@NonNls
	private static final String SECURITY_AUTH_LEVEL_SIMPLE = "simple";
	@NonNls
	private static final String SECURITY_AUTH_LEVEL_NONE = "none";

	@NonNls
	protected static final String LDAP_INITIAL_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	// Holds the configuration that getLDAPConfigs loads from the registry on every
	// authenticateUser call. It stays null until then, and authenticateWithLDAP reads it without
	// checking.
	protected Properties ldapProps;
	protected String ldapURL;
	
	// Starts as the guest role name and is replaced only by a non-empty configured role. Because
	// it is a field, a role set by an earlier call survives a later call whose configuration
	// leaves the role empty.
	protected String defaultRole = ITKORole.GUEST.getName();
	@NonNls
	private final String defaultReferralSupport = "follow";

	/** {@inheritDoc} */
	@SuppressWarnings({"ThrowCaughtLocally", "SynchronizationOnLocalVariableOrMethodParameter"})
	@Override
	public User authenticateUser(Map<String, String> credentials) throws RemoteException, AuthenticationException {
		final TestRegistry registry = Environment.getTestRegistry();
		if (registry == null) 
			throw new AuthenticationException(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.4"));
		boolean secEnabled = registry.isSecurityEnabled();
		// With security disabled, a default user is returned before credentials or LDAP settings
		// are looked at.
		if (!secEnabled)
			return new ITKODefaultUser(); // base security is disabled just bail
		// make sure we have something to test, if we do not then something is not configured correctly
		if (credentials == null || credentials.isEmpty()) 
			throw new AuthenticationException(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.5"));
		// One-element array so the anonymous authorization callback can hand its result back;
		// captured locals cannot be reassigned from inside it.
		final User[] userHolder = new User[1];
		final String username = credentials.get("username");
		final String password = credentials.get("password");

		// Must run before either callback because it sets ldapURL, which the dialog message below
		// also uses; it throws on unreadable or incomplete configuration.
		getLDAPConfigs();

		// authenticate against LDAP
		ProcessingCallback authenticateCallback = new ProcessingCallback() {
			public void doCallback(Object o) throws Throwable {
				// An empty user name fails before any LDAP traffic. Any failure inside
				// authenticateWithLDAP is rewrapped as an AuthenticationException that names the
				// user and keeps the original as its cause.
				if (StrUtil.isEmpty(username))
					throw new AuthenticationException(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.7"));
				else {
					log.debug("The unique user name that will be authenticated is = '" + username + "'");
					try {				
						authenticateWithLDAP(username, password);
					}
					catch (Throwable t) {
						throw new AuthenticationException(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.6", username), t);
					}
				}
			}
		};
		try {
			if (LicenseHelper.isGUI()) {
				LisaGuiPanel.doProcessingDialog(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.8"), null,
												ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.9", ldapURL),
												authenticateCallback, true);
			} else {
				authenticateCallback.doCallback(null);
			}
		} catch (AuthenticationException e) { 
			// At debug level the full stack is logged. Otherwise the cause chain is flattened into
			// one line; for example, message "M" with a NamingException cause "bad" logs "M
			// javax.naming.NamingException: bad".
			if (log.isDebugEnabled()) {
				log.error("AuthenticationException: ", e);
			} else {
				String msg = e.getMessage();
				Throwable cause = e.getCause();
				while (cause != null) {
					msg += " " + cause.getClass().getName() + ": " + cause.getMessage();
					cause = cause.getCause();
				}
				log.error("AuthenticationException: " + msg);
			}
			throw e; 
		} catch (Throwable t) { 
			// Anything other than an AuthenticationException escapes as an unchecked
			// RuntimeException.
			throw new RuntimeException(t); 
		}

		// authorize user in Lisa
		ProcessingCallback authorizeCallback = new ProcessingCallback() {
			public void doCallback(Object o) throws Throwable {
				try {
					// Authorization is delegated to the registry with the user name, "LISA", true
					// and the default role; a null user counts as failure.
					userHolder[0] = registry.getAuthorizations(username, "LISA", true, new String[] { defaultRole} );
					if (userHolder[0] == null) 
						throw new AuthenticationException(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.11", username));

				} catch (AuthenticationException e) { 
					log.debug("Authorization error. AuthenticationException: ", e);
					throw e; 
				} catch (Exception e) {	
					// Other exceptions are replaced by an AuthenticationException without their
					// cause, so the original detail is not kept here.
					throw new AuthenticationException(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.11", username)); 
				}
			}
		};
		try { 
			if (LicenseHelper.isGUI()) {
				LisaGuiPanel.doProcessingDialog(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.12"), TestManager.getLisaFrame(),
												ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.13", registry.getName()),
												authorizeCallback, true);
			} else {
				authorizeCallback.doCallback(null);
			}
		} catch (AuthenticationException e) { 
			log.debug("Authorization error. AuthenticationException: ", e);
			throw e; 
		} catch (Throwable t) { 
			throw new RuntimeException(t); 
		}

		// Reached only when both callbacks finished without throwing, so this is the registry's
		// non-null user.
		return userHolder[0];
	}


	/**
	 * Authenticates the given UserId/password against LDAP server
	 * @param uid
	 * @param password
	 * @throws NamingException
	 * */
	protected void authenticateWithLDAP(String uid, String password) throws NamingException {
		//password is blank we should throw exception as soon as possible
		if (StrUtil.isEmpty(password))
			throw new javax.naming.AuthenticationException(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.22"));

		// Each required key goes through errorInLdapConfig when empty, and that method always
		// throws, so later code sees non-empty values.
		String base = ldapProps.getProperty("lisa.acl.ldap.baseContext");
		if (StrUtil.isEmpty(base)) errorInLdapConfig("lisa.acl.ldap.baseContext", base);
		
		// Create the search filter
		String userSearchFilter =  ldapProps.getProperty("lisa.acl.ldap.userSearchFilter");
		if (StrUtil.isEmpty(userSearchFilter)) errorInLdapConfig("lisa.acl.ldap.userSearchFilter", userSearchFilter);

		String userNameAttribute =  ldapProps.getProperty("lisa.acl.ldap.usernameAttribute");
		if (StrUtil.isEmpty(userNameAttribute)) errorInLdapConfig("lisa.acl.ldap.usernameAttribute", userNameAttribute);

		String userSearchScope = ldapProps.getProperty("lisa.acl.ldap.userSearchAllDepths");
		// Only "true" or "false", in any case, is accepted; this value later chooses subtree or
		// one-level search scope.
		if (StrUtil.isEmpty(userSearchScope) || (!userSearchScope.equalsIgnoreCase("true") && !userSearchScope.equalsIgnoreCase("false"))) 
			errorInLdapConfig("lisa.acl.ldap.userSearchAllDepths", userSearchScope);

		String referralSupport =  ldapProps.getProperty("lisa.acl.ldap.referralSupport");
		String secAuthLevel = ldapProps.getProperty("lisa.acl.ldap.securityAuthentication");
		if (StrUtil.isEmpty(secAuthLevel)) errorInLdapConfig("lisa.acl.ldap.securityAuthentication",  secAuthLevel);

		// Set up environment for creating ldap connection
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_INITIAL_CTX_FACTORY);
		env.put(Context.PROVIDER_URL, ldapURL);
		env.put(Context.REFERRAL, (StrUtil.isEmpty(referralSupport)?defaultReferralSupport:referralSupport));
		// Stored before the branch; the "none" branch below rewrites the same value, so only
		// "simple" adds principal and credentials.
		env.put(Context.SECURITY_AUTHENTICATION, secAuthLevel);
		
		if(SECURITY_AUTH_LEVEL_NONE.equalsIgnoreCase(secAuthLevel)){
			env.put(Context.SECURITY_AUTHENTICATION, secAuthLevel); //none
		}
		else if(SECURITY_AUTH_LEVEL_SIMPLE.equalsIgnoreCase(secAuthLevel)){
			String secPrincipal = ldapProps.getProperty("lisa.acl.ldap.securityPrincipal");
			if (StrUtil.isEmpty(secPrincipal)) errorInLdapConfig("lisa.acl.ldap.securityPrincipal",  secPrincipal);
			env.put(Context.SECURITY_PRINCIPAL, secPrincipal); // specify the username

			String secCredential_enc = ldapProps.getProperty("lisa.acl.ldap.securityCredential_enc");
			if (StrUtil.isEmpty(secCredential_enc)) errorInLdapConfig("lisa.acl.ldap.securityCredential_enc",  secCredential_enc);

			// The service password comes from Environment.loadEncryptedProp for the plain and _enc
			// keys. The _enc key must be non-empty before this call, and the returned value must
			// be non-empty too.
			String secCredential = Environment.loadEncryptedProp(ldapProps, null, "lisa.acl.ldap.securityCredential", "lisa.acl.ldap.securityCredential_enc", null);
			if (StrUtil.isEmpty(secCredential)) errorInLdapConfig("lisa.acl.ldap.securityCredential",  secCredential);

			env.put(Context.SECURITY_CREDENTIALS, secCredential);       // specify the password
		}
		else{
			// Any level other than none or simple is rejected, with a message listing both allowed
			// values.
			errorInLdapConfig("lisa.acl.ldap.securityAuthentication",  secAuthLevel, 
							ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.14", 
									SECURITY_AUTH_LEVEL_NONE, SECURITY_AUTH_LEVEL_SIMPLE));
		}
		
		// With userSearchFilter "(objectClass=person)" and attribute "uid" this gives
		// "(&(objectClass=person)(uid={0}))". The {0} is filled from the uid argument in
		// ctx.search, which JNDI escapes as filter syntax.
		String filter = "(&" + userSearchFilter + "(" + userNameAttribute + "={0}))";
		
		// Create the search controls
		SearchControls ctls = new SearchControls();

		// Specify the search scope  
		ctls.setSearchScope(userSearchScope.equalsIgnoreCase("true") ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);

		// No attributes are needed, only the entry itself
		ctls.setReturningAttributes(new String[0]);
		// Only the entry's name is used below; no attributes are requested.
		ctls.setReturningObjFlag(true);
		
		DirContext ctx = null;
		DirContext ctxUser = null;
		try {
			// create the initial directory context
			if(log.isDebugEnabled()) 
				dumpHashtable("LDAP Environment:",env);					
			// This first context uses the service identity, or anonymous access, and is used only
			// to find the user's entry.
			ctx = new InitialDirContext(env);
 
			// Search for the LDAP user
			NamingEnumeration<?> enm = ctx.search(base, filter, new String[] {uid}, ctls);
			String dn = null;

			// Check if the user/entry exists, then authenticate it
			try {
				// No match fails with a NamingException. A PartialResultException at this point is
				// rethrown as a NamingException with it as root cause.
				if (!enm.hasMore()) throw new NamingException(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.16"));
			}catch(PartialResultException pre){
				NamingException ne = new NamingException(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.23") + 
										" " + ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.25"));
				ne.setRootCause(pre);
				throw ne;
			}
			
			// Get fully distinguished name for our user
			SearchResult result = (SearchResult)enm.next();
			// getNameInNamespace gives the full distinguished name, which becomes the bind
			// principal below.
			dn = result.getNameInNamespace();
			log.debug("Distinguished name for the user, dn: " + dn);
			
			if(dn == null) throw new NamingException(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.16"));
			try{
				// Make sure there is not another item available.
				if(enm.hasMore()) throw new NamingException(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.26", base, filter));
			}catch(PartialResultException pre){
				if(log.isDebugEnabled()) log.warn(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.24") +
										" " + ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.25"), pre);
				else log.warn(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.24") +
										" " + ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.25"));
			}
			
			// IMPORTANT: Close the DirContext before creating a new one.
			ctx.close();ctx = null;
			
			// A fresh environment binds as the found DN with the user's own password and the same
			// level, referral and URL. Creating the InitialDirContext performs the bind, so a
			// wrong password surfaces as a NamingException there.
			Hashtable<String, String> envUser = new Hashtable<String, String>();
			envUser.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_INITIAL_CTX_FACTORY);
			envUser.put(Context.PROVIDER_URL, ldapURL);
			envUser.put(Context.REFERRAL, (StrUtil.isEmpty(referralSupport)?defaultReferralSupport:referralSupport));
			envUser.put(Context.SECURITY_AUTHENTICATION, secAuthLevel);
			envUser.put(Context.SECURITY_PRINCIPAL, dn);
			envUser.put(Context.SECURITY_CREDENTIALS, password);
			if(log.isDebugEnabled()) dumpHashtable("LDAP User Environment:",envUser);					
			
			ctxUser = new InitialDirContext(envUser);
			log.debug("Authentication successful");
		} finally {
			// ctx was already closed and nulled on the success path; this closes whatever is still
			// open when an exception occurs.
			if(ctx != null) ctx.close();
			if(ctxUser != null) ctxUser.close();
		}
	}

	/** Loads the LDAP configuration from the registry */
	protected void getLDAPConfigs(){
		try {
			// Any failure reading the registry's configuration becomes an AuthenticationException,
			// and the original is only logged.
			ldapProps = Environment.getTestRegistry().getAuthenticationConfigProperties();
		} catch (Exception t) {
			log.error("Error accessing LDAP configurations", t);
			throw new AuthenticationException(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.17"));  
		}
		ldapURL = ldapProps.getProperty("lisa.acl.ldap.ldapUrl");
		// The URL is required, so a missing value throws here before any LDAP work.
		if(StrUtil.isEmpty(ldapURL)) errorInLdapConfig("lisa.acl.ldap.ldapUrl", ldapURL);
		
		// reading default role. If it's not specified, the default role (Guest) will be used
		String dRole =  ldapProps.getProperty("lisa.acl.ldap.lisaDefaultRole");
		// An empty role only logs a warning and leaves defaultRole as it was.
		if (StrUtil.isEmpty(dRole)) warningInLdapConfig("lisa.acl.ldap.lisaDefaultRole",  dRole);
		else defaultRole = dRole;
	}
	
	/** throws an error with message */
	private void errorInLdapConfig(String key, String val) {
		errorInLdapConfig(key, val, null);
	}
	/** throws an error with message */
	private void errorInLdapConfig(String key, String val, String msg) {
		// In GUI mode an error dialog shows value and key first. The extra message, when given, is
		// appended after " \n" in both dialog and exception.
		if(LicenseHelper.isGUI()) LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.18"), 
							ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.20", val, key, (msg != null ? (" \n" + msg + "") : "")));
		// throwing an exception here
		throw new AuthenticationException(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.21", key, (msg != null ? (" \n" + msg + "") : ""))); 
	}
	
	/** logs a warning for an invalid config value */
	private void warningInLdapConfig(String key, String val) {
		// Only the key is logged; the value is not.
		log.warn("Invalid value for key \"" + key + "\" in LDAP configs");
	}
	
	/** Display hashtable values*/
	private void dumpHashtable(String message,Hashtable<?, ?> env){
		// Logs every environment entry at debug level, masking the value of
		// Context.SECURITY_CREDENTIALS. The unchecked cast assumes String keys, which holds for
		// both callers' Hashtable<String, String>.
		log.debug(message);
		@SuppressWarnings("unchecked")
		Enumeration<String> enumKey = (Enumeration<String>)env.keys();
		while(enumKey.hasMoreElements()){
			String key = enumKey.nextElement();
			String val = "******************";
			if(!Context.SECURITY_CREDENTIALS.equals(key))
				val = (String)env.get(key);
			log.debug(key + "=" + val);
		}
	}
}
