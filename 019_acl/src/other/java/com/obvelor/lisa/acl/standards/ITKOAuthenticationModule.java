/*
 * Authenticates users against the test registry taken from Environment, and gathers credentials
 * from a login dialog, from command-line arguments or from persistent preferences. Every public
 * method except getSecurityHelperClass first fetches the registry and throws
 * AuthenticationException when there is none. When the registry reports security disabled, the
 * credential methods return an empty map and authenticateUser returns an ITKODefaultUser. With
 * security on, the credential methods build a map with "username" and "password" keys, which is
 * the shape authenticateUser reads. It passes the password value through Utils.hashPassword and
 * asks the registry to authenticate and authorize the user. Between runs, the username and an
 * AES-encrypted password persist in preferences, and only the login-dialog path writes them.
 */
package com.obvelor.lisa.acl.standards;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.IAuthenticationModule;
import com.obvelor.lisa.acl.ISecurityHelper;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.utils.Utils;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.LoginDialog;
import com.obvelor.lisa.gui.TestManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.Component;
import java.awt.Frame;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The default LISA Authentication Module.
 */
public class ITKOAuthenticationModule implements IAuthenticationModule {
	/**
	 * Logger for this class.
	 */
	private static Logger log = Logger.getLogger(ITKOAuthenticationModule.class.getName());

	/**
	 * Public map key for the hashed password in the credentials map.
	 */
	public static final String HASHED_PASSWORD_KEY = "hashedPassword";

	/**
	 * Preference key for username.
	 */
	private static final String SAVED_USERNAME = "ITKOAuthenticationModule.username";

	/**
	 * Preference key for hashed password.
	 */
	private static final String SAVED_ENCRYPTED_HASHED_PASSWORD = "ITKOAuthenticationModule.password";
	
	/**
	 * @see com.obvelor.lisa.acl.IAuthenticationModule#authenticateUser(Map)
	 */
	public User authenticateUser(Map<String, String> credentials) 
	throws RemoteException, AuthenticationException {
		// get registry server stub
		final TestRegistry registry = Environment.getTestRegistry();

		// AuthenticationException is thrown here and in methods that declare only RemoteException,
		// so for this to compile it must be unchecked or a RemoteException subtype.
		if (registry == null) {
			throw new AuthenticationException("No connection to registry.");
		}

		User user = null;

		// With security off the credentials are never read, so even a null map yields the default
		// user.
		if (registry.isSecurityEnabled() == false) {
			user = new ITKODefaultUser();			
		} else {
			// no credentials
			if ((credentials == null) || (credentials.isEmpty() == true)) {
				// A null or empty map is rejected before any registry call; a map holding only
				// unrelated keys passes this check and fails later on the blank username.
				throw new AuthenticationException("Authentication failed.");
			}

			// A one-element array lets the anonymous callback hand its result back, because locals
			// captured by an inner class cannot be reassigned inside it.
			final User[] userHolder = new User[1];
			
			ProcessingCallback processingCallback = new ProcessingCallback() {

				// Reads "username", then passes the "password" value through Utils.hashPassword;
				// when that key is absent it hashes the empty string instead, so a username-only
				// map still reaches the registry.
				public void doCallback(Object d) throws Throwable {
					// Get user's name
					String username = credentials.get("username");

					// value is hashed password
					String hashedPassword = Utils.hashPassword(credentials.containsKey("password")?StrUtil.safeString(credentials.get("password")):"");

					// A null or empty username fails here without contacting the registry, and the
					// message shows <<blank>> in place of the name.
					if (!StrUtil.isEmpty(username)) {
						if (log.isDebugEnabled()) {
							log.debug("The unique user name that will be authenticated is  = " + username);
						}
				
						try {
							// The registry reports a bad username or password by returning null,
							// so null is turned into an exception; otherwise userHolder would stay
							// null and the method would return null as if it had succeeded.
							userHolder[0] = registry.authenticateAndAuthorizeUser(username, hashedPassword);
							if(userHolder[0] == null){
								throw new AuthenticationException("Invalid username or password.");
							}
						} catch (RemoteException ex) {
							// Transport failures are rewrapped with the username while keeping the
							// original cause.
							throw new AuthenticationException("Couldn't authenticate user. [username="+username+"]", ex);
						}
					} else {
						throw new AuthenticationException("Couldn't authenticate user. [username=<<blank>>]");
					}
				}
			};

			// Authenticate/authorize the user.
			try {
				// In the GUI the callback runs under a processing dialog titled with the registry
				// name; otherwise it runs on this thread. user is read from userHolder after this
				// call, so the callback must have finished by the time doProcessingDialog returns.
				if (LicenseHelper.isGUI()) {
					LisaGuiPanel.doProcessingDialog("Authenticating with Registry", TestManager.getLisaFrame(),"Authenticating with Registry: "+registry.getName(), processingCallback, true);
				} else {
					processingCallback.doCallback(null);
				}
				user = userHolder[0];
			} catch (AuthenticationException ex) {
				// An AuthenticationException is logged at debug level and rethrown unchanged.
				// Because doCallback declares Throwable, any other failure is wrapped in a
				// RuntimeException.
				if (log.isDebugEnabled()) {
					log.debug("Authentication error. AuthenticationException: "+ex);
				}
				throw ex;
			} catch (Throwable ex){
				throw new RuntimeException(ex);
			}
		}

		return user;
	}

