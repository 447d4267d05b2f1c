/*
 * Authenticates the operating-system user against the test registry using a user name and a hashed
 * password instead of a directory. getCredentials builds the credential map either from the local
 * user and host name or from user and password command-line arguments. authenticateUser reads the
 * same two keys and lets the registry decide. When the registry reports security disabled,
 * authenticateUser returns a default user and both getCredentials methods return an empty map. A
 * missing registry throws in all three.
 */
package com.obvelor.lisa.acl.custom;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.IAuthenticationModule;
import com.obvelor.lisa.acl.ISecurityHelper;
import com.obvelor.lisa.acl.ModuleACL;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.ITKODefaultUser;
import com.obvelor.lisa.acl.standards.ITKOSecurityHelper;
import com.obvelor.lisa.acl.utils.Utils;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.TestManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get username for current user and hashed password
 * @see com.obvelor.lisa.acl.IAuthenticationModule
 */
public class OSUserAuthModule implements IAuthenticationModule {
	private static Logger log = LoggerFactory.getLogger(OSUserAuthModule.class); 
	/**
	 * These two keys tie the maps written by getCredentials to the lookups in authenticateUser.
	 */
	private static final String USERNAME_KEY = "username";
	private static final String HASHED_PASSWORD_KEY = "hashedPassword";

