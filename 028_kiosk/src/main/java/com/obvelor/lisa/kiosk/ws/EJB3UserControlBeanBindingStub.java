package com.obvelor.lisa.kiosk.ws;

import java.rmi.RemoteException;

/**
 * SOAP client of the EJB3UserControlBean service.
 */
public class EJB3UserControlBeanBindingStub extends BindingStub implements EJB3UserControlBean {

    public EJB3UserControlBeanBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) {
        super(endpointURL, service);
    }

    public String addAddress(String userId, Address address) throws RemoteException {
        return (String) invoke("addAddress", String.class, new Class<?>[] { String.class, Address.class }, userId, address);
    }

    public User addUser(String userId, String password) throws RemoteException {
        return (User) invoke("addUser", User.class, new Class<?>[] { String.class, String.class }, userId, password);
    }

    public User addUserObject(User user) throws RemoteException {
        return (User) invoke("addUserObject", User.class, new Class<?>[] { User.class }, user);
    }

    public boolean deleteAddress(String userId, String addressId) throws RemoteException {
        return ((Boolean) invoke("deleteAddress", Boolean.class, new Class<?>[] { String.class, String.class }, userId, addressId)).booleanValue();
    }

    public boolean deleteUser(String userId) throws RemoteException {
        return ((Boolean) invoke("deleteUser", Boolean.class, new Class<?>[] { String.class }, userId)).booleanValue();
    }

    public User getUser(String userId) throws RemoteException {
        return (User) invoke("getUser", User.class, new Class<?>[] { String.class }, userId);
    }

    public User[] listUsers() throws RemoteException {
        return (User[]) invoke("listUsers", User[].class, new Class<?>[] {  });
    }

    public User resetPassword(String userId) throws RemoteException {
        return (User) invoke("resetPassword", User.class, new Class<?>[] { String.class }, userId);
    }

    public User updateUser(User user) throws RemoteException {
        return (User) invoke("updateUser", User.class, new Class<?>[] { User.class }, user);
    }
}
