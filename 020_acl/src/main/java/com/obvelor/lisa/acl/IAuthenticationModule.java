package com.obvelor.lisa.acl;

import java.rmi.RemoteException;
import java.util.Map;

/**
 * An authentication module is also a credentials provider, so one object both supplies credentials
 * and validates them.
 */
public interface IAuthenticationModule extends ICredentialsProvider {
    
    /**
     * Authenticates a user from the given credentials map. It is the responsibility of the
     * authentication module to check the passed in credentials to determine if the user
     * should be authenticated or not.
     * 
     * If the user cannot be authenticated, an AuthenticationException should be thrown
     * stating why.
     * 
     * @param credentialsMap The credentials for the authentication module.
     * @return The User associated with the credentials information.
     */
    public User authenticateUser(Map<String,String> credentialsMap) 
            throws RemoteException, AuthenticationException;
    
    /**
     * This method will get the security helper class associated with this authentication module. 
     * 
     * @return The class of the security helper.
     */
    public Class<? extends ISecurityHelper> getSecurityHelperClass();
}
