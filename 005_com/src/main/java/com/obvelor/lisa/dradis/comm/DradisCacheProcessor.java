/*
 * Drains the stored Enterprise Dashboard cache in batches of 100 rows: each row's data is
 * Base64-decoded, Java-deserialized and handed to the DradisCommContext, and rows it accepts are
 * deleted. Processing stops at the first object the context refuses or fails on, so later rows
 * wait for a later call.
 */
package com.obvelor.lisa.dradis.comm;

import com.obvelor.lisa.dradis.DbDradisCache;
import com.obvelor.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DradisCacheProcessor {
    private static final Logger log = LoggerFactory.getLogger(DradisCacheProcessor.class); 
    
	/**
	 * Being synchronized and static, this locks on the class, so concurrent callers run one drain
	 * at a time.
	 */
	public synchronized static void processDradisCachedData(DradisCommContext dradisCommContext)
    {
        Date d1 = new Date();
        int count = 0;

        Object obj = null;
        List<DbDradisCache> dradisCacheList = JpaUtilWrapper.getDradisCacheRows(100);
        boolean pushOn = true;
        // The outer loop ends when a fetch returns no rows or pushOn has been cleared; a new batch
        // is fetched after every inner pass, including one that stopped.
        while (pushOn && dradisCacheList.size() > 0)
        {
	        Iterator<DbDradisCache> iter = dradisCacheList.iterator();
	        while(pushOn && iter.hasNext())
	        {
	            count++;
	            DbDradisCache dradisCacheRow = iter.next();
	            obj = null;
	            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(dradisCacheRow.getData()))))
	            {
		            obj = ois.readObject();
	            } 
	            catch (Throwable evt) { 
	            	// A row that cannot be decoded or deserialized is deleted and skipped without
	            	// stopping the drain.
	            	log.error("EnterpriseDashboard cache entry error: " + evt.getMessage(), evt); 
	            	JpaUtilWrapper.deleteRowFromDradisCache(dradisCacheRow.getId());
	            	continue; 
	            }
	            
	            
	            try
	            {
		            if (dradisCommContext.processDradisObject(obj))
		            {
		            	JpaUtilWrapper.deleteRowFromDradisCache(dradisCacheRow.getId());
		            }
		            else
		            {
		            	// A false result leaves this row in the cache and halts the drain.
		            	pushOn = false;
		            	break;
		            }
	            }
	            catch(Exception e)
	            {
	            	log.error("Error: Processing enterprise dashboard cache, suspending cache processing until next pulse.", e);
	            	// Unlike a false result, an exception deletes the row before halting, so that
	            	// object is not offered again.
	            	JpaUtilWrapper.deleteRowFromDradisCache(dradisCacheRow.getId());
	            	pushOn = false;
	            	break;
	            }
	            
	        }
            dradisCacheList = JpaUtilWrapper.getDradisCacheRows(100);
        }
        
        // count also includes rows that failed to decode and the row that halted the drain.
        if (count > 0)
        {
            Date d2 = new Date();
            log.info("processed " + count +" dradis cache objects in " + (d2.getTime() - d1.getTime()) + "ms");
        }
    }
}
