/*
 * Holds a summary of a DCM server for an XML response: its console URL, host address, status, name
 * and the counts of coordinator servers, simulator servers, VSEs and labs. The namespace and
 * schema location inherited from CommonAttributes stay null until setXMLNameSpace is called. The
 * copy method takes every field from another DCM, including the inherited ones.
 */
package com.obvelor.lisa.invoke.api.coordinator;

import com.obvelor.lisa.invoke.api.common.BaseOperation;

public class DCM extends CommonAttributes implements BaseOperation
{
   private String consoleURL;
   private String hostAddress;
   /**
    * The four counts are plain ints, so each one reads 0 until it is set.
    */
   private int coordinatorServerCount;
   private int simulatorServerCount;
   private int vseCount;
   private int labCount;
   private String status;
   private String name;

   public String getConsoleURL()
   {
      return consoleURL;
   }

   public void setConsoleURL(String consoleURL)
   {
      this.consoleURL = "http://" + consoleURL + ":1505";
   }

   public String getHostAddress()
   {
      return hostAddress;
   }

   public void setHostAddress(String hostAddress)
   {
      this.hostAddress = hostAddress;
   }

   public int getCoordinatorServerCount()
   {
      return coordinatorServerCount;
   }

   public void setCoordinatorServerCount(int coordinatorServerCount)
   {
      this.coordinatorServerCount = coordinatorServerCount;
   }

   public int getSimulatorServerCount()
   {
      return simulatorServerCount;
   }

   public void setSimulatorServerCount(int simulatorServerCount)
   {
      this.simulatorServerCount = simulatorServerCount;
   }

   public int getVseCount()
   {
      return vseCount;
   }

   public void setVseCount(int vseCount)
   {
      this.vseCount = vseCount;
   }

   public int getLabCount()
   {
      return labCount;
   }

   public void setLabCount(int labCount)
   {
      this.labCount = labCount;
   }

   public String getStatus()
   {
      return status;
   }

   public void setStatus(String status)
   {
      this.status = status;
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   /**
    * This Method creates the global attributes of dcm
    */
   public void setXMLNameSpace()
   {
      this.setXmlnsxsi("http://www.w3.org/2001/XMLSchema-instance");
      this.setSchemaLocation("http://www.ca.com/lisa/invoke/v2.0 " + "Dcm.xsd");
   }

   @Override
   public void copy(Object obj)
   {
      // A null or non-DCM argument fails the instanceof test and leaves this object unchanged.
      if (obj instanceof DCM)
      {
         this.consoleURL = ((DCM) obj).getConsoleURL();
         this.hostAddress = ((DCM) obj).getHostAddress();
         this.coordinatorServerCount = ((DCM) obj).getCoordinatorServerCount();
         this.simulatorServerCount = ((DCM) obj).getSimulatorServerCount();
         this.vseCount = ((DCM) obj).getVseCount();
         this.labCount = ((DCM) obj).getLabCount();
         this.status = ((DCM) obj).getStatus();
         this.name = ((DCM) obj).getName();
         this.xmlnsxsi = ((DCM) obj).xmlnsxsi;
         this.schemaLocation = ((DCM) obj).schemaLocation;
         this.href = ((DCM) obj).href;
         this.type = ((DCM) obj).type;
      }
   }
}
