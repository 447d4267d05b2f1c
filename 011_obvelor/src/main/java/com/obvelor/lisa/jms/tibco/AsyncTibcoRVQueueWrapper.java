package com.obvelor.lisa.jms.tibco;

import com.obvelor.lisa.jms.AsyncQueueWrapper;
import com.obvelor.lisa.jms.JMSEngine;

/**
 * Async queue wrapper used for Tibco RV.
 */
public class AsyncTibcoRVQueueWrapper extends AsyncQueueWrapper {
   /**
    * Only passes the queue name and engine through; any Tibco RV specific behaviour has to be
    * added here.
    */
   public AsyncTibcoRVQueueWrapper(String qn, JMSEngine engine) {
      super(qn, engine);
   }
}
