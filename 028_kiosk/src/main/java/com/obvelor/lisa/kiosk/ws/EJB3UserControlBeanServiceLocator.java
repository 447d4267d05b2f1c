package com.obvelor.lisa.kiosk.ws;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

/**
 * Makes clients of the EJB3UserControlBean service at its port address.
 */
public class EJB3UserControlBeanServiceLocator extends org.apache.axis.client.Service implements EJB3UserControlBeanService {

    private String portAddress = "http://localhost:8080/itkoExamples/EJB3UserControlBean";

    public String getEJB3UserControlBeanPortAddress() {
        return portAddress;
    }

    public void setEJB3UserControlBeanPortEndpointAddress(String address) {
        portAddress = address;
    }

    public EJB3UserControlBean getEJB3UserControlBeanPort() throws ServiceException {
        try {
            return getEJB3UserControlBeanPort(new URL(portAddress));
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
    }

    public EJB3UserControlBean getEJB3UserControlBeanPort(URL portAddress) throws ServiceException {
        return new EJB3UserControlBeanBindingStub(portAddress, this);
    }
}
