package com.obvelor.lisa.invoke.api.coordinator;

import com.obvelor.lisa.invoke.api.common.BaseOperation;

/**
 * This Class serves as the root element to verify whether the DCM coordinator
 * server is responding or not. It carries the console URL, host address, status,
 * test list and name of the coordinator.
 */

public class Coordinator extends CommonAttributes implements BaseOperation
{
   private String      consoleURL;
   private String      hostAddress;
   private String      status;
   private TestList    testList;
   private String      name;

   public Coordinator()
   {
      
   }
   
   /**
    * Constructor to create a coordinator
    * @param consoleURL
    * @param hostAddress
    * @param status
    * @param testList
    * @param name
    */
   public Coordinator(String consoleURL, String hostAddress, String status , TestList testList, String name)
   {
      setConsoleURL(consoleURL);
      setHostAddress(hostAddress);
      setStatus(status);
      setTestList(testList);
      setName(name);
   }

   public String getConsoleURL()
   {
      return consoleURL;
   }

   /**
    * Setter for consoleURL
    * 
    * @param ConsoleURL
    */
   public void setConsoleURL(String ConsoleURL)
   {
      this.consoleURL = "http://" + ConsoleURL + ":1505";
   }

   public String getHostAddress()
   {
      return hostAddress;
   }

   /**
    * Setter for Host Address
    * 
    * @param HostAddress
    */
   public void setHostAddress(String HostAddress)
   {
      this.hostAddress = HostAddress;
   }

   public String getStatus()
   {
      return status;
   }

   /**
    * Setter for status
    * 
    * @param Status
    */
   public void setStatus(String Status)
   {
      this.status = Status;
   }

   public TestList getTestList()
   {
      return testList;
   }

   /**
    * Setter for testList
    * 
    * @param testList
    */
   public void setTestList(TestList testList)
   {
      this.testList = testList;
   }

   public String getName()
   {
      return name;
   }

   /**
    * Setter for Name
    * 
    * @param name
    */
   public void setName(String name)
   {
      this.name = name;
   }

   /**
    * This Method creates the global attributes of coordinator
    */
   public void setXMLNameSpace()
   {
      this.setXmlnsxsi("http://www.w3.org/2001/XMLSchema-instance");
      // The schema location is the namespace, then a space, then the XSD file name, as
      // xsi:schemaLocation requires.
      this.setSchemaLocation("http://www.ca.com/lisa/invoke/v2.0 " + "CoordinatorServer.xsd");
   }

   /**
    * Assigns fields directly and does not go through setConsoleURL. The source URL is already
    * wrapped, so it is not wrapped again. A non-Coordinator or null argument leaves this object
    * unchanged. testList is shared, not cloned.
    */
   @Override
   public void copy(Object obj)
   {
      if (obj instanceof Coordinator)
      {
         this.consoleURL = ((Coordinator) obj).getConsoleURL();
         this.hostAddress = ((Coordinator) obj).getHostAddress();
         this.status = ((Coordinator) obj).getStatus();
         this.testList = ((Coordinator) obj).getTestList();
         this.name = ((Coordinator) obj).getName();
         this.xmlnsxsi = ((Coordinator) obj).xmlnsxsi;
         this.schemaLocation = ((Coordinator) obj).schemaLocation;
         this.href = ((Coordinator) obj).href;
         this.type = ((Coordinator) obj).type;
      }
   }
}
