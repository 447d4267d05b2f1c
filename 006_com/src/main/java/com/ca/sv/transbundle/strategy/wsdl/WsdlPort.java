/*
 * Pairs a WSDL port with a flag saying whether it is supported; both are read-only after
 * construction.
 */
package com.ca.sv.transbundle.strategy.wsdl;

import javax.wsdl.Port;

/**
 * Extended WSDL Port to add supported flag
 */
public class WsdlPort {
    private Port port;
    /**
     * The initializer value is always replaced by the constructor argument.
     */
    private boolean supported = true;

    public WsdlPort(Port port, boolean supported) { 
        this.port = port;
        this.supported = supported;
    }

    public boolean isSupported() {
        return supported;
    }

    public Port getPort() {
        return port;
    }
}
