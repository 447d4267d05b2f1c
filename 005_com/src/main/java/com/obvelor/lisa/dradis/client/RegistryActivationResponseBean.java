package com.obvelor.lisa.dradis.client;

import java.io.Serializable;

/**
 * Java bean storage class that represents the answer to a Registry activation request
 */

public class RegistryActivationResponseBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String expireTime = null;
    private String signature = null;

    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
