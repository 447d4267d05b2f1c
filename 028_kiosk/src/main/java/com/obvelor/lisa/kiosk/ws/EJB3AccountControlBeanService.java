/*
 * Declares the JAX-RPC service that hands out account control ports and reports their endpoint
 * address.
 */
package com.obvelor.lisa.kiosk.ws;

public interface EJB3AccountControlBeanService extends javax.xml.rpc.Service {
    public java.lang.String getEJB3AccountControlBeanPortAddress();

    public com.obvelor.lisa.kiosk.ws.EJB3AccountControlBean getEJB3AccountControlBeanPort() throws javax.xml.rpc.ServiceException;

    /**
     * Returns a port bound to the supplied URL instead of the default address.
     */
    public com.obvelor.lisa.kiosk.ws.EJB3AccountControlBean getEJB3AccountControlBeanPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
