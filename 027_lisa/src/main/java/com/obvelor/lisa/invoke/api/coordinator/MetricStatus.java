/*
 * Carries the state of one named metric as an XML response element: whether it is collecting, its
 * last value and its last scale. Both constructors fill in the inherited namespace and schema
 * location and leave href and type null. The copy method takes over only the four metric fields
 * from another MetricStatus.
 */
package com.obvelor.lisa.invoke.api.coordinator;

import com.obvelor.lisa.invoke.api.common.BaseOperation;

/**
  * Data Model for the status of a metric
  */

public class MetricStatus extends CommonAttributes implements BaseOperation
{
   private String name;
   private String isCollecting; 
   private String lastValue; 
   /**
    * lastScale is a double that starts at 0.0, while isCollecting and lastValue are held as
    * strings rather than as a boolean or a number.
    */
   private double lastScale;
   
   /**
    * Creates a MetricStatus Model object
    */
   public MetricStatus()
   {
      super("http://www.w3.org/2001/XMLSchema-instance",
            "http://www.ca.com/lisa/invoke/v2.0 " + "MetricStatus.xsd",
            null, null);
      this.name = null;
      this.isCollecting = null;
      this.lastValue = null;
      this.lastScale = 0.0;
   }
   
   /**
    * Creates a MetricStatus Model object with name, isCollecting, lastValue and lastScale element
    *
    * @param name
    * @param isCollecting
    * @param lastValue
    * @param lastScale
    */
   public MetricStatus(String name, String isCollecting, String lastValue, double lastScale)
   {
      super("http://www.w3.org/2001/XMLSchema-instance",
            "http://www.ca.com/lisa/invoke/v2.0 " + "MetricStatus.xsd",
            null, null);         
      this.name = name;
      this.isCollecting = isCollecting;
      this.lastValue = lastValue;
      this.lastScale = lastScale;
   }
   
   public String getName()
   {
      return name;
   }
   
   public void setName(String name)
   {
      this.name = name;
   }

   public String getIsCollecting()
   {
      return isCollecting;
   }

   public void setIsCollecting(String isCollecting)
   {
      this.isCollecting = isCollecting;
   }

   public String getLastValue()
   {
      return lastValue;
   }

   public void setLastValue(String lastValue)
   {
      this.lastValue = lastValue;
   }

   public double getLastScale()
   {
      return lastScale;
   }

   public void setLastScale(double lastScale)
   {
      this.lastScale = lastScale;
   }

   @Override
   public void copy(Object obj)
   {
      // A null or non-MetricStatus argument leaves this object unchanged; on a match, the
      // inherited xmlnsxsi, schemaLocation, href and type keep this object's own values.
      if (null != obj && obj instanceof MetricStatus)
      {
         MetricStatus metricStatus = (MetricStatus)obj;
         this.name = metricStatus.name;
         this.isCollecting = metricStatus.isCollecting;
         this.lastValue = metricStatus.lastValue;
         this.lastScale = metricStatus.lastScale;
      }
   }
}
