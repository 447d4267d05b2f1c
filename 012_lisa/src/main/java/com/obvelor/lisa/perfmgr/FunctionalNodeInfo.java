package com.obvelor.lisa.perfmgr;

import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Accumulates the results of a single functional node in a single test.
 */
public class FunctionalNodeInfo {

   private static Log LOG = LogFactory.getLog( FunctionalNodeInfo.class.getName());

   
   public static String NODE_TAG            = "Node";
   public static String NODE_NAME_TAG       = "Name";
   public static String NODE_TYPE_TAG       = "Type";
   public static String NODE_RESULT_TAG     = "NodeResult";
   public static String NODE_EXEC_TIME_TAG  = "ExecTime";
   public static String NODE_EXEC_COUNT_TAG = "ExecCount";
   public static String NODE_BANDWIDTH_TAG  = "Bandwidth";
   public static String NODE_ORDINAL_TAG    = "Ordinal";
   public static String ASSERT_LIST_TAG     = "AssertList";
   public static String ASSERT_TAG          = "Assert";
   public static String ITEM_LIST_TAG       = "ItemList";
   public static String ITEM_TAG            = "Item";
   public static String WARNING_TAG         = "Warning";
   public static String FAILURE_LIST_TAG    = "FailureList";
   public static String FAILURE_TAG         = "Failure";

   
   private String name;
   private String typeName;
   private String type;
   private String result;
   private long totalExecTime;
   private int totalExecCount;
   private long totalBandwidth;
   private long ordinal = 0;
   /**
    * Synchronized so steps can be added from several threads; iteration during writeXML locks the
    * list explicitly.
    */
   List failureList = Collections.synchronizedList(new ArrayList());
   List testItemList = Collections.synchronizedList(new ArrayList());
   List assertList = Collections.synchronizedList(new ArrayList());
  

   public FunctionalNodeInfo() {
      
   }
   
   
   /**
    * Retrieves node information values from the given Element's children.
    * @param e the Element to parse
    */
   public FunctionalNodeInfo(Element e) {
      name = XMLUtils.findChildGetItsText(e, NODE_NAME_TAG);
      typeName = XMLUtils.findChildGetItsText(e, NODE_TYPE_TAG);
      result = XMLUtils.findChildGetItsText(e, NODE_RESULT_TAG);
      totalExecTime = parseLong(e, NODE_EXEC_TIME_TAG, 0);
      // Counts above the int range are truncated by the cast.
      totalExecCount = (int)parseLong(e, NODE_EXEC_COUNT_TAG, 0);
      totalBandwidth = parseLong(e, NODE_BANDWIDTH_TAG, 0);
      ordinal = parseLong(e, NODE_ORDINAL_TAG, 0);
      // The lists read from XML are plain ArrayLists, so an instance built from an Element loses
      // the synchronized wrappers.
      assertList = readList(e, ASSERT_LIST_TAG, ASSERT_TAG);
      testItemList = readList(e, ITEM_LIST_TAG, ITEM_TAG);
      failureList = readList(e, FAILURE_LIST_TAG, FAILURE_TAG);
   }
   
   
   /**
    * parse out the list in an xml document
    *
    */
   private List readList(Element root, String listTag, String elementTag) {
      List list = new ArrayList();
      Element parent = null; List nodes = null;
      
      parent = XMLUtils.findChildElement(root, listTag);
      // Text of each element's first child is collected; empty elements are skipped, so a written
      // empty entry does not survive a round trip.
      nodes = XMLUtils.getChildNodeList(parent, elementTag);
      
      Iterator i = nodes.iterator();
      while(i.hasNext()) {
         Node n = (Node)i.next();
         if(n != null) {
            n = n.getFirstChild();
            if(n != null)
               list.add(n.getNodeValue());
         }
      }

      return list;
   }

  
   /**
    * @return the ordinal number of this node (the first node executed will have an ordinal of 0 etc.)
    */
   public long getOrdinal() {
      return ordinal;
   }

   /**
    * @param ordinal the ordinal to set
    */
   public void setOrdinal(long ordinal) {
      this.ordinal = ordinal;
   }

   /**
    * @return the name
    */
   public String getName() {
      return name;
   }

   /**
    * @param name the name to set
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * @return the typeName
    */
   public String getTypeName() {
      return typeName;
   }

   /**
    * @param name the typeName to set
    */
   public void setTypeName(String name) {
      this.typeName = name;
   }

   /**
    * @return the type
    */
   public String getType() {
      return type;
   }

   /**
    * @param type the type to set
    */
   public void setType(String type) {
      this.type = type;
   }

   /**
    * @return the result
    */
   public String getResult() {
      return result;
   }

   /**
    * @param result the result to set
    */
   public void setResult(String result) {
      this.result = result;
   }

   /**
    * @return the assertList
    */
   public List getAsserts() {
      return assertList;
   }
   
   /**
    * @param assertion the assertion to add
    */
   public void addAssertion(String assertion) {
      assertList.add(assertion);
   }
   
   /**
    * @return the list of failure messages
    */
   public List getFailures() {
      return failureList;
   }
   
