/*
 * Describes a test by name, numeric status, runner, instance count and id, for serialization under
 * the Test schema. Its constructors do not set the schema namespace: setXMLNameSpace must be
 * called afterwards when those attributes are wanted. copy carries both the fields and the schema
 * attributes over from another Test.
 */
package com.obvelor.lisa.invoke.api.coordinator;

import com.obvelor.lisa.invoke.api.common.BaseOperation;

/**
 * Serialization of test resource
 */
 public class Test extends CommonAttributes implements  BaseOperation {

    private String name;
    private int status;
    private String runBy;
    private int instances;

    private String id;

    public Test() {
    }

    /**
     * Routes every argument through its setter; the schema attributes stay unset until
     * setXMLNameSpace runs.
     */
    public Test(String name, int status, String runBy, int instances, String id) {
        setName(name);
        setStatus(status);
        setRunBy(runBy);
        setInstances(instances);
        setId(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getRunBy() {
        return runBy;
    }

    public void setRunBy(String runBy) {
        this.runBy = runBy;
    }

    public int getInstances() {
        return instances;
    }

    public void setInstances(int instances) {
        this.instances = instances;
    }
    
    
    public String getId() {
        return id;
    }

    
    public void setId(String id) {
        this.id = id;
    }

    
    public void setXMLNameSpace() {
        setXmlnsxsi("http://www.w3.org/2001/XMLSchema-instance");
        setSchemaLocation("http://www.ca.com/lisa/invoke/v2.0 Test.xsd");

    }

    
    /**
     * Does nothing for a non-Test or null argument. The four inherited attributes are read
     * directly from the source's fields rather than through the superclass copy, so both the data
     * and the schema settings end up matching the source.
     */
    public void copy(Object test) {
        if (test instanceof Test) {
            this.name = ((Test) test).getName();
            this.status = ((Test) test).getStatus();
            this.runBy = ((Test) test).getRunBy();
            this.instances = ((Test) test).getInstances();

            this.id = ((Test) test).getId();
            this.xmlnsxsi = ((Test) test).xmlnsxsi;
            this.schemaLocation = ((Test) test).schemaLocation;
            this.href = ((Test) test).href;
            this.type = ((Test) test).type;
        }

    }

}
