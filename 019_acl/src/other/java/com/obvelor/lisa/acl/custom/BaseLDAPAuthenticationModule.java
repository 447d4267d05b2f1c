/*
 * Checks a user's name and password against an LDAP directory, then asks the test registry which
 * roles that user holds and returns the resulting User. authenticateUser first loads the LDAP
 * settings into the shared fields ldapProps, ldapURL and defaultRole through getLDAPConfigs, and
 * only then runs two callbacks in order: one binds to the directory through authenticateWithLDAP,
 * the other asks the registry for authorizations. In the GUI each callback runs behind a
 * processing dialog; otherwise it runs directly on the caller's thread. Each bad or missing
 * setting goes through errorInLdapConfig, which shows a GUI error when there is a GUI and always
 * throws the unchecked AuthenticationException.
 */
package com.obvelor.lisa.acl.custom;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.ITKOAuthenticationModule;
import com.obvelor.lisa.acl.standards.ITKODefaultUser;
import com.obvelor.lisa.acl.standards.ITKORole;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.TestManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

/**
 * Base authentication module using the LDAP directory as user authentication directory
 */
public class BaseLDAPAuthenticationModule extends ITKOAuthenticationModule {

	// Logs
	private static Logger log = Logger.getLogger("com.obvelor.lisa.acl.custom.BaseLDAPAuthenticationModule");

	// Constants
	private static final String SECURITY_AUTH_LEVEL_SIMPLE = "simple";
	/**
	 * Only "none" and "simple" are accepted for the key below; any other value is rejected as a
	 * config error in authenticateWithLDAP.
	 */
	private static final String SECURITY_AUTH_LEVEL_NONE = "none";
	protected static final String LDAP_INITIAL_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	public static final String LDAP_URL_KEY = "lisa.acl.ldap.ldapUrl";
	public static final String SECURITY_PRINCIPAL_KEY = "lisa.acl.ldap.securityPrincipal";
	public static final String SECURITY_CREDENTIAL_KEY = "lisa.acl.ldap.securityCredential";
	public static final String SECURITY_CREDENTIAL_KEY_ENCRYPT = "lisa.acl.ldap.securityCredential_enc";
	public static final String SECURITY_AUTH_LEVEL_KEY = "lisa.acl.ldap.securityAuthentication";
	/**
	 * "true" selects a subtree search and "false" a one-level search, in any case; any other
	 * value, or none, is a config error.
	 */
	public static final String USER_SEARCH_SCOPE_KEY = "lisa.acl.ldap.userSearchAllDepths";
	public static final String USERNAME_ATTRIBUTE_KEY = "lisa.acl.ldap.usernameAttribute";
	public static final String USER_SEARCH_FILTER_KEY = "lisa.acl.ldap.userSearchFilter";
	public static final String LDAP_CONTEXT_BASE_KEY = "lisa.acl.ldap.baseContext";
	/**
	 * When this key is unset or empty, the referral mode falls back to defaultReferralSupport
	 * ("follow").
	 */
	public static final String LDAP_REFERRAL_SUPPORT_KEY = "lisa.acl.ldap.referralSupport";
	public static final String LISA_DEFAULT_ROLE_KEY = "lisa.acl.ldap.lisaDefaultRole";

	// LDAP parameters
	protected Properties ldapProps;
	/**
	 * Set from the config on each authenticateUser call by getLDAPConfigs, and also shown in the
	 * GUI progress message.
	 */
	protected String ldapURL;

	// Authorizatin parameters
	protected String defaultRole = ITKORole.GUEST.getName();

	// Some default values
	private final String defaultReferralSupport = "follow";


