/*
 * Declares one qualified XML name for each element of the Invoke v2.0 response schema, all built
 * from the same namespace string with a different local part. The constants are private, static
 * and final, so they are created once when the class loads. No member shown here gives code
 * outside the class access to them.
 */
package com.obvelor.lisa.invoke.api.coordinator;

import javax.xml.namespace.QName;

/**
 * Qualified names of the elements in the Invoke v2.0 schema namespace.
 */

public class ObjectFactory 
{
    /**
     * This namespace is the same text that model classes such as DCM and MetricStatus put at the
     * start of their schemaLocation value, before the schema file name, so both refer to one
     * namespace.
     */
    private final static String namespace = "http://www.ca.com/lisa/invoke/v2.0";

    /**
     * Most elements come in a single form and a list form, for example Lab and LabList, matching
     * the response classes that wrap a collection of items.
     */
    private final static QName LisaInvoke_QName_LabResponse = 
            new QName(namespace, "Lab");
    private final static QName LisaInvoke_QName_LabList = 
            new QName(namespace, "LabList");
    
    private final static QName LisaInvoke_QName_VseResponse = 
            new QName(namespace, "Vse");
    private final static QName LisaInvoke_QName_VseList = 
            new QName(namespace, "VseList");

    private final static QName LisaInvoke_QName_SimulatorResponse = 
            new QName(namespace, "SimulatorServer");
    private final static QName LisaInvoke_QName_SimulatorList = 
            new QName(namespace, "SimulatorServerList");
    
    private final static QName LisaInvoke_QName_CoordinatorResponse = 
            new QName(namespace, "CoordinatorServer");
    private final static QName LisaInvoke_QName_CoordinatorList = 
            new QName(namespace, "CoordinatorServerList");
    
    private final static QName LisaInvoke_QName_TestResponse = 
            new QName(namespace, "Test");
    private final static QName LisaInvoke_QName_TestList = 
            new QName(namespace, "TestList");
    
    private final static QName LisaInvoke_QName_VseSessionInfoResponse = 
            new QName(namespace, "VseSessionInfo");
    private final static QName LisaInvoke_QName_VseSessionInfoList = 
            new QName(namespace, "VseSessionInfoList");

    private final static QName LisaInvoke_QName_TestEvent = 
            new QName(namespace, "TestEvent");
    private final static QName LisaInvoke_QName_TestEventList = 
            new QName(namespace, "TestEventList");
    private final static QName LisaInvoke_QName_TestEventNestedList = 
            new QName(namespace, "TestEventNestedList");
    
    private final static QName LisaInvoke_QName_MetricStatusList = 
            new QName(namespace, "MetricStatusList");
    private final static QName LisaInvoke_QName_MetricStatus = 
            new QName(namespace, "MetricStatus");
    
    private final static QName LisaInvoke_QName_DcmResponse = 
            new QName(namespace, "Dcm");

    private final static QName LisaInvoke_QName_VseVirtualServiceResponse = 
            new QName(namespace, "VirtualService");
    private final static QName LisaInvoke_QName_VseVirtualServiceList = 
            new QName(namespace, "VirtualServiceList");


    private final static QName LisaInvoke_QName_VsRequestModelResponse = 
            new QName(namespace, "request");
    
    private final static QName LisaInvoke_QName_TransactionID = 
            new QName(namespace, "TransactionID");
    private final static QName LisaInvoke_QName_TransactionIDList = 
            new QName(namespace, "TransactionIDList");
    
    /**
     * The local part differs from the field name in places: the action name is LinkList, and the
     * request and argument names are in lower case. QName equality compares namespace and local
     * part exactly, so an element matches only this exact text.
     */
    private final static QName LisaInvoke_QName_ActionResponse = 
            new QName(namespace, "LinkList");

    private final static QName LisaInvoke_QName_ErrorResponse = 
            new QName(namespace, "Error");
    
    private final static QName LisaInvoke_QName_ArgumentModel = 
            new QName(namespace, "argument");
}
