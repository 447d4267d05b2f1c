// Stand-in for the VMware vCloud Director Java SDK (com.vmware.vcloud), which no package registry serves: only the members the code calls.
package com.vmware.vcloud.api.rest.schema;

/** A connection of a VM to a network. */
public class NetworkConnectionType {
    private String network;
    private boolean isConnected;
    private String macAddress;
    private IpAddressAllocationModeType ipAddressAllocationMode;

    public void setNetwork(String network) { this.network = network; }

    public void setIsConnected(boolean isConnected) { this.isConnected = isConnected; }

    public void setMACAddress(String macAddress) { this.macAddress = macAddress; }

    public void setIpAddressAllocationMode(IpAddressAllocationModeType mode) { this.ipAddressAllocationMode = mode; }
}
