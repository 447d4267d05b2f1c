package com.obvelor.lisa.esb.tibco;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.JMSQueueEngine;
import com.obvelor.lisa.jms.tibco.TibcoEMSUtilities;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.utils.NotSerializableStateWrapper;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;

/**
 * JMSqueueEngine for interacting with an TIBCO messaging server
 */
public class TibcoDirectJMSQueueEngine extends JMSQueueEngine implements MessageListener
{
    @Override
    protected String describeConnection()
    {
        return    ts.parseInState(n.getJndiServerURL());
    }



	@Override
	protected synchronized void setUpConnectionFactory(String sessKey) throws Exception 
	{
        // Custom connection properties are passed only when at least one is set; otherwise null is
        // passed. Each value is resolved against test state.
        ParameterList pl=n.getCustomConnectionProps();
        Map<String,String> m=null;
        if(pl!=null&&pl.size()>0) {
            m=new HashMap<String, String>();
            for(Parameter p: pl)
                m.put(p.getKey(), ts.parseInState(p.getValue()));
        }
        connection=TibcoEMSUtilities.getQueueConnection(ts.parseInState(n.getJndiServerURL()), ts.parseInState(n.getUser()), ts.parseInState(n.getPassword()),null,m);
        if (connection != null)
            connection.setExceptionListener(this);
        
        // The connection is stored in state and kept for closing only when the reference is kept
        // or the receiver is asynchronous; otherwise it is not shared.
        if (connection!=null&&(n.isKeepRef(ts)||n.isAsyncReceiver())) {
            //Add the connection to the state using the sessionkey
            ts.setStateValue(sessKey+ CONNECTION_ADDON_KEY, new NotSerializableStateWrapper(connection));
            //we add the per connection into to the sharedConnections for close !
            sharedConnections.add(connection);
        }
	}

	//NOTE: 1st. we check for a QueueSession in the state
	//else create one
	protected synchronized Session getSession(boolean trans, String key) throws Exception 
	{
        String sessKey = ts.parseInState(key);
        if (cat.isDebugEnabled())
            cat.debug("TIBCO-DIRECT-JMS SessionKey: "+ sessKey); //NON-NLS
        Session o = null;
        // A session already stored under this key is reused together with the connection stored
        // under the key plus CONNECTION_ADDON_KEY, so both must have been stored together.
        NotSerializableStateWrapper nssw=(NotSerializableStateWrapper)ts.getStateObject(sessKey);
        if(nssw!=null) {
            // JMS 1.0 uses the queue-specific session and connection types; later versions use the
            // generic ones.
            if(version==1.0)
                o=(QueueSession)nssw.getObject();
            else
                o=(Session)nssw.getObject();
            if(o!=null) {
                NotSerializableStateWrapper qconn=(NotSerializableStateWrapper)ts.getStateObject(sessKey+ CONNECTION_ADDON_KEY);
                if(version==1.0)
                    connection=(QueueConnection)qconn.getObject();
                else
                    connection=(Connection)qconn.getObject();
                return o;
            }
        }

            Session s = null;
            setUpConnectionFactory(sessKey);

            //done for both 1.0 and 2.0
            //We assume that the start has an autoStart aspect, since we may
            //be grabbing messages concurrently with the user consumer
            connection.start();
            if(version==1.0)
                s = ((QueueConnection)connection).createQueueSession(trans, Session.AUTO_ACKNOWLEDGE);
            else
                s = connection.createSession(trans, Session.AUTO_ACKNOWLEDGE);
            
            return s;

	}


    @Override
    protected synchronized Queue getPublishQueue() throws Exception 
	{
        Queue pq=null;
        // Returns null when publishing is disabled or this engine is not a publisher.
        if (n.isPublishEnabled() && PUBLISHER)
        {
            //see if we have a queue in the state
            pq =checkState4DestinationObject(n.getPublishDestination());
            if (pq == null)
            {               
                String dest = ts.parseInState(n.getPublishDestination());
                if (cat.isDebugEnabled())
                    cat.debug("TIBCO-DIRECT-JMS Publish "+instanceName+" dest name: " + dest); //NON-NLS
                
                // A queue stored in state under the destination name takes precedence over
                // creating one by name.
                pq = (pubSession.createQueue(dest));
            }
        }
        else
            if (cat.isDebugEnabled())
                cat.debug("TIBCO-DIRECT-JMS Publish "+instanceName+" is not enabled to send... "); //NON-NLS
        return pq;
    }

    /**
     * Get the queue to listen on for replies. We also create the QueueReceiver.
     * Only call if subscribe is enabled
     */
    @Override
    protected synchronized Queue getSubscribeQueue() throws Exception 
	{
        // A send-only engine never listens, so no receive queue or consumer is created.
        if (PUBLISHER)  //this is a send only module
            return null;

        if (!n.isSubscribeEnabled())
            return null;

        Queue rq = null;
        if(n.isUseTempEnabled())
            rq = (Queue)createTempResponseQueueOrTopic(subSession);
        else
        {
            //see if we have a queue in the state
            rq=checkState4DestinationObject(n.getSubscribeDestination());
            if(rq==null)
            {
                String dest=ts.parseInState(n.getSubscribeDestination());                   
                if (cat.isDebugEnabled())
                {
                    cat.debug("TIBCO-DIRECT-JMS Subscribe "+instanceName+" dest name: "+dest);//NON-NLS               
                }
                rq = subSession.createQueue(dest);
            }           
        }

        // The consumer is created here as a side effect; the selector is resolved against test
        // state first.
        if (selector != null)
            qMessageConsumer = (subSession.createConsumer(rq, ts.parseInState(selector)));
        else
            qMessageConsumer = (subSession.createConsumer(rq)); 

        return rq;
    }

    /**
     * Get a queue for the replyTo JMS message header
     */
    @Override
    protected synchronized Destination getReplyToQueueOrTopic(Session session) throws Exception 
	{
        String dest=n.getReplyToName();
        Destination d=checkState4DestinationObject(dest);
        if(d==null) {
            dest=ts.parseInState(dest);
            // An empty reply-to name after state substitution is a test definition error.
            if (StrUtil.isEmpty(dest))
                throw new TestDefException(ModuleLegacy.resources.get("jms.engine.empty.replyto"), null);
            d=pubSession.createQueue(dest);
        }
        if (cat.isDebugEnabled())
            cat.debug("JMS ReplyTo "+ instanceName+ " dest name: "+dest);  //NON-NLS

        return d;
    }


}
