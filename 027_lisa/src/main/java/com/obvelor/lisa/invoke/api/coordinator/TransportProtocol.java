/*
 * Describes a transport protocol by name, together with the name and address of a VSE. The
 * constructor sets the TransportProtocol schema location on the inherited attributes.
 */
package com.obvelor.lisa.invoke.api.coordinator;

import com.obvelor.lisa.invoke.api.common.BaseOperation;

/**
 * Serialization of protocol resource
 */
 public class TransportProtocol extends CommonAttributes implements BaseOperation {

    private String name;
    private String vseName;
    private String vseAddress;

    
    public TransportProtocol() {
        super("http://www.w3.org/2001/XMLSchema-instance",
                "http://www.ca.com/lisa/invoke/v2.0 TransportProtocol.xsd",
                null, null);
    }

    
    public String getName() {
        return name;
    }

    
    public void setName(String name) {
        this.name = name;
    }

    
    public String getVseName() {
        return vseName;
    }

    
    public void setVseName(String vseName) {
        this.vseName = vseName;
    }

    
    public String getVseAddress() {
        return vseAddress;
    }

    
    public void setVseAddress(String vseAddress) {
        this.vseAddress = vseAddress;
    }

    
    /**
     * Ignores arguments that are not a TransportProtocol. Copies the inherited attributes and the
     * name only; vseName and vseAddress keep the values this object already had.
     */
    public void copy(Object proto) {
        if (proto instanceof TransportProtocol) {
            super.copy((CommonAttributes)proto);
            this.name = ((TransportProtocol) proto).getName();
        }

    }

    

}
