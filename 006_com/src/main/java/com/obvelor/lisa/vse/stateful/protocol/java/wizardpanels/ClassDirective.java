package com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels;

/**
 * Refers to the virtualization of a whole
 * class of Java objects.
 */
public class ClassDirective extends VirtualizationDirective {

    public ClassDirective(String name) {
        super(name);
    }

    /**
     * The mandatory flag is passed straight to VirtualizationDirective.
     */
    public ClassDirective(String name, boolean mandatory) {
        super(name, mandatory);
    }

}
