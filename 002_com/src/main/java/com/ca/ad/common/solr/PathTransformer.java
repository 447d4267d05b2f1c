/*
 * Prepares each imported row before indexing and keeps the largest LAST_MODIFIED value in static
 * fields shared by all instances, which EpochPropertyWriter later saves. A row missing any of the
 * seven required columns is returned as it is. Otherwise the row gets ROOT_FRAME, and REQUEST,
 * RESPONSE, STATE or CDATA values longer than 30000 characters are split by newlines. Errors are
 * printed, and the row is still returned.
 */
package com.ca.ad.common.solr;

import java.math.BigDecimal;
import java.util.Map;

public class PathTransformer {
	public static long max_notag=0L; 
	public static long max_tag=0L;
	/**
	 * -1 means no LAST_MODIFIED has been seen yet, and nothing in this class resets it between
	 * imports.
	 */
	public static long max=-1L;
	public static long count=0L;
    public Object transformRow(Map<String, Object> row) {      
        try {
            if (row.get("TRANSACTION_ID") == null || row.get("FRAME_ID") == null || 
        		row.get("ORDINAL") == null || row.get("TRANSACTION_TIME") == null || row.get("TIME") == null ||
        		row.get("AGENT_ID")  == null || row.get("AGENT_NAME")  == null) {
            	return row;
        	} else {	
	        	// A non-String FRAME_ID or TRANSACTION_ID throws ClassCastException, which is
	        	// caught by the outer handler.
	        	row.put("ROOT_FRAME", ((String)row.get("FRAME_ID")).equals((String)row.get("TRANSACTION_ID")));
	            String request = (String)row.get("REQUEST");
	            String response = (String)row.get("RESPONSE");
	            String state = (String)row.get("STATE");
	            String cdata = (String)row.get("CDATA");
	            Object o1 = row.get("LAST_MODIFIED");
	            if(o1!=null) {
	            	try {
		            	// BigDecimal accepts numeric database values such as "1700.9", and
		            	// longValue truncates that to 1700.
		            	BigDecimal d = new BigDecimal(o1.toString());
		            	long lastmod = d.longValue();
		            	if(max < lastmod)
		            		max = lastmod;
	            	} catch (Exception ex) {	  
	            		System.out.println("Solr Dataimporter pathTransformer last_modified conversion Error...:" + ex.getMessage());
	            	}
	            }
	            if(response != null && response.length() > 30000){	                
	                row.put("RESPONSE", InsertNewline(response));
	            }

	            if(request != null && request.length() > 30000){
	                row.put("REQUEST", InsertNewline(request));
	            }

	            if(state != null && state.length() > 30000) { 
	                row.put("STATE", InsertNewline(state));
	            }

	            if(cdata != null && cdata.length() > 30000) {
	                row.put("CDATA", InsertNewline(cdata));
	            }
            }
        } catch (Exception e) {            
        	try {
        		System.out.println("Solr Dataimporter pathTransformer Error:" + row.get("FRAME_ID") + ":" + e.getMessage());
        	} catch (Exception e2) {
        		System.out.println("Solr Dataimporter pathTransformer  Error...");
        	}
        }       
        return row;
    }

    // Splits the text into 30000-character chunks separated by newlines
    private String InsertNewline(String str)  {
        int chunkSize = 30000;
        int c = str.length();
        // For 65000 characters, chunks is 2: the text is written as two 30000-character pieces,
        // each followed by a newline, then the 5000-character rest with no newline after it.
        int chunks = c / chunkSize;
        StringBuilder sb = new StringBuilder(chunkSize);
        for (int i = 0; i < chunks; i++){
            String chunk = str.substring(i * chunkSize, (i + 1) * chunkSize);
            sb.append(chunk);
            sb.append("\n");
        }

        if (c % chunkSize != 0) {
            String lastStr =  str.substring(chunks * chunkSize);
            sb.append(lastStr);
        }

        return sb.toString();
    }

}
