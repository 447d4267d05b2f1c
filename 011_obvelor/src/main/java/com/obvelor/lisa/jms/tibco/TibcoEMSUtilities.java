/*
 * Static helpers for TIBCO EMS. One checks whether the EMS client classes can be loaded through
 * the test environment's class loader. The other two build a topic or a queue connection from a
 * server URL, a client ID and an optional parameter map. The connection helpers use the
 * authenticated create call only when a user name is given, and they return the connection without
 * starting it.
 */
package com.obvelor.lisa.jms.tibco;

import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;
import com.tibco.tibjms.TibjmsQueueConnectionFactory;
import com.tibco.tibjms.TibjmsTopicConnectionFactory;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

public class TibcoEMSUtilities {

    public static boolean verifyClassesAvailable() { 
        try {
         // Passing true also runs the class's static initialisers, so an initialiser failure (a
         // LinkageError such as ExceptionInInitializerError) returns false instead of escaping to
         // the caller.
         Class.forName("com.tibco.tibjms.naming.TibjmsInitialContextFactory", true, Environment.getClassLoader()); //$NON-NLS-1$
         return true;
        } catch(Exception | LinkageError e) { // includes classnot found
         return false;
        }
       }
    
    
    public static Connection getTopicConnection(String url, String user, String password, String clientID, Map parameters) throws Exception {
        TopicConnectionFactory tcf = null;
        TopicConnection topicConn = null;
        // Both branches build the same factory and differ only in the create call. With an empty
        // user the password is ignored and the connection is made without credentials.
        if(!StrUtil.isEmpty(user)) {
         if(parameters != null)
          tcf = new TibjmsTopicConnectionFactory(url, clientID, parameters);
         else
          tcf = new TibjmsTopicConnectionFactory(url, clientID);
         topicConn = tcf.createTopicConnection(user, password);
        } else {
         if(parameters != null)
          tcf = new TibjmsTopicConnectionFactory(url, clientID, parameters);
         else
          tcf = new TibjmsTopicConnectionFactory(url, clientID);
         topicConn = tcf.createTopicConnection();
        }
        return topicConn;
       }
       
       /**
        * Works like getTopicConnection but for queues. A null parameters map selects the
        * two-argument factory constructor, and an empty user selects the credential-free create
        * call.
        */
       public static Connection getQueueConnection(String url, String user, String password, String clientID, Map parameters) throws Exception {
        QueueConnectionFactory queueConFactory = null;
        QueueConnection queueConn = null;
        if(!StrUtil.isEmpty(user)) {
         if(parameters != null)
          queueConFactory = new TibjmsQueueConnectionFactory(url, clientID, parameters);
         else
          queueConFactory = new TibjmsQueueConnectionFactory(url, clientID);
         queueConn = queueConFactory.createQueueConnection(user, password);
        } else {
         if(parameters != null)
          queueConFactory = new TibjmsQueueConnectionFactory(url, clientID, parameters);
         else
          queueConFactory = new TibjmsQueueConnectionFactory(url, clientID);
         queueConn = queueConFactory.createQueueConnection();
        }
        return queueConn;
       }

}
