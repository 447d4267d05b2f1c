/*
 * Holds the service, binding operation and port chosen for one WSDL transaction; WsdlSpecProcessor
 * reads the operation and port from it to build sample request and response content.
 */
package com.ca.sv.transbundle.strategy.wsdl;

import com.ca.sv.transbundle.strategy.SpecInfo;
import com.obvelor.lisa.test.Environment;

import javax.wsdl.BindingOperation;
import javax.wsdl.Service;

/**
 * WSDL Information contains the service & operation
 */

public class WsdlSpecInfo implements SpecInfo {
    private Service service = null;
    private BindingOperation operation = null;
    private WsdlPort port = null;

    public WsdlSpecInfo(BindingOperation operation, Service service, WsdlPort port) { 
        this.service = service;
        this.operation = operation;
        this.port = port;
    }
    
    /**
     * With operation "getQuote", L2W gives "SOAP getQuote" and otherwise "getQuote"; a null
     * operation throws NullPointerException in both branches.
     */
    public String getName() { // for l2w the operation name is prefixed with "SOAP "
        if(Environment.isL2w()) {
            return "SOAP " + getOperation().getName();
        } else {
            return operation.getName();
        }
    }
    
    public Service getService() {
        return service;
    }

    public BindingOperation getOperation() {
        return operation;
    }

    public WsdlPort getPort() {
        return port;
    }
    
}
