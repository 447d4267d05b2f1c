package com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels;

import java.util.Collection;

/** A panel that can produce a collection of VirtualizationDirectives.
 */
public interface VirtualizationDirectiveProvider {
    /** Get a collection of virtualization directives which this panel offers
     * the user to virtualize.
     * @return a collection of virtualization directives.
     */
    public Collection<? extends VirtualizationDirective> getVirtualizationDirectives();
}
