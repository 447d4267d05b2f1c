/*
 * Authenticates the local user against the test registry returned by Environment.getTestRegistry.
 * One getCredentials overload builds a credential map from the operating-system user name and
 * host; the other builds it from user and password command-line arguments. Both store their values
 * under "username" and "hashedPassword". authenticateUser reads those same keys and passes them to
 * the registry, inside a processing dialog when a GUI is running and directly otherwise. When the
 * registry reports security as disabled, the credential methods return an empty map and
 * authenticateUser returns a default user without calling registry.authenticateUser.
 */
package com.obvelor.lisa.acl.custom;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.IAuthenticationModule;
import com.obvelor.lisa.acl.ISecurityHelper;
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

import org.apache.log4j.Logger;

public class OSUserAuthModule implements IAuthenticationModule
{
  private static Logger log = Logger.getLogger("com.obvelor.lisa.acl.custom.OSUserAuthModule");

  private static final String USERNAME_KEY = "username";
  private static final String HASHED_PASSWORD_KEY = "hashedPassword";

  @Override
  public User authenticateUser(final Map<String, String> credentials) throws RemoteException
  {
    final TestRegistry registry = Environment.getTestRegistry();
    if (registry == null)
    {
      throw new AuthenticationException("No connection to registry.");
    }
    
    // This test comes before the empty-credentials test because the getCredentials methods return
    // an empty map in this case, and that map would otherwise fail authentication.
    if (!registry.isSecurityEnabled())
    {
      return new ITKODefaultUser();
    }
    
    if(credentials == null || credentials.isEmpty())
    {
      throw new AuthenticationException("Authentication failed.");
    }
    
    // The anonymous callback cannot assign a local variable of this method, so it stores its
    // result in this one-element array, which is read after the callback returns.
    final User[] userHolder = new User[1];
    
    ProcessingCallback processingCallback = new ProcessingCallback()
    {
      public void doCallback(Object object) throws Throwable
      {
        String username = credentials.get(USERNAME_KEY);
    	String hashedPassword = credentials.get(HASHED_PASSWORD_KEY);
    	
    	// Only the user name is required; the hash may be null and is passed to the registry
    	// unchanged.
    	if(StrUtil.isEmpty(username))
        {
          throw new AuthenticationException("Couldn't authenticate user. [username=<<blank>>]");
        }
        
        if(log.isDebugEnabled()) log.debug("The unique user name that will be authenticated is  = " + username);
        
        try
        {
          // this is where the authentication happens. this should send an authentication requests 
          // over to the registry
          userHolder[0] = registry.authenticateUser(username, hashedPassword);
          // A null user from the registry is treated the same as a rejected login.
          if(userHolder[0] == null)
          {
            throw new AuthenticationException("Couldn't authenticate user. [username=" + username + "]");
          }
        }
        catch (RemoteException re)
        {
          // A remote failure is reported as an authentication failure, with the RemoteException
          // kept as its cause.
          throw new AuthenticationException("Couldn't authenticate user. [username=" + username + "]", re);
        }
      }
    };
    
    try
    {
      // With a GUI, the same callback runs through the processing dialog, whose message includes
      // the registry name. Otherwise it runs on the calling thread with a null argument, which the
      // callback ignores.
      if (LicenseHelper.isGUI())
      {
        // handling the processing in a UI thread
        LisaGuiPanel.doProcessingDialog("Authenticating with Registry", TestManager.getLisaFrame(), "Authenticating with Registry: " + registry.getName(), processingCallback, true);
      }
      else
      {
        // handling the processing in a command line thread
        processingCallback.doCallback(null);
      }
    }
    catch (final AuthenticationException ae)
    {
      // Rethrown unchanged so callers see the authentication failure itself; any other Throwable
      // from the callback or the dialog is wrapped in a RuntimeException below.
      throw ae;
    }
    catch (final Throwable thr)
    {
      throw new RuntimeException(thr);
    }
    
    // On the direct path this is non-null whenever no exception was thrown, because the callback
    // either sets it or throws.
    return userHolder[0];
  }
  
  
  public Map<String, String> getSavedCredentials() throws RemoteException
  {
    return null;
  }
  
  
  @Override
  public Map<String, String> getCredentials() throws RemoteException
  {
    final TestRegistry registry = Environment.getTestRegistry();
    if (registry == null)
    {
      throw new AuthenticationException("No connection to registry.");
    }
    
    if (!registry.isSecurityEnabled())
    {
      return Collections.emptyMap();
    }
    
    Map<String, String> credentialsMap = new HashMap<String, String>();
    
    // The user name has the user@host form built by getDefaultUserName, for example "tester@lab1".
    String uName = getDefaultUserName();
    credentialsMap.put(USERNAME_KEY, uName);
    
    // the password hash is derived from the user name
    String hashedPassword = null;
	try
	{
      // The value hashed is the user name itself, so this map carries no password typed by the
      // user. If hashing throws, the error is logged and the hashedPassword key is left out, so
      // authenticateUser later reads null for it.
      hashedPassword = Utils.hashPassword(uName);
	  credentialsMap.put(HASHED_PASSWORD_KEY, hashedPassword);
	}
	catch (Exception e)
	{
      log.error("Couldn't get hashed password.", e);
	}
	
    return credentialsMap;
  }
  