	/**
	 * Returns a default user without any checks when registry security is off. Otherwise it
	 * succeeds only if the LDAP bind and the registry lookup both pass, and any failure ends in an
	 * exception rather than a null return.
	 */
	@Override
	public User authenticateUser(Map<String, String> userInfo) throws RemoteException, AuthenticationException {
		User lisaUser;
		TestRegistry registry = Environment.getTestRegistry();

		// Check for no registry connection
		if (registry == null) {
			throw new AuthenticationException("No connection to registry.");
		}

		// If security not enabled, just return default user
		if (!registry.isSecurityEnabled()) {
			return new ITKODefaultUser();
		}

		// A null or empty map is rejected before the LDAP config is read, so no directory traffic
		// happens for it.
		if (userInfo == null || userInfo.isEmpty()) {
			throw new AuthenticationException("Authentication failed.");
		}

		// A one-element array lets the anonymous callback hand its result back out, because
		// captured locals must be effectively final.
		final User[] userHolder = new User[1];
		final String username = (String) userInfo.get("username");
		final String password = (String) userInfo.get("password");

		// Must run before either callback, since authenticateWithLDAP and the authorization call
		// read ldapProps, ldapURL and defaultRole.
		getLDAPConfigs();

		// Asynch processing. Still in the main thread if not GUI
		ProcessingCallback processingCallback = new ProcessingCallback() {
			public void doCallback(Object userObj) throws Throwable {			
				
				// A blank username fails here, before any connection is opened.
				if ( StrUtil.isEmpty(username)) {
					throw new AuthenticationException("Couldn't authenticate user. [username=<<blank>>]");
				}
	
				// Logs
				if (log.isDebugEnabled())
					log.debug("The unique user name that will be authenticated is  = " + username);
	
				try {
					authenticateWithLDAP(username, password);
				} catch (AuthenticationException ae) {
					if (log.isDebugEnabled())
						log.debug("Authentication error. AuthenticationException: " + ae);
					// Authentication failures, including config errors, pass on unchanged so their
					// message is kept.
					throw ae;
				} catch (Throwable t) {
					// Any other failure, such as the NamingException from a bad password or an
					// unknown user, is wrapped with its cause.
					throw new AuthenticationException("Authenticate failed for user [username=" + username
							+ "] with LDAP", t);
				}
			}
		};
		
		try {
			// Same. Asynch in GUI
			if (LicenseHelper.isGUI()) {
				LisaGuiPanel.doProcessingDialog("Authenticating", TestManager.getLisaFrame(), "Authenticating with LDAP: "+ldapURL, 
						processingCallback, true);
			} else {
				// The argument is null because the callback never reads it.
				processingCallback.doCallback(null);
			}
		} catch (AuthenticationException ae) {
			if (log.isDebugEnabled())
				log.debug("Authentication error. AuthenticationException: " + ae);
			throw ae;
		} catch (Throwable t) {
			// Failures that are not authentication errors become an unchecked RuntimeException.
			throw new RuntimeException(t);
		}
		
		// Reached only when the LDAP bind threw nothing. The registry is asked for the user's
		// "LISA" authorizations, with defaultRole passed in a one-element array.
		ProcessingCallback processingCallback2 = new ProcessingCallback() {
			public void doCallback(Object userObj) throws Throwable {
				
				try {
					// registry call
					userHolder[0] = registry.getAuthorizations(username, "LISA",
							true, new String[] { defaultRole });
	
					// A null answer from the registry counts as an authorization failure rather
					// than returning a null user.
					if (userHolder[0] == null) {
						throw new AuthenticationException("Unable to get user [username=" + username
								+ "] authorized with LISA ACL");
					}
				} catch (AuthenticationException ae) {
					if (log.isDebugEnabled())
						log.debug("Authorization error. AuthenticationException: " + ae);
					throw ae;
				} catch (Exception e) {
					// Any other exception, such as a remote call failure, gets the same
					// authorization message as a null result.
					throw new AuthenticationException("Unable to get user [username=" + username
							+ "] authorized with LISA ACL");
				}

			}
		};
		
		// Same. Asynch in GUI
		try {
			if (LicenseHelper.isGUI()) {
				LisaGuiPanel.doProcessingDialog("Authorizing", TestManager.getLisaFrame(), "Authorizing with LISA ACL for registry: " + registry.getName(), 
						processingCallback2, true);
			} else {
				processingCallback2.doCallback(null);
			}
		} catch (AuthenticationException ae) {
			if (log.isDebugEnabled())
				log.debug("Authorization error. AuthenticationException: " + ae);
			throw ae;
		} catch (Throwable t) {
			throw new RuntimeException(t);
		} 

		lisaUser = userHolder[0];

		return lisaUser;
	}