   /**
    * @param failText adds a failure message
    * 
    */
   public void addFailure(String failText) {
      failureList.add(failText);
   }
   
   
   /**
    * @return the totalExecTime
    */
   public long getTotalExecTime() {
      return totalExecTime;
   }
   
   
   /**
    * @return the totalExecCount
    */
   public int getTotalExecCount() {
      return totalExecCount;
   }

   
   /**
    * Increases the execution time and increments the execution count by 1.
    * @param t the execution time to add
    */
   public void addExecTime(long t) {
         totalExecTime += t;
         // Each call counts as one execution, so getAvgExecTime averages per call, e.g. 30 then 50
         // gives total 80, count 2, average 40.
         totalExecCount++;
   }
   
   
   /**
    * increaes the bandwith
    */
   public void addBandwidth(long b) {
      totalBandwidth += b;
   }
   
   
   /**
    * @return bandwidth total
    */
   public long getTotalBandwidth() {
      return totalBandwidth;
   }
   
   
   /**
    * Increases the bandwidth used.
    * @param amt the string to parse
    */
   public void addBandwidth(String amt) {
      try {
         long t = Long.parseLong(amt);
         addBandwidth(t);
      } catch ( NumberFormatException nfe ) {
         LOG.warn("Error parsing bandwidth byte count: " + amt);
      }
   }


   /**
    * Increases the execution time and increments the execution count by 1.
    * @param amt the string to parse
    */
   public void addExecTime(String amt) {
      try {
         long t = Long.parseLong(amt);
         addExecTime(t);
      } catch ( NumberFormatException nfe ) {
         LOG.warn("Error parsing step execution time: " + amt);
      }
   }

   
   /**
    * @return the average execution time
    */
   public long getAvgExecTime() {
      // Guards against divide by zero: with no executions the average is 0. Integer division
      // truncates, e.g. 10/3 gives 3.
      return totalExecTime / Math.max(totalExecCount, 1);
   }

   
   /**
    * @return the list of strings messages for this node
    */
   public List getTestItems() {
      return testItemList;
   }
   
   
   /**
    * Adds the given message to the list if it is not null.
    * @param item the message to add
    */
   public void addTestItem(String item) {
      // Nulls are dropped here but not in addAssertion or addFailure.
      if(item != null)
         testItemList.add(item);
   }

   
   /**
    * Writes xml data for all fields.
    * @param pw the output stream
    */
   public void writeXML(PrintWriter pw) {
      XMLUtils.streamOpenTag(pw, NODE_TAG);
      XMLUtils.streamTagAndChild(pw, NODE_NAME_TAG, name);
      XMLUtils.streamTagAndChild(pw, NODE_TYPE_TAG, typeName);
      XMLUtils.streamTagAndChild(pw, NODE_RESULT_TAG, result);
      XMLUtils.streamTagAndChild(pw, NODE_EXEC_TIME_TAG, String.valueOf(totalExecTime));
      XMLUtils.streamTagAndChild(pw, NODE_EXEC_COUNT_TAG, String.valueOf(totalExecCount));
      XMLUtils.streamTagAndChild(pw, NODE_BANDWIDTH_TAG, String.valueOf(totalBandwidth));
      XMLUtils.streamTagAndChild(pw, NODE_ORDINAL_TAG, String.valueOf(ordinal));
      // Lists are written even when empty, so the list tags always exist for readList on the way
      // back in.
      XMLUtils.streamOpenTag(pw, ASSERT_LIST_TAG);
      writeTestAssertions(assertList, pw);
      XMLUtils.streamCloseTag(pw, ASSERT_LIST_TAG);
      pw.println();
      XMLUtils.streamOpenTag(pw, ITEM_LIST_TAG);
      writeTestItems(testItemList, pw);
      XMLUtils.streamCloseTag(pw, ITEM_LIST_TAG);
      pw.println();
      XMLUtils.streamOpenTag(pw, FAILURE_LIST_TAG);
      writeTestFailures(failureList, pw);
      XMLUtils.streamCloseTag(pw, FAILURE_LIST_TAG);
      pw.println();

      XMLUtils.streamCloseTag(pw, NODE_TAG);
   }

   
   // falls back to the default value when the tag is missing or not a number
   private long parseLong(Element e, String tag, long defaultValue) {
      String s = XMLUtils.findChildGetItsText(e, tag);
      // A missing tag gives a null string, which Long.parseLong rejects with
      // NumberFormatException, so it also falls back to the default.
      long result = 0;
      try {
         result = Long.parseLong(s);
      } catch( NumberFormatException nfe ) {
         LOG.debug("Error parsing long from tag: " + tag + " with value: " + s + " -- Using default value: " + defaultValue);
         result = defaultValue;
      }

      return result;
   }

   
   /**
    *  writes out the group of assertion messages
    */
   private void writeTestAssertions(List list, PrintWriter pw) {
      // Iterating a synchronized list requires holding its lock, or a concurrent add can throw
      // ConcurrentModificationException.
      synchronized (list) {
         Iterator i = list.iterator();
         while (i.hasNext()) {
            String assertion = (String) i.next();
            XMLUtils.streamTagAndChild(pw, ASSERT_TAG, assertion);
         }
      }
   }
   
   
   /**
    *  writes out the group of test item messages
    */
   private void writeTestItems(List list, PrintWriter pw) {
      synchronized (list) {
         Iterator i = list.iterator();
         while (i.hasNext()) {
            String testItem = (String) i.next();
            XMLUtils.streamTagAndChild(pw, ITEM_TAG, testItem);
         }
      }
   }
  
   
   /**
    *  writes out the group of failure messages
    */
   private void writeTestFailures(List list, PrintWriter pw) {
      synchronized (list) {
         Iterator i = list.iterator();
         while (i.hasNext()) {
            String failure = (String) i.next();
            XMLUtils.streamTagAndChild(pw, FAILURE_TAG, failure);
         }
      }
   }

}
