/*
 * Preference maps one user's key/value settings to and from XML through JAXB field binding, with
 * each entry held as a nested PreferenceItem. Both Preference constructors hand CommonAttributes
 * the XML Schema instance namespace and a PrefList.xsd location, while each item passes a Pref.xsd
 * location. copy lets an existing Preference take over another's inherited attributes and its own
 * fields in place.
 */
package com.obvelor.lisa.invoke.api.acl;

import com.obvelor.lisa.invoke.api.common.BaseOperation;
import com.obvelor.lisa.invoke.api.coordinator.CommonAttributes;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Preference")
@XmlAccessorType(XmlAccessType.FIELD)
public class Preference extends CommonAttributes implements BaseOperation {

    /**
     * Primitive int, so a Preference built with the no-arg constructor, or unmarshalled without a
     * userId element, holds 0 here.
     */
    @XmlElement(name = "userId")
    private int userId;

    @XmlElement(name = "userName")
    private String userName;

    /**
     * The wrapper nests the items as a <preferenceList> element holding repeated <preference>
     * children; a null collection leaves the wrapper out.
     */
    @XmlElementWrapper(name = "preferenceList")
    @XmlElement(name = "preference")
    private Collection<PreferenceItem> preferenceList;

    public Preference() {
        super("http://www.w3.org/2001/XMLSchema-instance", "http://schemas.example/lisa/invoke/v2.0 PrefList.xsd", null, null);
    }

    public Preference(int userId, String userName, Collection<PreferenceItem> preferenceList) {
        super("http://www.w3.org/2001/XMLSchema-instance", "http://schemas.example/lisa/invoke/v2.0 PrefList.xsd", null, null);
        this.userId = userId;
        this.userName = userName;
        this.preferenceList = preferenceList;
    }

    @Override
    public void copy(Object object) {
        // A null or non-Preference argument fails this check, and the call then changes nothing
        // and reports nothing.
        if (object instanceof Preference) {
            Preference pref = (Preference) object;
            // Inherited attributes are copied before this class's own fields.
            super.copy((CommonAttributes) pref);
            this.userId = pref.userId;
            this.userName = pref.userName;
            // Only the reference is taken, so both objects then share one collection, and a change
            // made through either shows in both.
            this.preferenceList = pref.preferenceList;
        }
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Collection<PreferenceItem> getPreferenceList() {
        return preferenceList;
    }

    public void setPreferenceList(Collection<PreferenceItem> preferenceList) {
        this.preferenceList = preferenceList;
    }

    @XmlRootElement(name = "preference")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PreferenceItem extends CommonAttributes {

        @XmlElement(name = "key")
        private String key;

        @XmlElement(name = "value")
        private String value;

        public PreferenceItem() {
            super("http://www.w3.org/2001/XMLSchema-instance", "http://schemas.example/lisa/invoke/v2.0 Pref.xsd", null, null);
        }

        public PreferenceItem(String key, String value) {
            super("http://www.w3.org/2001/XMLSchema-instance", "http://schemas.example/lisa/invoke/v2.0 Pref.xsd", null, null);
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }
}
