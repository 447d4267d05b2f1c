/*
 * Wraps a millisecond timestamp as a Date whose toString renders it through one shared
 * SimpleDateFormat built from a configured pattern string.
 */
package com.obvelor.lisa.perfmgr;

import com.obvelor.lisa.resources.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * formats to a pretty string
 */
class FormattedDate extends Date {
   
   final private static SimpleDateFormat sdf = new SimpleDateFormat(Strings.get("perfmgr.rptlisttblmodel.dateformat"));

   public FormattedDate(long ms) {
      super(ms);
   }
   
   @Override
   public String toString() {
      return sdf.format(this);
   }
   
}
