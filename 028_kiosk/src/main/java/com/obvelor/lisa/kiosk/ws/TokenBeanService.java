/*
 * Declares the JAX-RPC service that hands out token service ports, either at the default endpoint
 * address or at a supplied URL.
 */
package com.obvelor.lisa.kiosk.ws;

public interface TokenBeanService extends javax.xml.rpc.Service {
    public java.lang.String getTokenBeanPortAddress();

    public com.obvelor.lisa.kiosk.ws.TokenBean getTokenBeanPort() throws javax.xml.rpc.ServiceException;

    public com.obvelor.lisa.kiosk.ws.TokenBean getTokenBeanPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
