/*
 * Stores the data-import checkpoint as a plain number instead of a formatted date. On write it
 * saves the highest LAST_MODIFIED value that PathTransformer recorded while transforming rows, and
 * on read it turns that number back into a Date, so the saved value depends on rows being
 * transformed first.
 */
package com.ca.ad.common.solr;

import java.util.Date;

import org.apache.solr.handler.dataimport.DataImportHandlerException;
import org.apache.solr.handler.dataimport.SimplePropertiesWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EpochPropertyWriter extends SimplePropertiesWriter {
  private static final Logger log = LoggerFactory.getLogger(EpochPropertyWriter.class);
  static final String LAST_INDEX_KEY = "last_index_time";
  public static final String LOCALE = "locale";
  public static final String DATE_FORMAT = "dateFormat";
  public static final String DIRECTORY = "directory";
  public static final String FILENAME = "filename";

  /**
   * Stores the highest LAST_MODIFIED value seen by PathTransformer
   * instead of the date itself.
   */
  public String convertDateToString(Date d) {
	  //If date value is 0, just return zero instead of a date
	  if(d.getTime() == 0) {
		  return "0";
	  } else{	  
		  // The -1 starting value means no row supplied LAST_MODIFIED, so 0 is written instead of
		  // a negative checkpoint.
		  if(PathTransformer.max == -1L)
			  PathTransformer.max=0L;
	  }
	  return Long.toString(PathTransformer.max);
  }
  
  protected Date convertStringToDate(String s) {
	  try {
	      // A stored "12345" becomes new Date(12345), while a formatted date string throws the
	      // exception below.
	      return new Date(Long.parseLong(s,10));
	  } catch (NumberFormatException e) {
		  throw new DataImportHandlerException(500,"Value for " + LAST_INDEX_KEY + " is invalid for "
	                + "Long format");
	  }
  }  
}