	/** {@inheritDoc} */
	@Override
	public User authenticateUser(final Map<String, String> credentials) throws RemoteException {
		final TestRegistry registry = Environment.getTestRegistry();
		if (registry == null) throw new AuthenticationException(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.4"));
		boolean secEnabled = registry.isSecurityEnabled();
		if (!secEnabled) {
			return new ITKODefaultUser(); // base security is disabled just bail
		}
		// make sure we have something to test, if we do not then something is not configured correctly
		if (credentials == null || credentials.isEmpty()) {
			throw new AuthenticationException(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.5"));
		}
		// Lets the anonymous callback pass the registry's user back to this method.
		final User[] userHolder = new User[1];
		ProcessingCallback processingCallback = new ProcessingCallback() {
			public void doCallback(Object o) throws Throwable {
				String username = credentials.get(USERNAME_KEY);
				String hashedPassword = credentials.get(HASHED_PASSWORD_KEY);
				if (!StrUtil.isEmpty(username)) {
					log.debug("The unique user name that will be authenticated is  = {}", username);
					try {
						// The registry performs the actual check; hashedPassword is null if the
						// map has no such key. A null user or a RemoteException both end as an
						// AuthenticationException naming the user, and the RemoteException is kept
						// as cause.
						userHolder[0] = registry.authenticateUser(username, hashedPassword);
						if (userHolder[0] == null) {
							throw new AuthenticationException(ModuleACL.resources.get("autogen.acl.custom.OSUserAuthModule.str.0", username));
						}
					} catch (RemoteException e) {
						throw new AuthenticationException(ModuleACL.resources.get("autogen.acl.custom.OSUserAuthModule.str.0", username), e);
					}
				} else {
					throw new AuthenticationException(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.7"));
				}
			}
		};
		try {

			// In GUI mode the check runs inside a processing dialog tied to the main frame;
			// otherwise it runs directly on the calling thread.
			if (LicenseHelper.isGUI()) {
				LisaGuiPanel.doProcessingDialog(ModuleACL.resources.get("autogen.acl.custom.OSUserAuthModule.str.1"), TestManager.getLisaFrame()
						, ModuleACL.resources.get("autogen.acl.custom.OSUserAuthModule.str.2", registry.getName()), processingCallback, true);
			} else {
				processingCallback.doCallback(null);
			}

		} catch (AuthenticationException e) {
			// AuthenticationException passes through unchanged; every other throwable is wrapped
			// in a RuntimeException.
			throw e;
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}

		return userHolder[0];
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, String> getSavedCredentials() throws RemoteException {
		return null; // not implemented
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, String> getCredentials() throws RemoteException {
		final TestRegistry registry = Environment.getTestRegistry();
		if (registry == null) {
			throw new AuthenticationException(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.4"));
		}
		boolean secEnabled = registry.isSecurityEnabled();
		if (!secEnabled) {
			return Collections.emptyMap(); // base security is disabled, do nothing
		}
		Map<String, String> credentialsMap = new HashMap<String, String>();
		String uName = getDefaultUserName();
		credentialsMap.put(USERNAME_KEY, uName);
		String hashedPassword = null;
		try {
			// The hash is computed from the default user name. If hashing throws, the error is
			// only logged and the map holds just the username key.
			hashedPassword = Utils.hashPassword( uName);
			credentialsMap.put(HASHED_PASSWORD_KEY, hashedPassword);
		} catch ( Exception e) {
			log.error("Couldn't get hashed password.", e);
		}
		return credentialsMap;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, String> getCredentials (String[] commandLineArgs) throws RemoteException {
		final TestRegistry registry = Environment.getTestRegistry();
		if (registry == null) {
			throw new AuthenticationException(ModuleACL.resources.get("autogen.acl.custom.BaseLDAPAuthenticationModule.str.4"));
		}
		boolean secEnabled = registry.isSecurityEnabled();
		if (!secEnabled) {
			return Collections.emptyMap(); // base security is disabled,  do nothing
		}
		Map<String, String> credentialsMap = new HashMap<String, String>();
		String username = null;
		String hashedPassword = null;
		// get command line argument
		CmdLineArgumentSet cmdLineArgumentSet = new CmdLineArgumentSet(Integer.MAX_VALUE, new CmdLineArgument[] {
				CmdLineArgumentSet.USER_ARGUMENT, CmdLineArgumentSet.PASSWORD_ARGUMENT});
		// Arguments other than user and password are ignored instead of rejected.
		cmdLineArgumentSet.setIgnoreExtraArguments(true);
		CmdLineArgumentHandler cmdLineArgumentHandler = new CmdLineArgumentHandler(cmdLineArgumentSet,commandLineArgs,false);
		// If an argument repeats, the last value wins. A failed hash is only logged and leaves
		// hashedPassword null.
		for (CmdLineArgumentHandler.Argument arg = cmdLineArgumentHandler.getNextArgument(); arg != null;
			 arg = cmdLineArgumentHandler.getNextArgument()) {
			CmdLineArgument spec = arg.getArgument();
			if (CmdLineArgumentSet.USER_ARGUMENT.equals(spec)) {
				username = arg.getValueAsString();
			} else if (CmdLineArgumentSet.PASSWORD_ARGUMENT.equals(spec)) {
				try {
					hashedPassword = Utils.hashPassword(  arg.getValueAsString());
				} catch ( Exception e) {
					log.error("Couldn't get hashed password.", e);
				}
			}
		}
		// Both keys are always present, with null values when the matching argument was absent.
		credentialsMap.put(USERNAME_KEY, username);
		credentialsMap.put(HASHED_PASSWORD_KEY, hashedPassword);
		return credentialsMap;

	}
	public static String getDefaultUserName() {
		String defaultUserName;
		try {
			// For user property "builder" on host "ws01" this yields "builder@ws01"; a missing
			// user.name property gives "null@ws01" through string concatenation.
			defaultUserName = "" + System.getProperty("user.name") + "@" + InetAddress.getLocalHost().getHostName() + "";
		} catch (UnknownHostException e) {
			log.debug("Host name unknown. Creating an ID just with system property user.name", e);
			// If the host name cannot be resolved, the plain user.name property is used; it can be
			// null here.
			defaultUserName = System.getProperty("user.name");
		}
		return defaultUserName;
	}

	/** {@inheritDoc} */
	@Override
	public Class<? extends ISecurityHelper> getSecurityHelperClass () {
		// Pairs this module with the standard security helper.
		return ITKOSecurityHelper.class;
	}


}
