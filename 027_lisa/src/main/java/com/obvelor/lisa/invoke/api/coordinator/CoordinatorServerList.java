package com.obvelor.lisa.invoke.api.coordinator;

import java.util.Collection;

/**
 * <p>Java class for Coordinator Server List
 */

public class CoordinatorServerList extends CommonAttributes
{
   /**
    * Unlike LabList and MetricStatusList, the constructor here sets no namespace attributes. Call
    * setXMLNameSpace before marshalling.
    */
   private Collection<CoordinatorResponse> coordinatorServerList;
   
   /**
    * Getter for coordinatorServerList
    * @return
    */
   public Collection<CoordinatorResponse> getCoordinatorServerList()
   {
      return coordinatorServerList;
   }
   
   /**
    * Setter for coordinatorServerList
    * @param coordinatorServerList
    */
   public void setCoordinatorServerList(Collection<CoordinatorResponse> coordinatorServerList)
   {
      this.coordinatorServerList = coordinatorServerList;
   }
   
   /**
    * This Method creates the global attributes of server list
    */
   public void setXMLNameSpace()
   {
      // Declares the XSI namespace and points schemaLocation at CoordinatorServerList.xsd.
      this.setXmlnsxsi("http://www.w3.org/2001/XMLSchema-instance");
      this.setSchemaLocation("http://www.ca.com/lisa/invoke/v2.0 " + "CoordinatorServerList.xsd");
   }
}
