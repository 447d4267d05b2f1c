/*
 * Holds a node name, a call count and a total time, and renders them either as an XML NodePerf
 * element or as a text table row whose cell markers come from resource strings. Both outputs take
 * the average from getAverage.
 */
package com.obvelor.lisa.perfmgr;

import com.obvelor.lisa.resources.Strings;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.text.NumberFormat;

public class NodePerfInfo {

   String key        = "";

   int count         = 0;

   long totalTime    = 0;

   /**
    * Formats the average in toString with at least two fraction digits, so 12.5 prints as 12.50,
    * using the default locale's number format.
    */
   private static NumberFormat nf = NumberFormat.getNumberInstance();

   static {
      nf.setMinimumFractionDigits(2);
   }

   private static final String NODEPERF_TAG = "NodePerf";

   private static final String NAME_TAG     = "name";

   private static final String COUNT_TAG    = "count";

   private static final String TOTAL_TAG    = "total";

   private static final String AVG_TAG      = "avg";


   public void writeXML(PrintWriter ps) {
      XMLUtils.streamOpenTag(ps, NODEPERF_TAG);
      XMLUtils.streamTagAndChild(ps, NAME_TAG, this.key);
      XMLUtils.streamTagAndChild(ps, COUNT_TAG, String.valueOf(this.count));
      XMLUtils.streamTagAndChild(ps, TOTAL_TAG, String.valueOf(this.totalTime));
      XMLUtils.streamTagAndChild(ps, AVG_TAG, String.valueOf(this.getAverage()));
      XMLUtils.streamCloseTag(ps, NODEPERF_TAG);
   }


   public static String getHeader() {
      return Strings.get("perfmgr.nodeperfi.headerMsg");
   }


   /**
    * Divides total by count as doubles. A zero count is first set to 1, which changes the object
    * itself, so total 500 with count 0 gives 500.0.
    */
   public double getAverage() {
      if (this.count == 0)
         this.count = 1;
      double d = (double) this.totalTime / (double) this.count;
      return d;
   }


   @Override
   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(Strings.get("perfmgr.nodeperfi.cellsep"));
      sb.append(this.key);
      sb.append(Strings.get("perfmgr.nodeperfi.cellend"));
      sb.append(this.count);
      sb.append(Strings.get("perfmgr.nodeperfi.cellend"));
      double d = getAverage();
      sb.append(nf.format(d));
      sb.append(Strings.get("perfmgr.nodeperfi.cellclose"));
      return sb.toString();
   }
}
