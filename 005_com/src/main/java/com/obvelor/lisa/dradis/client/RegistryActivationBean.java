/*
 * Carries a registry activation request, the argument DradisServer.verifyRegistryActivation
 * accepts, and can render its five string fields as JSON. The attached RegistryBean travels with
 * the serialized bean but is left out of the JSON.
 */
package com.obvelor.lisa.dradis.client;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Java bean storage class that represents Registry activation request
 */

public class RegistryActivationBean implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private String machineName = null;
    private String registryName = null;
    private String registryPort = null;
    private String dradisUrl = null;
    private String expireTime = null;
    /**
     * Used only on the Java side; getJsonObject writes no key for it.
     */
    private RegistryBean rb = null;
    
    /**
     * Builds a new JSONObject on each call. putOpt skips null values, so unset fields are absent
     * rather than null: with only machineName and registryPort set, the result has just those two
     * keys. Every value is a string, the port included.
     */
    public JSONObject getJsonObject() {
        JSONObject component = new JSONObject();
 
        component.putOpt("machineName", machineName);
        component.putOpt("registryName", registryName);
        component.putOpt("registryPort", registryPort);
        component.putOpt("dradisUrl", dradisUrl);
        component.putOpt("expireTime", expireTime);

        return component;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public String getRegistryName() {
        return registryName;
    }

    public void setRegistryName(String registryName) {
        this.registryName = registryName;
    }

    public String getRegistryPort() {
        return registryPort;
    }

    public void setRegistryPort(String registryPort) {
        this.registryPort = registryPort;
    }

    public String getDradisUrl() {
        return dradisUrl;
    }

    public void setDradisUrl(String dradisUrl) {
        this.dradisUrl = dradisUrl;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }
    
    public void setRegistryBean(RegistryBean rb){
        this.rb = rb;
    }
    
    public RegistryBean getRegistryBean(){
        return rb;
    }
}
