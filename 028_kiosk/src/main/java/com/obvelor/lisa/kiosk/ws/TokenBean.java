package com.obvelor.lisa.kiosk.ws;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface for the token service.
 */
public interface TokenBean extends Remote {
	/**
	 * Gets a new token for the specified user.
	 * 
	 * @param user
	 *            the user to retrieve a token for.
	 * @param password
	 *            the password.
	 * @return the new token.
	 * @throws RemoteException
	 *             if a token could not be issued.
	 */
	public String getNewToken(String user, String password)
			throws RemoteException;

	/**
	 * Releases a previously-granted token.
	 * 
	 * @param token
	 *            the token to release.
	 * @throws RemoteException
	 *             if the token could not be released.
	 */
	public boolean deleteToken(String token) throws RemoteException;
}
