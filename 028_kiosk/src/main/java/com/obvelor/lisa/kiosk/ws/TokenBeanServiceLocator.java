package com.obvelor.lisa.kiosk.ws;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

/**
 * Makes clients of the TokenBean service at its port address.
 */
public class TokenBeanServiceLocator extends org.apache.axis.client.Service implements TokenBeanService {

    private String portAddress = "http://localhost:8080/itkoExamples/TokenBean";

    public String getTokenBeanPortAddress() {
        return portAddress;
    }

    public void setTokenBeanPortEndpointAddress(String address) {
        portAddress = address;
    }

    public TokenBean getTokenBeanPort() throws ServiceException {
        try {
            return getTokenBeanPort(new URL(portAddress));
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
    }

    public TokenBean getTokenBeanPort(URL portAddress) throws ServiceException {
        return new TokenBeanBindingStub(portAddress, this);
    }
}
