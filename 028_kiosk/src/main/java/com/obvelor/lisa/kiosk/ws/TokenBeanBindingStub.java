package com.obvelor.lisa.kiosk.ws;

import java.rmi.RemoteException;

/**
 * SOAP client of the TokenBean service.
 */
public class TokenBeanBindingStub extends BindingStub implements TokenBean {

    public TokenBeanBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) {
        super(endpointURL, service);
    }

    public String getNewToken(String user, String password) throws RemoteException {
        return (String) invoke("getNewToken", String.class, new Class<?>[] { String.class, String.class }, user, password);
    }

    public boolean deleteToken(String token) throws RemoteException {
        return ((Boolean) invoke("deleteToken", Boolean.class, new Class<?>[] { String.class }, token)).booleanValue();
    }
}
