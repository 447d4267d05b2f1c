// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.api.rest.schema;

/** One item (a VM from a template) to put into a vApp. */
public class CompositionItemParamType {
    private ReferenceType source;
    private InstantiationParamsType instantiationParams;

    public void setSource(ReferenceType source) { this.source = source; }

    public void setInstantiationParams(InstantiationParamsType instantiationParams) { this.instantiationParams = instantiationParams; }
}
