/*
 * Describes one VSE session: its id, creation and modification times as strings, transaction
 * count, client id, last request, a collection of response info and a name. It is serialized under
 * the VseSessionInfo schema, which both constructors set. The seven-argument constructor fills
 * everything except the response info collection, which is added later through
 * setResponseInfoList. copy takes every field, inherited attributes included, from another
 * VseSessionInfo.
 */
package com.obvelor.lisa.invoke.api.coordinator;

import com.obvelor.lisa.invoke.api.common.BaseOperation;

import java.util.Collection;

/**
 * Serialization of vse session info object
 */
 public class VseSessionInfo extends CommonAttributes implements BaseOperation {

    private String sessionId;
    private String createdOn;
    private String modifiedOn;
    /**
     * A boxed Long that starts null with the no-argument constructor and may be set to null;
     * unboxing it while null throws NullPointerException.
     */
    private Long txnCount;
    private String clientId;
    private String lastRequest;
    /**
     * Not a constructor parameter, so it stays null until setResponseInfoList is called; the given
     * collection is stored by reference.
     */
    private Collection<ResponseInfo> responseInfoList;
    private String name;

    
    public VseSessionInfo() {
        super("http://www.w3.org/2001/XMLSchema-instance",
                "http://www.ca.com/lisa/invoke/v2.0 VseSessionInfo.xsd",
                null, null);
    }

    
    /**
     * Arguments are positional, with name first and then sessionId. createdOn and modifiedOn are
     * kept as strings, without parsing or checking.
     */
    public VseSessionInfo(String name, String sessionId, String createdOn, String modifiedOn,
            Long txnCount, String clientId, String lastRequest) {
        super("http://www.w3.org/2001/XMLSchema-instance",
                "http://www.ca.com/lisa/invoke/v2.0 VseSessionInfo.xsd",
                null, null);
        this.name = name;
        this.sessionId = sessionId;
        this.createdOn = createdOn;
        this.modifiedOn = modifiedOn;
        this.txnCount = txnCount;
        this.clientId = clientId;
        this.lastRequest = lastRequest;
    }

    
    public String getSessionId() {
        return sessionId;
    }

    
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    
    public String getCreatedOn() {
        return createdOn;
    }

    
    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    
    public String getModifiedOn() {
        return modifiedOn;
    }

    
    public void setModifiedOn(String modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    
    public Long getTxnCount() {
        return txnCount;
    }

    
    public void setTxnCount(Long txnCount) {
        this.txnCount = txnCount;
    }

    
    public String getClientId() {
        return clientId;
    }

    
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    
    public String getLastRequest() {
        return lastRequest;
    }

    
    public void setLastRequest(String lastRequest) {
        this.lastRequest = lastRequest;
    }

    
    public Collection<ResponseInfo> getResponseInfoList() {
        return responseInfoList;
    }

    
    public void setResponseInfoList(Collection<ResponseInfo> responseInfoList) {
        this.responseInfoList = responseInfoList;
    }


    
    public String getName() {
        return name; 
    }


    
    public void setName(String name) {
        this.name=name;
        
    }

    
    /**
     * Ignores arguments that are not a VseSessionInfo, null included. Inherited attributes are
     * copied first, then all eight fields. The response info collection becomes shared between
     * both objects, so changes made to it through either one show in the other.
     */
    public void copy(Object vseSessionInfo) {
        if (vseSessionInfo instanceof VseSessionInfo) {
            super.copy((CommonAttributes)vseSessionInfo);
            this.responseInfoList = ((VseSessionInfo) vseSessionInfo)
                    .getResponseInfoList();
            this.clientId = ((VseSessionInfo) vseSessionInfo).getClientId();
            this.createdOn = ((VseSessionInfo) vseSessionInfo).getCreatedOn();
            this.modifiedOn = ((VseSessionInfo) vseSessionInfo).getModifiedOn();
            this.lastRequest = ((VseSessionInfo) vseSessionInfo)
                    .getLastRequest();
            this.sessionId = ((VseSessionInfo) vseSessionInfo).getSessionId();
            this.txnCount = ((VseSessionInfo) vseSessionInfo).getTxnCount();
            this.name = ((VseSessionInfo) vseSessionInfo).getName();
        }

    }

    

}