	/**
	 * @see com.obvelor.lisa.acl.IAuthenticationModule#getSavedCredentials()
	 */
	public Map<String, String> getSavedCredentials() throws RemoteException {
		// get registry server stub
		final TestRegistry registry = Environment.getTestRegistry();

		if (registry == null) {
			throw new AuthenticationException("No connection to registry.");
		}

		if (registry.isSecurityEnabled() == false) {
			// This is the immutable empty map, so callers cannot add entries to it.
			return Collections.emptyMap();
		} else {
			// Both keys are always present. Each is null when nothing was saved, and "password" is
			// also null when decryption fails.
			Map<String, String> credentialsMap = new HashMap<String, String>();

			String username = getSavedUsername();
			credentialsMap.put("username", username);
			
			String hashedPassword = getSavedHashedPassword();			
			credentialsMap.put("password", hashedPassword);

			return credentialsMap;
		}
	}

	/**
	 * Store user name
	 */
	private static void saveUsername(String username) {
		// A null name clears the stored entry instead of storing null.
		if (username != null) {
			LisaPrefs.setPersistentPref(SAVED_USERNAME, username);
		} else {
			LisaPrefs.removePersistentPref(SAVED_USERNAME);
		}
	}

	/**
	 * Get saved user name
	 */
	private static String getSavedUsername() {
		// Returns null when nothing is stored; the cast requires the stored preference to be a
		// String.
		return (String)LisaPrefs.getPersistentPref(SAVED_USERNAME);
	}
	
	/**
	 * Store hashed password
	 */
	private static void saveHashedPassword(String password) {
		// The hashed password is AES-encrypted before storage. If encryption throws, the error is
		// only logged and any previously saved value stays in place.
		if (password != null) {
			try {
				String encryptedPassword = AESCrypto.encrypt(password, "UTF-8");
				
				LisaPrefs.setPersistentPref(SAVED_ENCRYPTED_HASHED_PASSWORD, encryptedPassword);
			} catch (Exception ex) {
				log.error("Couldn't encrypt hashed password.", ex);
			}
		} else {
			// A null password removes the entry; getCredentials relies on this to forget the
			// password when remember-me is off.
			LisaPrefs.removePersistentPref(SAVED_ENCRYPTED_HASHED_PASSWORD);
		}
	}
	
	/**
	 * Get saved hashed password
	 */
	private static String getSavedHashedPassword() {
		try {
			String encryptedHashedPassword = (String)LisaPrefs.getPersistentPref(SAVED_ENCRYPTED_HASHED_PASSWORD);
			
			// A missing entry returns null without calling decrypt. Any exception from the read,
			// the cast or the decryption is logged and also gives null, so callers cannot tell a
			// failure from an absent password.
			if (encryptedHashedPassword == null) {
				return null;
			}
			
			return AESCrypto.decrypt(encryptedHashedPassword, "UTF-8");
		} catch (Exception ex) {
			log.error("Couldn't decrypt hashed password.", ex);
		}
		
		return null;
	}
	
