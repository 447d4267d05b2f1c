package com.obvelor.lisa.jms;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.esb.oracle.AsyncOracleAqQueueWrapper;
import com.obvelor.lisa.jms.mq.AsyncMQQueueWrapper;
import com.obvelor.lisa.jms.tibco.AsyncTibcoRVQueueWrapper;
import com.obvelor.lisa.jms.wm.AsyncWMBrokerQueueWrapper;
import com.obvelor.lisa.test.ManagedState;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.NotSerializableStateWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps track of all instances of AsyncQueueWrapper throughout a test. Apart from sub-classes,
 * this is the only class that should create AsyncQueueWrapper objects.
 */
public class AsyncQueueWrapperControl extends ManagedState
{
    protected static Log log = LogFactory.getLog("com.obvelor.lisa.jms.AsyncQueueWrapperControl"); //$NON-NLS-1$
	
	// Constants
	public static final String PARAM_KEY             = "async.queuewrapper.control"; //$NON-NLS-1$
	public static final String DEF_QUEUEWRAPPER_NAME = "lisa.default.asyncqueue.wrapper";
	public static final String DEF_MQ_QUEUEWRAPPER_NAME = "lisa.default.asyncmqqueue.wrapper";
    public static final String DEF_ORACLE_AQ_QUEUEWRAPPER_NAME = "lisa.default.asyncoracleaqqueue.wrapper";
	public static final int    JMS_TYPE            = 1;
	public static final int    TIBCO_RV_TYPE       = 2;	
	public static final int    WM_BROKER_TYPE      = 3;

	/**
	 * Used a statistical data
	 */
	private static int createdCount = 0;

	/**
	 * Used a statistical data
	 */
	private static int removedCount = 0;

	/**
	 * Used a statistical data
	 */
	private static int lostMessageCount = 0;
	
	/**
	 * The current AsyncQueueWrapper instances, keyed by wrapper name.
	 */
	private HashMap CURRENT_QUEUES = new HashMap();
    
    /**
     * Returns the control stored in the test state, creating and storing a new one
     * if none is present.
     */
    public static AsyncQueueWrapperControl getControl(TestExec ts){
        // The control lives in the test state, so each test execution has its own set of wrappers
        // while the counters stay shared statically.
        AsyncQueueWrapperControl out = (AsyncQueueWrapperControl)ts.getStateObject(PARAM_KEY);
        if(out==null){
            out = new AsyncQueueWrapperControl();
            ts.setStateValue(PARAM_KEY, out);
        }
        return(out);
    }
	
	
	
	private AsyncQueueWrapperControl(){
		
	}
	
	
	
	/**
	 * Adds the given wrapper to the control
	 * 
	 * @param q a wrapper
	 */
	public void addAsyncQueueWrapper(AsyncQueueWrapper q){
		// A wrapper with the same name replaces the earlier entry without counting it as removed.
		CURRENT_QUEUES.put(q.getName(), q);
	}
	

	
	/**
	 * Factory method that will return an Async Queue wrapper. If one with the same name
	 * already exists then that wrapper is returned and the engine is added to it.
	 * Else a new AsyncQueueWrapper instance is returned and is tracked by this class.
	 * 
	 * @param name Name of the wrapper to use. Null or empty string will trigger use of default
	 * @param ts the current test
	 * @param type the type as constants defined in this file.
	 * @param engine the JMS engine to use for the wrapper
	 * @return the wrapper (either fresh or existing)
	 */
	public AsyncQueueWrapper instanceAsyncQueueWrapper(String name, TestExec ts, int type, JMSEngine engine){
		AsyncQueueWrapper out = null;
		
		// A null, empty or all-whitespace name falls back to the shared default, so unnamed
		// callers all share one wrapper.
		if(name==null || name.trim().length()<1)
			name = DEF_QUEUEWRAPPER_NAME;

		out = getAsyncQueueWrapper(name);
		if(out==null){
			// The type is consulted only when no wrapper of this name exists; an existing wrapper
			// is reused whatever its class, and only gains the engine.
			if(type==TIBCO_RV_TYPE){
				out = new AsyncTibcoRVQueueWrapper(name, engine);
			} else if (type==WM_BROKER_TYPE) {
				out = new AsyncWMBrokerQueueWrapper(name, engine);
			} else if (engine.getNode() instanceof IBMMQStep) {
			    out = new AsyncMQQueueWrapper(name, engine);
			} else {
				out = new AsyncQueueWrapper(name, engine);
			}
			createdCount++;
			addAsyncQueueWrapper(out);
		} else {
			out.addEngine(engine);
		}
		
		// The wrapper is published in the test state under its own name, once; wrapping it keeps
		// the live object out of state serialization.
		if(ts.getStateObject(out.getName())==null)
			ts.setStateValue(out.getName(), new NotSerializableStateWrapper(out));
		
		return(out);
	}
	
