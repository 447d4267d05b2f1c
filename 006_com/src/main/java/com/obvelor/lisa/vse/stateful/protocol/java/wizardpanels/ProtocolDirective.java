/*
 * Virtualization directive that pairs a protocol name with a ParameterList of settings. Name and
 * optional mandatory flag go to the superclass; the configuration can be replaced through its
 * setter. toString builds a localized label from the name.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.ParameterList;

public class ProtocolDirective extends VirtualizationDirective {
    private ParameterList configuration;
    
    public ProtocolDirective(String name, ParameterList configuration) {
        super(name);
        this.configuration = configuration;
    }
    
    public ProtocolDirective(String name, ParameterList configuration, boolean mandatory) {
        super(name, mandatory);
        this.configuration = configuration;
    }
            
    public ParameterList getConfiguration() {
        return configuration;
    }
    
    public void setConfiguration(ParameterList configuration) {
        this.configuration = configuration;
    }
    
    @Override
    public String toString() {
        return ModuleVSE.resources.get("autogen.vse.stateful.protocol.java.wizardpanels.VirtualizationDirective.str.1",getName());
    }
}
