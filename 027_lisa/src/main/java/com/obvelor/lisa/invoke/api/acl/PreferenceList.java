/*
 * PreferenceList is a JAXB root under a <preferenceList> element that carries a collection of
 * PreferenceResponse entries, and both of its constructors pass the XML Schema instance namespace
 * and a schema location to CommonAttributes.
 */
package com.obvelor.lisa.invoke.api.acl;

import com.obvelor.lisa.invoke.api.coordinator.CommonAttributes;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "preferenceList")
@XmlAccessorType(XmlAccessType.FIELD)
public class PreferenceList extends CommonAttributes {

    @XmlElement(name = "preference")
    private Collection<PreferenceResponse> preferenceList;

    public PreferenceList() {
        super("http://www.w3.org/2001/XMLSchema-instance", "http://schemas.example/lisa/invoke/v2.0 LabList.xsd", null, null);
    }

    public PreferenceList(Collection<PreferenceResponse> prefResponses) {
        super("http://www.w3.org/2001/XMLSchema-instance", "http://schemas.example/lisa/invoke/v2.0 LabList.xsd", null, null);
        // The given collection is stored as-is, not copied.
        this.preferenceList = prefResponses;
    }

    public Collection<PreferenceResponse> getPreferenceList() {
        return preferenceList;
    }

    public void setPreferenceList(Collection<PreferenceResponse> preferenceList) {
        this.preferenceList = preferenceList;
    }
}
