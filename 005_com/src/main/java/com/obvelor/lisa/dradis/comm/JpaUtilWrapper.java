/*
 * Exposes static calls on JpaUtil for the Dradis activation and cache tables, and adds two steps
 * of its own. One deletes a single activation in a separate entity manager and transaction. The
 * other stores any object in the cache table as a Base64 string of its Java serialization.
 */
package com.obvelor.lisa.dradis.comm;

import com.obvelor.lisa.dradis.DbActivation;
import com.obvelor.lisa.dradis.DbDradisCache;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JpaUtilWrapper {
	
	
	/*
	 * Static wrapper around JpaUtil for the Dradis activation and cache tables.
	 */
private static final Logger log = LoggerFactory.getLogger(JpaUtilWrapper.class);
	
	public static List<DbActivation> getAnnotations(){
		List<DbActivation> activations = JpaUtil.getDradisUtil().getAllActivations();
        return activations;
	}
	
	public static List<DbDradisCache> getDradisCacheRows(int rowcount){
		return JpaUtil.getDradisCacheRows(rowcount);
	}
	
	public static void deleteRowFromDradisCache(int rowid){
		JpaUtil.deleteRowFromDradisCache(rowid);
	}
	
	/**
	 * Errors, including an id with no row, are logged and not rethrown; the finally block rolls
	 * back a still-active transaction and closes the manager if it is open.
	 */
	public static void deleteRow(int id){
		EntityManager em = null;
		  try{
			    em = JpaUtil.getDradisUtil().getIsolatedEm();
			    em.getTransaction().begin();
				DbActivation dbactivation = em.find(DbActivation.class, id);
				em.remove(dbactivation);
				em.getTransaction().commit();		
				em.close();			
	        } 
	        catch (Throwable t) {
		      log.error("There was an error in deleting the expired activation",t);
		    } 
	        finally {
		      if (em != null && em.isOpen()) {
		          if (em.getTransaction() != null && em.getTransaction().isActive())
		            em.getTransaction().rollback();
		          em.close();
		        }
		    }
        
	}
	
	
	public static void addActivation(Date expireDate, String signature){
		  JpaUtil.getDradisUtil().addActivation(expireDate, signature);
	  }

	  public static boolean saveObjectToDradisCache(Object obj) {
		boolean success = false;
		try {
		// Serialize the object to a byte array
			try (
				ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				try(
					ObjectOutputStream oos = new ObjectOutputStream(baos)) {
				
					// A non-serializable object throws NotSerializableException, which is an
					// IOException, so the method logs it and returns false; a non-IOException
					// failure in addObjectToDradisCache propagates to the caller.
					oos.writeObject(obj);
					
					JpaUtil.getDradisUtil().addObjectToDradisCache(new String(Base64.encodeBytes(baos.toByteArray())));
					success = true;
				} 
			}
		}catch (IOException ex) {
			log.error(ex.getMessage(), ex);
		}
		  
		return success;
	  }
}