	/**
	 * Works in two binds on one context. It first binds with the configured service settings to
	 * find the user's distinguished name, then rebinds as that name with the given password.
	 * Returning normally means the password was accepted, and the context is closed on every path.
	 */
	protected void authenticateWithLDAP(String uid, String password) throws NamingException {
		DirContext ctx = null;
		String dn = null;

		// set the properties for connecting with LDAP directory
		Hashtable<String,String> env = new Hashtable<String,String>( 11 );
		env.put( Context.INITIAL_CONTEXT_FACTORY, LDAP_INITIAL_CTX_FACTORY );
		env.put( Context.PROVIDER_URL, ldapURL );
        
		// Referral handling; "follow" unless configured otherwise
		String referralSupport = ldapProps.getProperty(LDAP_REFERRAL_SUPPORT_KEY);
		// For example, an unset key gives Context.REFERRAL = "follow", while "ignore" is passed
		// through as it is.
		env.put(Context.REFERRAL, StrUtil.isEmpty(referralSupport)?defaultReferralSupport:referralSupport);

        String secAuthLevel = ldapProps.getProperty(SECURITY_AUTH_LEVEL_KEY);
        if ( StrUtil.isEmpty(secAuthLevel) ) {
			errorInLdapConfig(SECURITY_AUTH_LEVEL_KEY, secAuthLevel);
		}   
        
		env.put( Context.SECURITY_AUTHENTICATION, secAuthLevel );
        
		if ( SECURITY_AUTH_LEVEL_NONE.equalsIgnoreCase(secAuthLevel) ) {
			env.put( Context.SECURITY_AUTHENTICATION, secAuthLevel );
		}
		else if ( SECURITY_AUTH_LEVEL_SIMPLE.equalsIgnoreCase(secAuthLevel))
        {
            // With "simple" the service bind needs a principal and a credential, and a missing
            // value stops with a config error.
            String secPrincipal = ldapProps.getProperty(SECURITY_PRINCIPAL_KEY);
            if ( StrUtil.isEmpty(secPrincipal) )
                errorInLdapConfig(SECURITY_PRINCIPAL_KEY, secPrincipal);
            env.put( Context.SECURITY_PRINCIPAL, secPrincipal );
            
            String secCredential_enc = ldapProps.getProperty(SECURITY_CREDENTIAL_KEY_ENCRYPT);
            if ( StrUtil.isEmpty(secCredential_enc) )
                errorInLdapConfig(SECURITY_CREDENTIAL_KEY_ENCRYPT, secCredential_enc);
                        
            // decrypt the stored bind credential
            String secCredential = Environment.loadEncryptedProp( ldapProps, null, SECURITY_CREDENTIAL_KEY,  SECURITY_CREDENTIAL_KEY_ENCRYPT, null );
        
        
            if ( StrUtil.isEmpty(secCredential) )
                errorInLdapConfig(SECURITY_CREDENTIAL_KEY, secCredential);
            env.put( Context.SECURITY_CREDENTIALS, secCredential );
        }
		else
			errorInLdapConfig(SECURITY_AUTH_LEVEL_KEY, secAuthLevel, "The valid values are \"none\" or \"simple\"");

		// Config errors thrown inside this block reach the AuthenticationException handler below.
		try
		{
			ctx = new InitialDirContext( env );
            
            /*  GET DATA FROM PROPERTIES FILE */
            // Base context
            String base = ldapProps.getProperty(LDAP_CONTEXT_BASE_KEY);
            if ( StrUtil.isEmpty(base) )
                errorInLdapConfig(LDAP_CONTEXT_BASE_KEY, base);
            
            // user search filter
            String userSearchFilter = ldapProps.getProperty(USER_SEARCH_FILTER_KEY);
            if ( StrUtil.isEmpty(userSearchFilter) )
                errorInLdapConfig(USER_SEARCH_FILTER_KEY, userSearchFilter);
            
            // user name attribute
            String userNameAttribute = ldapProps.getProperty(USERNAME_ATTRIBUTE_KEY);
            // The three values are combined into one filter. For example, "(objectClass=person)"
            // with attribute "uid" gives "(&(objectClass=person)(uid={0}))", and JNDI fills {0}
            // with uid from the filter argument array, escaping it.
            if ( StrUtil.isEmpty(userNameAttribute) )
                errorInLdapConfig(USERNAME_ATTRIBUTE_KEY, userNameAttribute);
            
            // search scope. All sub tree or down one level
            String userSearchScope = ldapProps.getProperty(USER_SEARCH_SCOPE_KEY);
            // For example, "TRUE" passes and later selects SUBTREE_SCOPE, while "yes" is rejected.
            if ( StrUtil.isEmpty(userSearchScope) || ( !userSearchScope.equalsIgnoreCase("true")
                                                       && !userSearchScope.equalsIgnoreCase("false") ) )
                errorInLdapConfig(USER_SEARCH_SCOPE_KEY, userSearchScope);
             
            
			/*  SEARCH USER ON THE LDAP DIRECTORY */
			// Create the LDAP search filter.
			String filter = "(&" + userSearchFilter + "(" + userNameAttribute + "={0}))";
			// Create the search controls
			final SearchControls ctls = new SearchControls();
			// specify the search scope
			ctls.setSearchScope( userSearchScope.equalsIgnoreCase("true")?SearchControls.SUBTREE_SCOPE:SearchControls.ONELEVEL_SCOPE );
			// Return no attributes
			ctls.setReturningAttributes(new String[] {});
            
			// Return the bound object
			ctls.setReturningObjFlag( true );

			// Search for the user. Throw exceptions to concerned classes
			final NamingEnumeration<?> enm = ctx.search( base, filter, new String[]{uid}, ctls );
			
			// If the user is found, login
			if ( enm.hasMore() )
			{
				// Get the SearchResult form the search results enumerator
				SearchResult result = (SearchResult) enm.next();

				// Build the distinguishedName
				dn = result.getNameInNamespace();
				// Only the first result is read here; whether there are more is checked next.
				if ( log.isDebugEnabled() )
					log.debug( "Distinguished name for the user, dn: " + dn );				
			}

			// No match leaves dn null, and a second match also fails, so a name that matches more
			// than one entry can never log in.
			if ( dn == null || enm.hasMore() )
				throw new NamingException( "Authentication failed" );

			// An empty password would result in an unauthenticated bind
			if ( StrUtil.isEmpty(password) )
				throw new NamingException( "Authentication failed" );

			// Now that query the user info for the user and see whether the
			// credentials are correct
			// Set the properties to the search enviroment object
			ctx.addToEnvironment( Context.SECURITY_AUTHENTICATION, SECURITY_AUTH_LEVEL_SIMPLE );
			// These settings replace the service credentials on the same context, so the next
			// directory operation is made as the user.
			ctx.addToEnvironment( Context.SECURITY_PRINCIPAL, dn );
			ctx.addToEnvironment( Context.SECURITY_CREDENTIALS, password );

			// Retrives the user search info which throws exception if
			// authentication failed.
			ctx.lookup( dn );
			// Getting here means the lookup under the user's own name and password did not throw.
			if ( log.isDebugEnabled() )
				log.debug( "Authentication successful" );
		}
		catch ( NamingException ne )
		{
			// Wrong passwords and unknown users both arrive here as NamingException and are thrown
			// on to the callback in authenticateUser.
			if ( log.isDebugEnabled() )
				log.debug( "Authentication error. NamingException: " + ne );

			// Throw the exception for the called functions to handle
			throw ne;
		}
		catch ( com.obvelor.lisa.acl.AuthenticationException ae )
		{
			// Config errors from errorInLdapConfig are unchecked and pass through unchanged
			// instead of being wrapped.
			if ( log.isDebugEnabled() )
				log.debug( "Authentication error. AuthenticationException: " + ae );

			// Throw the exception for the called functions to handle
			throw ae;
		}
	
		catch ( Throwable t )
		{
			// Throw the exception for the called functions to handle
			throw new RuntimeException(t);
		}
		finally
		{
			// Closing here frees the connection on success, on failure and after a config error.
			if ( ctx != null )
				ctx.close();
		}
	}

