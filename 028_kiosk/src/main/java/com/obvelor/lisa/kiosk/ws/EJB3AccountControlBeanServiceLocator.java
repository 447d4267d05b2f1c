package com.obvelor.lisa.kiosk.ws;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

/**
 * Makes clients of the EJB3AccountControlBean service at its port address.
 */
public class EJB3AccountControlBeanServiceLocator extends org.apache.axis.client.Service implements EJB3AccountControlBeanService {

    private String portAddress = "http://localhost:8080/itkoExamples/EJB3AccountControlBean";

    public String getEJB3AccountControlBeanPortAddress() {
        return portAddress;
    }

    public void setEJB3AccountControlBeanPortEndpointAddress(String address) {
        portAddress = address;
    }

    public EJB3AccountControlBean getEJB3AccountControlBeanPort() throws ServiceException {
        try {
            return getEJB3AccountControlBeanPort(new URL(portAddress));
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
    }

    public EJB3AccountControlBean getEJB3AccountControlBeanPort(URL portAddress) throws ServiceException {
        return new EJB3AccountControlBeanBindingStub(portAddress, this);
    }
}
