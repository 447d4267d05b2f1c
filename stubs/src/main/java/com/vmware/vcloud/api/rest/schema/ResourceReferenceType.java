// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.api.rest.schema;

/** A reference to a resource (a vApp, a template) held by a virtual data center. */
public class ResourceReferenceType extends ReferenceType {
}
