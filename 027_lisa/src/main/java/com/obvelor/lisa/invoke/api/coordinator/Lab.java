/*
 * Lab carries one lab run's data (key, names, runner, start time, status), all as plain strings,
 * for JAXB XML binding under a <Lab> root with capitalized element names. The six-argument
 * constructor fills every field and passes the schema instance namespace and a Lab.xsd location to
 * CommonAttributes; copy overwrites an existing Lab from another in place.
 */
package com.obvelor.lisa.invoke.api.coordinator;

import com.obvelor.lisa.invoke.api.common.BaseOperation;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Lab")
@XmlAccessorType(XmlAccessType.FIELD)
public class Lab extends CommonAttributes implements BaseOperation {

    @XmlElement(name = "Key")
    private String key;

    @XmlElement(name = "Name")
    private String name;

    @XmlElement(name = "FullyQualifiedName")
    private String fullyQualifiedName;

    @XmlElement(name = "RunBy")
    private String runBy;

    /**
     * Kept as an unparsed String, so no date format is checked on set or on unmarshalling.
     */
    @XmlElement(name = "StartTime")
    private String startTime;

    @XmlElement(name = "Status")
    private String status;

    /**
     * Unlike the six-argument constructor, this implicitly calls CommonAttributes' no-argument
     * constructor, so none of the namespace or schema location values are passed; JAXB uses this
     * constructor when unmarshalling.
     */
    public Lab() {
    }

    public Lab(String key, String name, String fullyQualifiedName, String runBy, String startTime, String status) {
        super("http://www.w3.org/2001/XMLSchema-instance", "http://schemas.example/lisa/invoke/v2.0 Lab.xsd", null, null);
        this.key = key;
        this.name = name;
        this.fullyQualifiedName = fullyQualifiedName;
        this.runBy = runBy;
        this.startTime = startTime;
        this.status = status;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullyQualifiedName() {
        return fullyQualifiedName;
    }

    public void setFullyQualifiedName(String fullyQualifiedName) {
        this.fullyQualifiedName = fullyQualifiedName;
    }

    public String getRunBy() {
        return runBy;
    }

    public void setRunBy(String runBy) {
        this.runBy = runBy;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public void copy(Object lab) {
        // A null or non-Lab argument fails this test and leaves the object untouched.
        if (lab instanceof Lab) {
            // Inherited attributes go first, then the six fields are read through the getters;
            // since they are all Strings, sharing the references needs no deeper copy.
            super.copy((CommonAttributes) lab);

            this.key = ((Lab) lab).getKey();
            this.name = ((Lab) lab).getName();
            this.fullyQualifiedName = ((Lab) lab).getFullyQualifiedName();
            this.runBy = ((Lab) lab).getRunBy();
            this.startTime = ((Lab) lab).getStartTime();
            this.status = ((Lab) lab).getStatus();
        }
    }
}
