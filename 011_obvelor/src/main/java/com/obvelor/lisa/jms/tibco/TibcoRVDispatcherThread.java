/*
 * Pumps events from one TibrvQueue by calling its blocking dispatch in an endless loop, so the RV
 * callbacks queued on it run on this thread. It exits quietly when it is given no queue, and any
 * exception thrown by dispatch ends the thread after a debug log.
 */
package com.obvelor.lisa.jms.tibco;

import com.tibco.tibrv.TibrvQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TibcoRVDispatcherThread implements Runnable {
    
        protected static Log log = LogFactory.getLog(TibcoRVDispatcherThread.class);
    
        TibrvQueue q;
        TibcoRVEngineCallBacks engine;
    
        public TibcoRVDispatcherThread(TibrvQueue q, TibcoRVEngineCallBacks engine) {
            this.q = q;
            this.engine = engine;
        }
        
        public void run() {
            if(q == null) {
             if(log.isDebugEnabled())
              log.debug("TIBCO-RV - ENGINE - DispatcherThread has no Queue so we will exit.");
             return;
            }
            
            try {
             // There is no exit test. The loop stops only when dispatch throws, and the exception
             // is then swallowed so the thread ends without an error being reported.
             for(;;) {
                 if(log.isDebugEnabled())
                     log.debug("TIBCO API CALL: TibrvQueue.dispatch()");
                 q.dispatch();  // this call blocks...
                 if(log.isDebugEnabled())
                  log.debug("TIBCO-RV - ENGINE - DispatcherThread has run an event...");
             }
            } catch (Exception e) {
             // Any failure while dispatching ends the thread.
             if(log.isDebugEnabled())
              log.debug("TIBCO-RV - ENGINE - DispatcherThread has been destroyed.", e);
             return;
            }
        }
        
    }