	/**
	 * @see com.obvelor.lisa.acl.IAuthenticationModule#getCredentials()
	 */
	public Map<String, String> getCredentials() throws RemoteException {
		// get registry server stub
		final TestRegistry registry = Environment.getTestRegistry();

		if (registry == null) {
			throw new AuthenticationException("No connection to registry.");
		}

		if (registry.isSecurityEnabled() == false) {
			return Collections.emptyMap();
		} else {
			// The dialog is prefilled with the saved username and owned by the frame from
			// getOwnerFrame.
			LoginDialog loginDialog = new LoginDialog(getOwnerFrame(), getSavedUsername());

			SwingMisc.showDialogBox(loginDialog);

			// Cancel returns null, which differs from the empty map returned when security is off,
			// so callers have to handle both.
			if (loginDialog.isCanceled() == true) {
				return null;
			}

			Map<String, String> credentialsMap = new HashMap<String, String>();
			String username = loginDialog.getUsername();
			credentialsMap.put("username", username);
			
			// value is hashed password but key is "password"
			String password = null;
			
			try {
				// If reading the password throws, the error is logged and the map has no
				// "password" key; authenticateUser then hashes the empty string.
				password = loginDialog.getPassword();
				credentialsMap.put("password", password);
			} catch (Exception ex) {
				log.error("Couldn't get hashed password.", ex);
			}
			
			// The username is saved in both branches so the next dialog is prefilled. Only the
			// password depends on remember-me, and with remember-me a null password from a failed
			// read clears the stored one.
			if (loginDialog.isRememberMe()) {
				saveUsername(username);
				saveHashedPassword(password);
			} else {
				saveUsername(username);
				saveHashedPassword(null);
			}

			return credentialsMap;
		}
	}
	
	/**
	 * @see com.obvelor.lisa.acl.IAuthenticationModule#getCredentials(java.lang.String[])
	 */
	public Map<String, String> getCredentials(String[] commandLineArgs) throws RemoteException {
		// get registry server stub
		final TestRegistry registry = Environment.getTestRegistry();

		if (registry == null) {
			throw new AuthenticationException("No connection to registry.");
		}

		if (registry.isSecurityEnabled() == false) {
			return Collections.emptyMap();
		} else {
			Map<String, String> credentialsMap = new HashMap<String, String>();
			
			String username = null;
			
			// hashed password
			String password = null;
			
			// Only the user and password arguments are declared in the set, and extra arguments
			// are marked to be ignored.
			CmdLineArgumentSet cmdLineArgumentSet = new CmdLineArgumentSet(Integer.MAX_VALUE, new CmdLineArgument[] { CmdLineArgumentSet.USER_ARGUMENT, CmdLineArgumentSet.PASSWORD_ARGUMENT });
			cmdLineArgumentSet.setIgnoreExtraArguments(true);
			CmdLineArgumentHandler cmdLineArgumentHandler = new CmdLineArgumentHandler(cmdLineArgumentSet, commandLineArgs, false);

			// Each match overwrites its variable, so if an option is given twice, the later value
			// is the one kept.
			for (CmdLineArgumentHandler.Argument arg = cmdLineArgumentHandler.getNextArgument(); arg != null; arg = cmdLineArgumentHandler.getNextArgument()) {
				CmdLineArgument spec = arg.getArgument();

				if (CmdLineArgumentSet.USER_ARGUMENT.equals(spec)) {
					username = arg.getValueAsString();
				} else if (CmdLineArgumentSet.PASSWORD_ARGUMENT.equals(spec)) {
					try {
						password = arg.getValueAsString();
					} catch (Exception ex) {
						log.error("Couldn't get hashed password.", ex);
					}
				}
			}
			
			// An option that never appeared leaves null under its key; passing only the user
			// option, for example, yields a "password" key mapped to null.
			credentialsMap.put("username", username);
			
			// this is hashed password but key is "password"
			credentialsMap.put("password", password);

			return credentialsMap;
		}
	}

	/**
	 * Gets default user's username.
	 *
	 * @return The default user's username.
	 */
	public static String getDefaultUserName() {
		// Reads the JVM's user.name system property, which holds the operating-system account
		// running the process.
		return System.getProperty("user.name");
	}

	/**
	 * Gets the LISA frame, or the shared owner frame if there is no LISA frame.
	 * 
	 * @return The owner frame.
	 */
	private static Frame getOwnerFrame() {
		// Get owner frame
		Component owner = LisaFrame.getMe();
		if (owner == null) {
			owner = SwingMisc.getSharedOwnerFrame();
		}

		// The cast requires whichever component was chosen to be a Frame; any other component type
		// raises ClassCastException.
		return (Frame)owner;
	}

	/**
	 * Gets the class of the SecurityHelper for this module.
	 * @return The class.
	 */
	public Class<? extends ISecurityHelper> getSecurityHelperClass() {
		// Returns the class rather than an instance, so the caller decides when to construct the
		// helper.
		return ITKOSecurityHelper.class;
	}

}