	/**
	 * Will return the current queue wrapper using the given name and may return null if non exist 
	 * with that name.
	 * 
	 * @param name wrapper name
	 * @return a wrapper associated with that name or null.
	 */
	public AsyncQueueWrapper getAsyncQueueWrapper(String name){
		return((AsyncQueueWrapper) CURRENT_QUEUES.get(name));
	}
	
	/**
	 * Drops all known wrappers, counting them as removed and their pending messages
	 * as lost.
	 */
	public void fullReset(){
		// Counters must be updated before the clear, since the depth total reads the map being
		// cleared.
		removedCount+=CURRENT_QUEUES.size();
		lostMessageCount+=getTotalCurrentMessageDepthofAllWrappers();
		CURRENT_QUEUES.clear();
	}
	
	
	/**
	 * Removes all wrappers that are no longer valid.
	 */
	public void clearInvalid(){
		Set s = CURRENT_QUEUES.keySet();
		Iterator i = s.iterator();
		
		AsyncQueueWrapper q = null;
		String key = null;
		while(i.hasNext()){
			key = (String) i.next();
	        q = (AsyncQueueWrapper) CURRENT_QUEUES.get(key);
			// Removal goes through the iterator so the map can shrink while it is being walked.
			if(q.isInvalid()){
				lostMessageCount+=q.getDepth();
				i.remove();
				removedCount++;
			}
		}
	}
	
	
	/**
	 * Clears all messages from an EXISTING wrapper. 
	 * @param name the name of the wrapper; nothing happens if no such wrapper exists
	 */
	public void clearMessagesFromAsyncQueueWrapper(String name){
		AsyncQueueWrapper q = getAsyncQueueWrapper(name);
		if(q!=null){
			// Messages being discarded are added to the lost count before they are cleared.
			lostMessageCount+=q.getDepth();
			q.clearMessages();
		}
	}
	


	/**
	 * Gets the status of the wrapper and how many wrappers exist
	 *  
	 * @param name the wrapper to check
	 * @return a textual status
	 */
	public String getAsyncQueueWrapperStatus(String name){
		AsyncQueueWrapper q = getAsyncQueueWrapper(name);
		String[] args = null;
		if(q!=null)
			args = new String[] {q.getDepth()+"", CURRENT_QUEUES.size()+""};
		else
			args = new String[] {
                    ModuleESB.resources.get("autogen.jms.AsyncQueueWrapperControl.str.0"), //$NON-NLS-1$
					CURRENT_QUEUES.size()+""};
		return(ModuleLegacy.resources.get("jms.async.consumer.node.wrapper.status", args));
	}


	/**
	 * Removes a current wrapper from use.
	 * @param name the name of the wrapper
	 */
	public void removeAsyncQueueWrapper(String name){
		AsyncQueueWrapper q = getAsyncQueueWrapper(name);
		if(q!=null){
			lostMessageCount+=q.getDepth();
			CURRENT_QUEUES.remove(name);
			removedCount++;
		}
	}


	/**
	 * Gets the names of all the current AsyncQueueWrappers being managed
	 * 
	 * @return Set of Strings
	 */
	public Set getAsyncQueueWrapperNames(){
		// This is the live key set, not a copy; changes to the control show through it.
		return(CURRENT_QUEUES.keySet());
	}


