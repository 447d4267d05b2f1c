package com.obvelor.lisa.dradis.comm;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.dradis.DbActivation;
import com.obvelor.lisa.dradis.client.ComponentAccessEventBean;
import com.obvelor.lisa.dradis.client.RegistryActivationBean;
import com.obvelor.lisa.dradis.client.RegistryActivationResponseBean;
import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.dradis.client.RegistryEventsBean;
import com.obvelor.lisa.dradis.client.RegistryMetricsBean;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.utils.DradisDateUtils;
import com.obvelor.util.SignatureSupport;
import com.obvelor.util.StrUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DradisCommContext {
	private static final Logger log = LoggerFactory.getLogger(DradisCommContext.class);
	
	@NonNls
	static final String keyStoreFName = "com.obvelor.util.itkoKeys.res";
	@NonNls
	static final String keyStorePassword = "itkoKeys";
	@NonNls
	static final String licenseKeyName = "itkoKey";
	
	public static enum CommType { AMQ, REST, NONE };
	private DradisCommStrategy strategy = null;
	String dradisUrl = null;
	String restUrl = null;
	
	/**
	 * Constructor
	 * 
	 */
	public DradisCommContext() {
	    // getCommType fills in dradisUrl or restUrl as a side effect, so it must run before the
	    // switch reads them.
	    CommType tt = getCommType();
	    
		switch(tt) {
		case AMQ:
			if ((dradisUrl != null) && (!dradisUrl.isEmpty()))
				strategy = new DradisAmqStrategy(dradisUrl);
			break;
		case REST:
			if ((restUrl != null) && (!restUrl.isEmpty()))
				strategy = new DradisRestStrategy(restUrl);
			break;
		// Reached for NONE; strategy stays null and every send falls back to the cache.
		default:
			log.error("Error - Need valid Enterprise Dashboard setup properties for registry");
		}

	}

	
	/**
	 * 
	 * Constructor using the given strategy.
	 * 
	 * @param testStrategy
	 */
	public DradisCommContext(DradisCommStrategy testStrategy ) {
		
		// With no strategy given, the URLs are still resolved so getCommType results match the
		// default constructor, but strategy stays null.
		if (testStrategy == null) {
			// only resolves the configured URLs; no strategy is created
		    getCommType();
		}
		strategy = testStrategy;
	}

	/**
	 * 
	 * Return type of Dradis communication mechanism being used.
	 * 
	 * @return REST if the Enterprise Dashboard host is set
	 *         AMQ if the Enterprise Dashboard service URL is set
	 *         NONE otherwise.
	 *         
	 */
	public CommType getCommType() {
		CommType ct = CommType.NONE;
		boolean restHttpsEnabled = StrUtil.safeBooleanValue(Environment.getProperty("devtest.enterprisedashboard.https.enabled"),false) ;
		String  restHost = Environment.getProperty("devtest.enterprisedashboard.host",null);
		int     restPort = StrUtil.safeIntValue(Environment.getProperty("devtest.enterprisedashboard.port"),1506) ;
		
		// A non-empty host takes priority over the service URL, which is then never read.
		if (restHost != null && (!restHost.isEmpty())) {
			ct = CommType.REST;
			restUrl  = (restHttpsEnabled) ? "https://" : "http://";
			restUrl += restHost + ":" + restPort;
		} else {
			dradisUrl = Environment.getProperty("lisa.enterprisedashboard.service.url",null);
			if (dradisUrl != null && (!dradisUrl.isEmpty())) {
				ct = CommType.AMQ;
			}
		} 
		return ct;
	}
	

	/**
	 * Get the Dradis URL of the current strategy.
	 * 
	 * @return dradisUrl, or null if there is no strategy
	 */
	public String getDradisUrl() {
		if (strategy != null)
			return strategy.getDradisUrl();
		
		return null;
	}

	/**
	 * 
	 * Get connection information for database being used by Dradis.
	 * 
	 * @return Map with connection info, or null if there is no strategy
	 */
	public Map<String, String> getDradisDbInfo() {
		if (strategy != null)
			return strategy.getDradisDbInfo();
		
		return null;
	}


	
	/*--------------------------------------------------------------*
	 *                                                              *
	 * Dradis Communication APIs                                    *
	 *                                                              *
	 *--------------------------------------------------------------*/

	
	/**
	 * 
	 * Checks stored and cached activations for this registry and, if none
	 * is valid, requests a new activation from Dradis.
	 * 
	 * @param name
	 * @param rb
	 * @return true if the registry is activated
	 */
	public boolean doEnterpriseDashboardHandshake(ServiceName name, RegistryBean rb) {
		log.debug("doEnterpriseDashboardHandshake:");
		  
		  try {
			  if (strategy == null) {
				  log.error("Missing Enterprise Dashboard setup for registry connection");
				  return false;
			  }
			  
		      RegistryActivationBean rab = new RegistryActivationBean();
		      rab.setMachineName("localhost") ;
		      rab.setRegistryName(name.getName()) ;
		      rab.setRegistryPort(""+name.getPort()) ;
		      rab.setDradisUrl(strategy.getDradisUrl());
		      
		      List<DbActivation> activations = JpaUtilWrapper.getAnnotations();
		      DbActivation activation; Calendar calExpireTime, now; String expireTime;
		      boolean isExpired; 
		      // Stored activations are tried first, then the cache directory, and a new request to
		      // Dradis is made only if neither yields a valid signature.
		      for (Iterator iterator = activations.iterator(); iterator.hasNext();) {
			        activation = (DbActivation) iterator.next();
			        
			        log.debug("database activation signature: '" + activation.getSignature() 
			        		  + "', Expire Time='" + activation.getExpireTime());
			        
		            // Check expire time.
		            isExpired = false;
		            calExpireTime = Calendar.getInstance();
		            calExpireTime.setTime(activation.getExpireTime());
		            now = Calendar.getInstance();

		            // An expire time equal to now already counts as expired; only a strictly later
		            // time is kept and checked.
		            if(!calExpireTime.after(now)){
		              isExpired = true;
		            }

		            
		            // If its not expired, then first, create the string that was originally hashed
		            // (strategy.getActivationParmStr(rab)) and use it, along with the signature, to
		            // verify the signature. And, if it verifies, we assume that the expire time
		            // wasn't changed, since it's part of the string hashed and an altered expire
		            // time would cause the signature check to fail.
		            
		            // If not expired...
		            if(!isExpired){
		              // Set the expire time for this registry. It is part of the string
		              // that is hashed and signed.
		              expireTime = DradisDateUtils.formatNoMsec(activation.getExpireTime());
		              // The expire time must be set before building the parameter string, because
		              // it is part of the signed data; a changed expire time makes the signature
		              // check fail.
		              rab.setExpireTime(expireTime);
		              
		              // Verify the license...
		              if(SignatureSupport.verifyDataSigned(keyStoreFName, keyStorePassword,licenseKeyName, 
		                                                   activation.getSignature(), 
		                                                   strategy.getActivationParmStr(rab))) {
		                // Valid license found.
		                log.debug("Valid registry activation found. Expire Time=" + activation.getExpireTime());
		                
		                // We're done for now.
		                return true;
		            }

		            // Otherwise, just delete it.
		            }else{
		              // Only expired rows are deleted; a row that is unexpired but fails
		              // verification stays in the database and the loop moves on.
		              JpaUtilWrapper.deleteRow(activation.getId());
		            }
		      }
		      
		      // Check the cache dir of activations
		      File activationcache = new File(Environment.getLisaHomeFile("activations"));
		      	if (activationcache.exists()) {
		      		// Unreadable files and those holding other types are logged or skipped and the
		      		// next file is tried.
		      		File[] listOfFiles = activationcache.listFiles(); 
		      		for (int i = 0; i < listOfFiles.length; i++) {
		      		    if (listOfFiles[i].isFile()) {
		      		    	String filepath = listOfFiles[i].getPath();
		      		    	try {
		      		    		FileInputStream file = new FileInputStream(filepath);
		      		    		try {
		      		    			BufferedInputStream buffer = new BufferedInputStream(file);
		      		    			try {
		      		    				ObjectInputStream input = new ObjectInputStream(buffer);
		      		    				// The filter allows only classes from the client bean
		      		    				// package, java.lang and java.util, and rejects everything
		      		    				// else before any object is built.
		      		    				input.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
		      		    						"com.obvelor.lisa.dradis.client.*;java.lang.*;java.util.*;!*"));
		      		    				try {
		      		    					Object obj = input.readObject();
		      		    					if (obj instanceof RegistryActivationResponseBean) {
		      		    						RegistryActivationResponseBean rarb = (RegistryActivationResponseBean) obj;
		      		    						isExpired = false;
		      		    						try {
		      		    							// An expire time that cannot be parsed is treated as
		      		    							// expired, so the cache file is deleted.
		      		    							Date dtExpireTime = DradisDateUtils.parse(rarb.getExpireTime());
		      		    							calExpireTime = Calendar.getInstance();
		      		    							calExpireTime.setTime(dtExpireTime);
		      		    							now = Calendar.getInstance();

		      		    							if(!calExpireTime.after(now)){
		      		    								isExpired = true;
		      		    							}
		      		    						} catch (ParseException pe) { 
		      		    							isExpired = true; 
		      		    						}

		      		    						// If expired...
		      		    						if(isExpired){ // delete it
		      		    							// quick close streams, file so we can delete it
		      		    							input.close();
		      		    							buffer.close();
		      		    							file.close();
		      		    							if (!listOfFiles[i].delete())
		      		    								log.error("Error deleting file '"+listOfFiles[i].getPath()+"'");
		      		    						} else {
		      		    							// The cached expire time string is signed as is, so
		      		    							// it is set without reformatting, unlike the
		      		    							// database path.
		      		    							rab.setExpireTime(rarb.getExpireTime());

		      		    							// Verify the license...
		      		    							if(SignatureSupport.verifyDataSigned(keyStoreFName, keyStorePassword,licenseKeyName, 
		      		    									rarb.getSignature(), strategy.getActivationParmStr(rab))) {

		      		    								// Valid license found.
		      		    								log.debug("Valid registry activation found. Expire Time=" + rarb.getExpireTime());

		      		    								// We're done for now.
		      		    								return true;
		      		    							}
		      		    						}
		      		    					}
		      		    				} finally {
		      		    					input.close();
		      		    				}
		      		    			} finally {
		      		    				buffer.close();
		      		    			}
		      		    		} finally {
		      		    			file.close();
		      		    		}
		      		    	} catch (ClassNotFoundException ex) {
		      		    		log.error(ex.getMessage(),ex);
		      		    	} catch (IOException ex) {
		      		    		log.error(ex.getMessage(),ex);
		      		    	} 
		      		    }
		      		}
		      	}

		      // Take registry data we already have, package it up and POST it for activation
		      rab.setRegistryBean(rb);
		      // The registry data is attached only for the outgoing request; the cached checks
		      // above do not depend on it.
		      DradisActivationData dradisData = getActivationData(rab);
		      if ((dradisData != null)  && dradisData.isValidResponse()) {
		        // Verify the signature of the activation data returned by Dradis.
		        if(SignatureSupport.verifyDataSigned(keyStoreFName, keyStorePassword, 
		            licenseKeyName, dradisData.getSignature(), dradisData.getDataString())) {
		          // Store the activation with its expire time.
		          log.debug("Registry Activated. Expire Time=" + dradisData.getExpireTimeString());
		          
		          Date dtExpireTime = null;
		          if (log.isDebugEnabled()) {
		        	  log.debug("Locale country: "+Locale.getDefault().getCountry()
		        			   +" display country: "+ Locale.getDefault().getDisplayCountry()
		        		   	   +" language: " + Locale.getDefault().getLanguage()
		        		   	   +" display language: " + Locale.getDefault().getDisplayLanguage()
	                );
		          }
		          
		          try {
		            dtExpireTime = DradisDateUtils.parseNoMsec(dradisData.getExpireTimeString());
		            // The activation is stored only after a successful parse, so a later handshake
		            // can accept it from the database without contacting Dradis.
		            JpaUtilWrapper.addActivation(dtExpireTime, dradisData.getSignature());
		          } catch(Exception ex) {
		        	log.debug("Error processing registry activation " + ex.getMessage());
		            // Parse or store failures return false even though the signature was valid.
		            return false;
		          }
		          
		          return true;
		        }
		      } else {
		        return false;
		      }
		  } catch(Exception ex) {
			    ex.printStackTrace();
		        System.exit(-1);
		  }
		  
		  // Reached when a valid response arrives but its signature does not verify.
		  return false;
	}

	/**
	 * 
	 * Requests activation data from Dradis, retrying up to the configured
	 * activation retry count.
	 * 
	 * @param rab
	 * @return the activation data, or null if none was obtained
	 */
	public DradisActivationData getActivationData(RegistryActivationBean rab) {

		DradisActivationData dradisData = null;
	    int retry = Environment.getActivationRetryCount();
	    
	    // Tries at most the configured retry count; a count of zero or less makes no attempt and
	    // returns null.
	    while (retry-- > 0) {
	      // Try to contact Dradis; on failure wait and try again.
	      try {
			
			// An unreachable Dradis, an invalid response and a thrown exception are all treated
			// the same way: wait five seconds and retry.
			if (strategy.isReachable()) {
			  dradisData = strategy.getActivationData(rab);
	          if ((dradisData != null)  && dradisData.isValidResponse()) {
	            return dradisData;
	          }
			}
		  } catch (Exception eknown) {
	        // Generic Exception catch
	      }
		  
	      // An interrupt only ends the current wait early; the loop keeps going.
	      try { Thread.sleep(5000); } catch(InterruptedException eknown) { };
	    }
	    
	    return (DradisActivationData)null; 
	}

	/**
	 * 
	 * @return true if the strategy can reach Dradis
	 */
	public boolean isReachable() {
		if (strategy != null)
			return strategy.isReachable();
		
		return false;
	}
	
	/**
	 * 
	 * Sends a cached object to Dradis according to its type.
	 * 
	 * @param obj
	 * @return processed
	 * @throws RemoteException
	 */
	public boolean processDradisObject(Object obj) throws RemoteException {
		boolean processed = false;

		if (strategy != null) {
			
			if (obj instanceof RegistryEventsBean) {
				RegistryEventsBean reb = (RegistryEventsBean)obj;
				processed = strategy.registryEventsToDradis(reb);
			} else if (obj instanceof RegistryMetricsBean) {
				RegistryMetricsBean rmb = (RegistryMetricsBean) obj;
				processed = strategy.registryMetricsToDradis(rmb);
			} else if (obj instanceof RegistryBean) {
				RegistryBean rb = (RegistryBean) obj;
				processed = strategy.registryDataToDradis(rb);
			} else if (obj instanceof ComponentAccessEventBean) {
				ComponentAccessEventBean caeb = (ComponentAccessEventBean) obj;
				processed = strategy.componentAccessEventToDradis(caeb);
			} else {
				// Unknown types are only logged and report false; they are not cached again here.
				log.error("Unhandled object type in dradis cache '" + obj.getClass().getName() + "'");
			}
		}
		
		return processed;
	}
	


	/**
	 * Sends registry meta data to Dradis if reachable
	 * else, save to Dradis cache for later transmission.
	 * 
	 * @param rb
	 * @return processed
	 */
	public boolean registryDataToDradis(RegistryBean rb) {
	    boolean processed = false;
	    
		if (strategy != null) {
			log.debug("sending registry meta data for component '"+rb.getComponentName()+"' to dradis.");
			processed = strategy.registryDataToDradis(rb);
		}

		// Anything not sent, including when there is no strategy, is saved to the cache for a
		// later send.
		if (!processed) {
			log.debug("Saving component to dradis cache.");
			JpaUtilWrapper.saveObjectToDradisCache(rb);
		}
		
		return processed;
	}

	
	/**
	 * Sends registry events data to Dradis if reachable 
	 * else, save to Dradis cache for later transmission.
	 * 
	 * @param reb
	 * @return processed
	 */
	public boolean registryEventsToDradis(RegistryEventsBean reb) {
		boolean processed = false;
		if (reb != null) {
			// A null or empty event list counts as sent so nothing is cached for it.
			if (reb.getComponentEvents() == null || reb.getComponentEvents().isEmpty())
				return true;
			
			if (strategy != null) {
			    log.debug("sending registry events data for component '"
			    + reb.getComponentEvents().get(0).getComponentName()+"' to dradis.");
				processed = strategy.registryEventsToDradis(reb);
			}
		}

		// A null bean also reaches here and is passed to the cache.
		if (!processed) {
			log.debug("Saving component to dradis cache.");
			JpaUtilWrapper.saveObjectToDradisCache(reb);
		}
		return processed;
	}

	
	/**
	 * Sends component access event data to Dradis if reachable 
	 * else, save to Dradis cache for later transmission.
	 * 
	 * @param caeb
	 * @return processed
	 */
	public boolean componentAccessEventToDradis(ComponentAccessEventBean caeb) {
	    boolean processed = false;
	    
		if (strategy != null) {
		    log.debug("sending component access event data for component '"+caeb.getComponentName()+"' to dradis.");
			processed = strategy.componentAccessEventToDradis(caeb);
		}
		
		if (!processed) {
			log.debug("Saving component to dradis cache.");
			JpaUtilWrapper.saveObjectToDradisCache(caeb);
		}
		
		return processed;
	}

	
	/**
	 * Sends registry metrics data to Dradis if reachable 
	 * else, save to Dradis cache for later transmission.
	 * 
	 * @param rmb
	 * @return processed
	 */
	public boolean registryMetricsToDradis(RegistryMetricsBean rmb) {
	    boolean processed = false;
	    
		if (strategy != null) {
		    if (!rmb.getComponentMetrics().isEmpty())
		        log.debug("sending registry metric data for component '"
		        +rmb.getComponentMetrics().get(0).getComponentName()+"' to dradis.");
			processed = strategy.registryMetricsToDradis(rmb);
		}
		
		if (!processed) {
			log.debug("Saving component to dradis cache.");
			JpaUtilWrapper.saveObjectToDradisCache(rmb);
		}
		
		return processed;

	}
	
}
