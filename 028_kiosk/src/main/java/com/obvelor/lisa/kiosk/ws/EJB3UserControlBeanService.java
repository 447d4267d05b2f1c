/*
 * Declares the JAX-RPC service that hands out user control ports and reports their endpoint
 * address.
 */
package com.obvelor.lisa.kiosk.ws;

public interface EJB3UserControlBeanService extends javax.xml.rpc.Service {
    public java.lang.String getEJB3UserControlBeanPortAddress();

    public com.obvelor.lisa.kiosk.ws.EJB3UserControlBean getEJB3UserControlBeanPort() throws javax.xml.rpc.ServiceException;

    /**
     * Returns a port bound to the supplied URL instead of the default address.
     */
    public com.obvelor.lisa.kiosk.ws.EJB3UserControlBean getEJB3UserControlBeanPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