	/**
	 * Simple method to return an array of known current queue names to be used 
	 * to populate Swing JLists or JComboBoxes, this array will be empty 
	 * if no queues currently exist
	 * 
	 * @return String[], possibly empty
	 */
	public String[] getQueueWrapperList(){
		// Starts as a one-element array holding an empty string, which is what is returned if
		// building the list fails.
		String[] keys = {""};
		
		try{
			Set list = getAsyncQueueWrapperNames();
			if(list!=null){
				keys = new String[list.size()];
                list.toArray(keys);
			}
		}catch(Exception e){
			log.debug("Failed to create pulldown list of Queues: ", e); //$NON-NLS-1$
		}
		return(keys);
	}
	
	
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		return(ModuleESB.resources.get("autogen.jms.AsyncQueueWrapperControl.str.1",
				new Object[]{new Integer(CURRENT_QUEUES.size()), 
        		new Integer(createdCount),
				new Integer(removedCount),
				new Integer(lostMessageCount)}));
	}
	
	
	/**
	 * Count of how many messages held by all the wrappers
	 * @return sum
	 */
	private int getTotalCurrentMessageDepthofAllWrappers(){
		int out = 0;
		Set s = CURRENT_QUEUES.keySet();
		Iterator i = s.iterator();
		
		AsyncQueueWrapper q = null;
		String key = null;
		while(i.hasNext()){
			key = (String) i.next();
	        q = (AsyncQueueWrapper) CURRENT_QUEUES.get(key);
			// Invalid wrappers add nothing here, so a full reset does not count their messages as
			// lost.
			if(!q.isInvalid())
				out+=q.getDepth();
		}
		
		return(out);
	}
    

    /**
     * Returns the named IBM MQ wrapper, creating a new one if no MQ wrapper with
     * that name exists.
     */
    public AsyncMQQueueWrapper instanceAsyncMQQueueWrapper(String name, TestExec ts, JMSEngine engine){
        AsyncQueueWrapper out = null;
        
        if(name==null || name.trim().length()<1)
            name = DEF_MQ_QUEUEWRAPPER_NAME;

        out = getAsyncQueueWrapper(name);
        // A same-named wrapper of another class is replaced by a new MQ wrapper, so the cast on
        // return always holds.
        if(out!=null && out instanceof AsyncMQQueueWrapper){
            out.addEngine(engine);
        } else {
            boolean replaced = (out!=null);
            if(replaced)
                removeAsyncQueueWrapper(name);
        	out = new AsyncMQQueueWrapper(name, engine);
            addAsyncQueueWrapper(out);
        	createdCount++;
            if(replaced)
                ts.setStateValue(out.getName(), new NotSerializableStateWrapper(out));
        }
        
        if(ts.getStateObject(out.getName())==null)
            ts.setStateValue(out.getName(), new NotSerializableStateWrapper(out));
        
        return((AsyncMQQueueWrapper)out);
    }
    
    
    /**
     * Special Oracle AQ version of the MQ above.
     */
    public AsyncOracleAqQueueWrapper instanceAsyncOracleAqQueueWrapper(String name, TestExec ts, JMSEngine engine){
        AsyncQueueWrapper out = null;
        
        if(name==null || name.trim().length()<1)
            name = DEF_ORACLE_AQ_QUEUEWRAPPER_NAME;

        out = getAsyncQueueWrapper(name);
        // As with MQ, a same-named wrapper of another class is replaced so the cast below holds.
        if(out!=null && out instanceof AsyncOracleAqQueueWrapper){
            out.addEngine(engine);
        } else {
            boolean replaced = (out!=null);
            if(replaced)
                removeAsyncQueueWrapper(name);
            out = new AsyncOracleAqQueueWrapper(name, engine);
            addAsyncQueueWrapper(out);
            createdCount++;
            if(replaced)
                ts.setStateValue(out.getName(), new NotSerializableStateWrapper(out));
        }
        
        if(ts.getStateObject(out.getName())==null)
            ts.setStateValue(out.getName(), new NotSerializableStateWrapper(out));
        
        return((AsyncOracleAqQueueWrapper)out);
    }
    
    
    /**
     * Handles a few details of closing everything down.
     */
    public void destroy(){
    	fullReset();
    	// After this the control cannot be used again; any further call that reaches the map
    	// fails.
    	CURRENT_QUEUES = null;
    }
}