	/**
	 * Replaces ldapProps on each call with the registry's current authentication properties, and
	 * requires the LDAP URL to be set.
	 */
	protected void getLDAPConfigs() 
	{
		// GET REGISTRY
		TestRegistry tr;
		try
		{
			tr = Environment.getTestRegistry();
			// Get property file
			ldapProps = tr.getAuthenticationConfigProperties();
		}
		catch ( Exception e )
		{
			log.error("Error accessing LDAP configurations", e);
			// The cause is logged here, and the thrown exception carries only the message.
			throw new AuthenticationException("Error accessing LDAP configurations");
		}

		ldapURL = ldapProps.getProperty(LDAP_URL_KEY);
		if ( StrUtil.isEmpty(ldapURL) )
			errorInLdapConfig(LDAP_URL_KEY, ldapURL);
        
		// AUTHORIZATION
		//    it is optional; if not defined we'll use {guest}
		String dRole = ldapProps.getProperty(LISA_DEFAULT_ROLE_KEY);
		// A missing role is only a warning, and defaultRole keeps its current value: the guest
		// role name at first, or a role set by an earlier call on the same instance.
		if ( StrUtil.isEmpty(dRole) )
            warningInLdapConfig(LISA_DEFAULT_ROLE_KEY, dRole);
        else
            defaultRole = dRole;	
	}
	
	/**
	 * Same as the three-argument form with no extra message.
	 */
	private void errorInLdapConfig(String key, String value){
		errorInLdapConfig(key, value, null);

	}
	/**
	 * Never returns normally. In the GUI it shows the bad key and value in a dialog first, then it
	 * always throws, so callers can treat the line after a call as reached only with a valid
	 * value.
	 */
	private void errorInLdapConfig(String key, String value, String msg) {
		if (LicenseHelper.isGUI()) {
			LisaGuiPanel.errorMsg(
					LisaFrame.getInstance(),
					"Error in LDAP config file",
					"Invalid value \"" + value + "\" for key \"" + key + "\"\n in LDAP configs" +
					(msg!=null?" \n" + msg:""));
		}		
		throw new AuthenticationException("Invalid value for key \"" + key + "\" in LDAP configs" + (msg!=null?" \n" + msg:""));
	}
	
	/**
	 * Only logs a warning with the key; unlike errorInLdapConfig, it lets processing go on.
	 */
	private void warningInLdapConfig(String key, String value){
		log.warn("Invalid value for key \"" + key + "\" in LDAP configs" );
	}

}
