package com.obvelor.lisa.kiosk.ws;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface EJB3UserControlBean extends Remote {
	public String addAddress(String userId, Address address) throws RemoteException;

	public User addUser(String userId, String password) throws RemoteException;

	public User addUserObject(User user) throws RemoteException;

	public boolean deleteAddress(String userId, String addressId) throws RemoteException;

	public boolean deleteUser(String userId) throws RemoteException;

	public User getUser(String userId) throws RemoteException;

	public User[] listUsers() throws RemoteException;

	public User resetPassword(String userId) throws RemoteException;

	public User updateUser(User user) throws RemoteException;
}
