package com.obvelor.lisa.invoke.api.coordinator;

import java.util.Collection;

/**
 * <p>Java class for MetricStatus List
 */

public class MetricStatusList extends CommonAttributes
{
   private Collection<MetricStatus> metricStatusList;
   
   /**
    * Default Constructor
    */
   public MetricStatusList()
   {
      // Both constructors preset the namespace and MetricStatusList.xsd.
      super("http://www.w3.org/2001/XMLSchema-instance", 
            "http://www.ca.com/lisa/invoke/v2.0 " +  "MetricStatusList.xsd",
            null, null);
   }

   /**
    * Creates MetricStatus List
    * @param metricStatusList - List of MetricStatus Objects
    */
   public MetricStatusList(Collection<MetricStatus> metricStatusList)
   {
      super("http://www.w3.org/2001/XMLSchema-instance", 
            "http://www.ca.com/lisa/invoke/v2.0 " +  "MetricStatusList.xsd",
            null, null);
      // The caller's collection is stored by reference, not copied.
      this.metricStatusList = metricStatusList;
   }

   /**
    * Getter for MetricStatusList
    * @return
    */
   public Collection<MetricStatus> getMetricStatusList()
   {
      return metricStatusList;
   }

   /**
    * Setter for MetricStatusList
    * @param metricStatusList
    */
   public void setMetricStatusList(Collection<MetricStatus> metricStatusList)
   {
      this.metricStatusList = metricStatusList;
   }
}
