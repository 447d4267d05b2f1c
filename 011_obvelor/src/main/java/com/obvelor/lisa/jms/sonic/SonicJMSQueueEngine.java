/*
 * Opens or reuses JMS connections to a Sonic MQ broker and resolves the publish, subscribe and
 * reply-to queues for the inherited queue engine. getSession reuses a session kept under its
 * parsed key, along with the connection stored under that key plus CONNECTION_ADDON_KEY. Otherwise
 * setUpConnectionFactory gets a connection from SonicUtilities.getConnection, and getSession
 * starts it and opens an auto-acknowledge session. Each destination method tries
 * checkState4DestinationObject first and creates a queue by name only when that returns null.
 */
package com.obvelor.lisa.jms.sonic;

import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.JMSQueueEngine;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.utils.NotSerializableStateWrapper;
import com.obvelor.util.StrUtil;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;

/**
 * JMSEngine for Message Oriented Messaging using Sonic MQ.
 * 
 * Use this JMS engine when connecting to Sonic MQ console.
 */
public class SonicJMSQueueEngine extends JMSQueueEngine 
	implements MessageListener
{
	public synchronized void prepare() throws Exception
	{
		// Set before super.prepare(), so the base preparation already runs with 1.1. getSession
		// then takes the generic createSession branch rather than createQueueSession.
		version = 1.1;
		super.prepare();
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSQueueEngine#describeConnection()
	 */
	protected String describeConnection()
	{
		// Gives host:port text for display, matching the values used to connect. For example, host
		// broker1 with port text 2506 gives broker1:2506; JMSNode.DEF_SONIC_PORT is the fallback
		// passed to safeIntValue.
		return 	""+ts.parseInState(n.getSonicBrokerHost())+":"+ StrUtil.safeIntValue(ts.parseInState(n.getSonicBrokerPort()), JMSNode.DEF_SONIC_PORT);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSQueueEngine#setUpConnectionFactory(java.lang.String)
	 */
	protected synchronized void setUpConnectionFactory(String sessKey)	throws Exception
	{
		connection = SonicUtilities.getConnection(ts.parseInState(n.getSonicBrokerHost()), StrUtil.safeIntValue(ts.parseInState(n.getSonicBrokerPort()), JMSNode.DEF_SONIC_PORT),
						ts.parseInState(n.getSonicBrokerUser()), ts.parseInState(n.getSonicBrokerPassword()));
		
		if(connection!=null) connection.setExceptionListener(this);
		
		// Only keep-ref or asynchronous receivers keep the connection. Storing it under sessKey +
		// CONNECTION_ADDON_KEY lets a later getSession call with the same key restore it alongside
		// the kept session.
		if (connection!=null && (n.isKeepRef(ts) || n.isAsyncReceiver()) ) 
		{
			ts.setStateValue(sessKey + CONNECTION_ADDON_KEY, new NotSerializableStateWrapper(connection));
			sharedConnections.add(connection);
		}
	}

	/*
	 * Returns the session stored in the test state under the key, or builds a new one.
	 */
	protected synchronized Session getSession(boolean trans, String key) throws Exception 
	{
		String sessKey = ts.parseInState(key);
		if (cat.isDebugEnabled()) {
			cat.debug("SONIC-JMS SessionKey: " + sessKey);
		}
		Object wrapper = ts.getStateObject(sessKey);

		Session session = null;
		if (wrapper != null)
			if (version == 1.0)
				session = (QueueSession)((NotSerializableStateWrapper)wrapper).getObject();
			else
				session = (Session)((NotSerializableStateWrapper)wrapper).getObject();
		
		if (session != null) 
		{
			// Puts the connection that owns the reused session back into the connection field, so
			// later work uses it and not whichever connection was there before.
			Object queueConn = ts.getStateObject(sessKey + CONNECTION_ADDON_KEY);
			if (version == 1.0)
				connection = (QueueConnection) ((NotSerializableStateWrapper)queueConn).getObject();
			else
				connection = (Connection) ((NotSerializableStateWrapper)queueConn).getObject();
			
			return session;
		}

		//-- Build a Session
		Session newSession = null;
		setUpConnectionFactory(sessKey);
		// Runs after setUpConnectionFactory has assigned the connection field, and before the
		// session is made. A JMS connection delivers no messages to consumers until it is started.
		connection.start();
		if (version == 1.0) 
			newSession = ((QueueConnection) connection).createQueueSession(trans, Session.AUTO_ACKNOWLEDGE);
		else
			newSession = connection.createSession(trans, Session.AUTO_ACKNOWLEDGE);

		return newSession;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSQueueEngine#getPublishQueue()
	 */
	protected synchronized Queue getPublishQueue() throws Exception
	{
		Queue pq = null;
		// Returns null unless publishing is enabled and this engine is a PUBLISHER. pubSession
		// must be non-null by the time the create step is reached.
		if (n.isPublishEnabled() && PUBLISHER) 
		{
			String dest = ts.parseInState(n.getPublishDestination());
			if(cat.isDebugEnabled())
				cat.debug("SONIC-JMS Publish " + instanceName + " dest name: " + dest);
			
			// A non-null result from the stored-object lookup is used as is; only null leads to
			// creating a queue from the parsed name.
			pq = checkState4DestinationObject(dest);
			if (pq == null)
			{
				pq = pubSession.createQueue(dest);
			}
		}
		else
		{
			if(cat.isDebugEnabled())
				cat.debug("SONIC-JMS Publish " + instanceName + " is not enabled to send... ");
		}
		
		return pq;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSQueueEngine#getSubscribeQueue()
	 */
	protected synchronized Queue getSubscribeQueue() throws Exception
	{
		if (PUBLISHER) 
			return null;
		
		if (!n.isSubscribeEnabled())
		{
			return null;
		}
		Queue rq = null;
        if (n.isUseTempEnabled()) 
        	rq = (Queue) createTempResponseQueueOrTopic(subSession);
        else 
        {
		    String dest = ts.parseInState(n.getSubscribeDestination());
			if(cat.isDebugEnabled())
				cat.debug("SONIC-JMS Subscribe " + instanceName + " dest name: " + dest);

			rq = checkState4DestinationObject(dest);
		    if (rq == null)
		    	rq = subSession.createQueue(dest);
        }

		// Replaces qMessageConsumer on every call, binding it to the resolved queue and, when a
		// selector is set, to its parsed form.
		if (selector != null) qMessageConsumer = subSession.createConsumer(rq, ts.parseInState(selector));
        else qMessageConsumer = subSession.createConsumer(rq);
        
		return rq;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSQueueEngine#getReplyToQueueOrTopic(javax.jms.Session)
	 */
	protected synchronized Destination getReplyToQueueOrTopic(Session session)	throws Exception
	{
		String dest = n.getReplyToName();
		// Unlike the publish path, the lookup uses the raw reply-to name. Parsing, the empty check
		// and queue creation on pubSession happen only when nothing is found.
		Destination destination = checkState4DestinationObject(dest);
		if (destination == null) 
		{
			dest=ts.parseInState(dest);
			if (StrUtil.isEmpty(dest))
				throw new TestDefException(Strings.get("jms.engine.empty.replyto"), null);
			
			destination = pubSession.createQueue(dest);
		}
		if(cat.isDebugEnabled())
			cat.debug("JMS ReplyTo " + instanceName + " dest name: " + dest);
		return destination;
	}
}
