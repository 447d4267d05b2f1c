package com.obvelor.lisa.acl.standards;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.IAuthenticationModule;
import com.obvelor.lisa.acl.ISecurityHelper;
import com.obvelor.lisa.acl.ModuleACL;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.utils.HashUtils;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.TestManager;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.lisa.test.CredentialsProvider;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.rmi.RemoteException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link IAuthenticationModule} which authenticates users
 * through the test registry.
 *  
 */
public class ITKOAuthenticationModule extends CredentialsProvider implements IAuthenticationModule 
{
	protected static Logger log = LoggerFactory.getLogger(ITKOAuthenticationModule.class);
	public final static String HASHED_PASSWORD_KEY = "hashedPassword";
	
	/**
	 * Authenticates a user with the test registry.  If no user name or password are specified, or the
	 * user fails authentication an {@link AuthenticationException} will be thrown.
	 * 
	 * @return a valid {@link User} in case of authentication success
	 * @throws RemoteException if there was an error communication with the {@link Environment}
	 * @throws AuthenticationException if no user credentials were found
	 */
	@Override
	@SuppressWarnings({ "synthetic-access" })
	public User authenticateUser(final Map<String, String> credentials) throws RemoteException, AuthenticationException 
	{
        // The registry must be checked first: without it the security setting cannot be read at
        // all. The light workstation's login names its registry (registry_url); others use ours.
        final TestRegistry registry = credentials != null && credentials.get("registry_url") != null
            ? RegistryClient.confirmConnect1Try(credentials.get("registry_url")) : Environment.getTestRegistry();
		if (registry == null) 
		{
			throw new AuthenticationException(ModuleACL.resources.get(
                "autogen.acl.custom.BaseLDAPAuthenticationModule.str.4"));
		}

        // With security off, no credentials are needed and the local OS user becomes the default
        // user with full rights.
        if (!registry.isSecurityEnabled()) 
        {
			// Security is disabled: use the default user.
			return new ITKODefaultUser();
		}

		if (credentials == null || credentials.isEmpty()) 
		{
			throw new AuthenticationException(ModuleACL.resources.get(
                "autogen.acl.custom.BaseLDAPAuthenticationModule.str.5"));
		}

		// A one-element array lets the callback, which can only see final locals, hand the user
		// back.
		final User[] retUser = new User[] {null};

        ProcessingCallback procCb = new ProcessingCallback() 
        {
			@Override
			public void doCallback(Object context) throws Throwable 
			{
                String username = credentials.get("username");
                // A missing or null password becomes "" and is still hashed, so the registry
                // always gets a hash, never a raw or null value.
                String pw = credentials.containsKey("password") ? StrUtil.safeString(credentials.get("password")) : "";
                
                // Only the hashed password is passed to the registry
                String hashedPW = HashUtils.hashPassword(pw);

				/* PLEASE NOTE THAT ANY NULL & VALIDATION CHECKS ARE
				 * ALREADY BEEN PERFORMED IN THE CALLING METHOD */
				
				if (!StrUtil.isEmpty(username)) 
				{
					log.debug("The unique user name that will be authenticated is  = {}", username);
					try 
					{
						// A null result from the registry means rejected credentials and is turned
						// into an AuthenticationException.
						retUser[0] = registry.authenticateAndAuthorizeUser(username, hashedPW);
						if (retUser[0] == null) 
						{
                            throw new AuthenticationException(ModuleACL.resources.get(
                                "autogen.acl.standards.ITKOAuthenticationModule.str.0", username), 
                                new javax.naming.AuthenticationException());
						}
					} 
					catch (RemoteException e) 
					{
                        throw new AuthenticationException(ModuleACL.resources.get(
                            "autogen.acl.custom.OSUserAuthModule.str.0", username), e);
					}
				} 
				else 
				{
                    throw new AuthenticationException(ModuleACL.resources.get(
                        "autogen.acl.custom.BaseLDAPAuthenticationModule.str.7"));
				}
			}
		};

		try 
		{
			// In the GUI the callback runs behind a processing dialog; headless it runs directly
			// on this thread.
			if (LicenseHelper.isGUI()) 
			{
                LisaGuiPanel.doProcessingDialog(ModuleACL.resources.get(
                        "autogen.acl.custom.OSUserAuthModule.str.1"), TestManager.getLisaFrame(), 
                        ModuleACL.resources.get(
                            "autogen.acl.custom.OSUserAuthModule.str.2", registry.getName()), 
                            procCb, true);
			} 
			else procCb.doCallback(null);
		} 
		catch (AuthenticationException ae) 
		{
			// AuthenticationException is rethrown unchanged so callers can tell a failed login
			// from other errors.
			log.debug("Authentication error. AuthenticationException: ", ae);
			throw ae;
		} 
		catch (Throwable t) 
		{
			// Any other failure, including a RemoteException that escapes the callback, is wrapped
			// unchecked, so this method never throws it as RemoteException from this path.
			throw new RuntimeException(t);
		}

		return retUser[0];
	}

	/**
	 * static helper function returns the default user that should be used for local running
	 * 
	 * @return String
	 */
	public static String getDefaultUserName() 
    {
		// The JVM's user.name property, i.e. the OS account running this process.
		return System.getProperty("user.name"); //$NON-NLS-1$
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<? extends ISecurityHelper> getSecurityHelperClass() 
	{
		return ITKOSecurityHelper.class;
	}
}
