/*
 * Topic counterpart of the Sonic queue engine: it opens or reuses JMS connections to a Sonic MQ
 * broker and resolves the publish, subscribe and reply-to topics. getSession reuses a session kept
 * under its parsed key, together with the connection stored under that key plus
 * CONNECTION_ADDON_KEY. Otherwise setUpConnectionFactory gets a connection from
 * SonicUtilities.getConnection, which getSession starts before opening an auto-acknowledge
 * session. Each destination method tries checkState4DestinationObject first and creates a topic by
 * name only when that returns null.
 */
package com.obvelor.lisa.jms.sonic;

import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.JMSTopicEngine;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.utils.NotSerializableStateWrapper;
import com.obvelor.util.StrUtil;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * JMSEngine for Message Oriented Messaging using Sonic MQ.
 * 
 * Use this JMS engine when connecting to Sonic MQ console.
 */
public class SonicJMSTopicEngine extends JMSTopicEngine implements MessageListener
{
	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSTopicEngine#prepare()
	 */
	public synchronized void prepare() throws Exception
	{
		// Set before super.prepare(), so the base preparation already sees 1.1 and getSession uses
		// the generic createSession branch, not createTopicSession.
		version = 1.1;
		super.prepare();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSTopicEngine#describeConnection()
	 */
	protected String describeConnection()
	{
		// Same host:port text as used to connect; for example, host broker1 and port text 2506
		// give broker1:2506.
		return 	""+ts.parseInState(n.getSonicBrokerHost())+":"+ StrUtil.safeIntValue(ts.parseInState(n.getSonicBrokerPort()), JMSNode.DEF_SONIC_PORT); 
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSTopicEngine#setUpConnectionFactory(java.lang.String)
	 */
	protected synchronized void setUpConnectionFactory(String sessKey)	throws Exception 
	{
		connection = SonicUtilities.getConnection(ts.parseInState(n.getSonicBrokerHost()), StrUtil.safeIntValue(ts.parseInState(n.getSonicBrokerPort()), JMSNode.DEF_SONIC_PORT),
						ts.parseInState(n.getSonicBrokerUser()), ts.parseInState(n.getSonicBrokerPassword()));
		
		// Registers this engine to be told of asynchronous connection failures.
		if(connection!=null) connection.setExceptionListener(this);
		
		// Only keep-ref or asynchronous receivers keep the connection. It is stored beside the
		// session key and added to sharedConnections.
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
				session = (TopicSession)((NotSerializableStateWrapper)wrapper).getObject();
			else
				session = (Session)((NotSerializableStateWrapper)wrapper).getObject();
		
		if (session != null) 
		{
			// Restores the connection that owns the reused session into the connection field.
			Object topicConn = ts.getStateObject(sessKey + CONNECTION_ADDON_KEY);
			if (version == 1.0)
				connection = (TopicConnection) ((NotSerializableStateWrapper)topicConn).getObject();
			else
				connection = (Connection) ((NotSerializableStateWrapper)topicConn).getObject();
			
			return session;
		}

		//-- Build a Session
		Session newSession = null;
		// Assigns the connection field, so it must come before start().
		setUpConnectionFactory(sessKey);
		// A JMS connection delivers nothing to consumers until it is started.
		connection.start();
		if (version == 1.0) 
			newSession = ((TopicConnection) connection).createTopicSession(trans, Session.AUTO_ACKNOWLEDGE);
		else
			newSession = connection.createSession(trans, Session.AUTO_ACKNOWLEDGE);

		return newSession;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSTopicEngine#getPublishTopic()
	 */
	protected synchronized Topic getPublishTopic() throws Exception
	{
		Topic pt = null;
		// Returns null unless publishing is enabled and this engine is a PUBLISHER.
		if (n.isPublishEnabled() && PUBLISHER) 
		{
			String dest = ts.parseInState(n.getPublishDestination());
			if(cat.isDebugEnabled())
				cat.debug("SONIC-JMS Publish " + instanceName + " dest name: " + dest);
			
			pt = checkState4DestinationObject(dest);
			if (pt == null) 
			{
				pt = pubSession.createTopic(dest);
			}
		}
		else
		{
			if(cat.isDebugEnabled())
				cat.debug("SONIC-JMS Publish " + instanceName + " is not enabled to send... ");
		}
		
		return pt;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSTopicEngine#getSubscribeTopic()
	 */
	protected synchronized Topic getSubscribeTopic() throws Exception
	{
		if (PUBLISHER) 
			return null;
		
		if (!n.isSubscribeEnabled())
		{
			return null;
		}
		
	    Topic rt = null;
        // A temporary topic from subSession takes the place of the configured subscribe
        // destination.
        if (n.isUseTempEnabled()) 
        	rt = (Topic) createTempResponseQueueOrTopic(subSession);
        else 
        {
		    String dest = ts.parseInState(n.getSubscribeDestination());
			if(cat.isDebugEnabled())
				cat.debug("SONIC-JMS Subscribe " + instanceName + " dest name: " + dest);

			rt = checkState4DestinationObject(dest);
		    if (rt == null)
		    	rt = subSession.createTopic(dest);
        }

        // The false noLocal flag keeps messages published on this same connection deliverable.
        // tMessageConsumer is replaced on each call.
        if (selector != null) tMessageConsumer = subSession.createConsumer(rt, ts.parseInState(selector), false);
        else tMessageConsumer = subSession.createConsumer(rt);
        
		return rt;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.jms.JMSTopicEngine#getReplyToQueueOrTopic(javax.jms.Session)
	 */
	protected synchronized Destination getReplyToQueueOrTopic(Session session)	throws Exception 
	{
		String dest = n.getReplyToName();
		// The stored-object lookup uses the unparsed reply-to name. Only when it fails is the name
		// parsed, checked for emptiness and created as a topic on pubSession.
		Destination destination = checkState4DestinationObject(dest);
		if (destination == null) 
		{
			dest=ts.parseInState(dest);
			if (StrUtil.isEmpty(dest))
				throw new TestDefException(Strings.get("jms.engine.empty.replyto"), null);
			
			destination = pubSession.createTopic(dest);
		}
		if(cat.isDebugEnabled())
			cat.debug("JMS ReplyTo " + instanceName + " dest name: " + dest);
		return destination;
	}
}