  @Override
  public Map<String, String> getCredentials(final String[] commandLineArgs) throws RemoteException 
  {
    final TestRegistry registry = Environment.getTestRegistry();
    if (registry == null)
    {
      throw new AuthenticationException("No connection to registry.");
    }
    
    if (!registry.isSecurityEnabled())
    {
      return Collections.emptyMap();
    }
    
    Map<String, String> credentialsMap = new HashMap<String, String>();

    String username = null;
    String hashedPassword = null;
	  
    // read all of the command arguments for user id and password
    CmdLineArgumentSet cmdLineArgumentSet = new CmdLineArgumentSet(Integer.MAX_VALUE, new CmdLineArgument[]{ CmdLineArgumentSet.USER_ARGUMENT, CmdLineArgumentSet.PASSWORD_ARGUMENT });
    // Arguments other than user and password are skipped, so the handler can be given the
    // program's full argument list.
    cmdLineArgumentSet.setIgnoreExtraArguments(true);
    CmdLineArgumentHandler cmdLineArgumentHandler = new CmdLineArgumentHandler(cmdLineArgumentSet, commandLineArgs, false);
    CmdLineArgumentHandler.Argument arg = cmdLineArgumentHandler.getNextArgument();
	  
    // Walks every parsed argument in order; if an argument appears more than once, the last value
    // wins.
    while (arg != null)
    {
      CmdLineArgument argument = arg.getArgument();
      if (CmdLineArgumentSet.USER_ARGUMENT.equals(argument))
      {
        username = arg.getValueAsString();
      }
      else if (CmdLineArgumentSet.PASSWORD_ARGUMENT.equals(argument))
      {
        // hash the password
        try
        {
          // Only the hash is kept and the plain password is not stored in the map; if hashing
          // throws, the hash stays null.
          hashedPassword = Utils.hashPassword(arg.getValueAsString());
        }
        catch (Exception e)
        {
          log.error("Couldn't get hashed password.", e);
        }
      }
      
      arg = cmdLineArgumentHandler.getNextArgument();
    }
	  
    // Both keys are always present, with null values for any argument that was missing. A missing
    // user argument makes authenticateUser fail with the blank-username error.
    credentialsMap.put(USERNAME_KEY, username);
    credentialsMap.put(HASHED_PASSWORD_KEY, hashedPassword);
      
    return credentialsMap;
  }
  
  public static String getDefaultUserName() 
  {
    String defaultUserName = null;
    
    try
    {
      // Joins the JVM's user.name property and the local host name with "@", for example
      // "tester@lab1".
      defaultUserName = System.getProperty("user.name") + "@" + InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException uhe)
    {
      if(log.isDebugEnabled()) log.debug("Host name unknown. Creating an ID just with system property user.name", uhe);
      // Falls back to the bare user name when the local host name cannot be resolved.
      defaultUserName = System.getProperty("user.name");
    }
    return defaultUserName;
  }
  
  public Class<? extends ISecurityHelper> getSecurityHelperClass()
  {
    // Returns the helper class rather than an instance, so creating the helper is left to the
    // caller.
    return ITKOSecurityHelper.class;
  }
}
