package com.obvelor.lisa.invoke.api.coordinator;

import java.util.Collection;

/**
 * Data Model for Lab list response
 * <LabList>
 *   <Lab/>
 *   <Lab/>
 *   <Lab/>
 * </LabList>
 *
 */
public class LabList extends CommonAttributes
{
   private Collection<LabResponse>  labList;

   /**
    * Creates the Lab List object with common header
    */
   public LabList()
   {
      // Both constructors preset the namespace and LabList.xsd. href and type stay null.
      super("http://www.w3.org/2001/XMLSchema-instance", 
            "http://www.ca.com/lisa/invoke/v2.0 "+ "LabList.xsd",
            null, null);
   }
   
   /**
    * Creates the Lab List object with user defined collection
    * @param list
    */
   public LabList(Collection<LabResponse> list)
   {
      super("http://www.w3.org/2001/XMLSchema-instance", 
            "http://www.ca.com/lisa/invoke/v2.0 "+ "LabList.xsd",
            null, null);
      // The collection is kept by reference, so later changes by the caller show up in this list.
      labList = list;
   }

   public Collection<LabResponse> getLabList()
   {
      return labList;
   }

   /**
    * Sets the lab list
    * @param labList
    */
   public void setLabList(Collection<LabResponse> labList)
   {
      this.labList = labList;
   }
}
