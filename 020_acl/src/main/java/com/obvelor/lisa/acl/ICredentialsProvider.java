package com.obvelor.lisa.acl;

import java.rmi.RemoteException;
import java.util.Map;

/**
 * Maps returned by implementations are read with the USERNAME_KEY and PASSWORD_KEY keys.
 */
public interface ICredentialsProvider {
    public static final String USERNAME_KEY = "username";
    public static final String PASSWORD_KEY = "password";
    
    /**
     * Returns the credentials of the user.
     * 
     * @return The user name and password in a map with keys "username" and "password".
     * 
     * @throws RemoteException
     */
    public Map<String,String> getCredentials() throws RemoteException;
    
    /**
     * This method will return the credentials for the given parameters.
     * 
     * @param parameters Arbitrary parameters used to obtain the credentials.
     * @return Credentials for the passed in parameters collection.
     * @throws RemoteException
     */
    public Map<String,String> getCredentials(String[] parameters) throws RemoteException;
    
    /**
     * This method will return the last saved credentials map associated with this 
     * credentials provider.
     * 
     * @return The last saved credentials map.
     * @throws RemoteException
     */
    public Map<String,String> getSavedCredentials() throws RemoteException;
}
