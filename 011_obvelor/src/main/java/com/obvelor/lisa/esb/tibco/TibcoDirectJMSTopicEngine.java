/*
 * Opens TIBCO EMS topic connections and hands out sessions, plus publish, subscribe and reply-to
 * topics, for the inherited topic engine. Configured strings pass through ts.parseInState before
 * use. getSession first reuses a session and its connection saved in test state under the session
 * key. Otherwise setUpConnectionFactory opens a new connection, which is saved under the key plus
 * CONNECTION_ADDON_KEY only when the node keeps references or receives asynchronously. Topics are
 * looked up in state before being created by name on pubSession or subSession, so those sessions
 * must exist first.
 */
package com.obvelor.lisa.esb.tibco;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.JMSTopicEngine;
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
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * Sends a message out to Tibco using JMS topics.
 */
public class TibcoDirectJMSTopicEngine extends JMSTopicEngine implements MessageListener {

	@Override
	protected String describeConnection() {
		// Parses the URL so the description shows resolved property values rather than
		// placeholders.
		return ts.parseInState(this.n.getJndiServerURL());
	}
	
	/**
	 * Opens the topic connection and keeps it in state when it should be reused.
	 */
	protected synchronized void setUpConnectionFactory(String sessKey) throws Exception  {
		// Custom properties become a map only when the list is non-empty, otherwise null is
		// passed. Keys are used as written and values are parsed in state.
		ParameterList pl = this.n.getCustomConnectionProps();
		Map<String, String> m = null;
		if ( null != pl && pl.size() > 0 ) {
			m = new HashMap<String,String>();
			for ( Parameter p : pl ) {
				m.put(p.getKey(), ts.parseInState(p.getValue()));
			}
		}
		this.connection = TibcoEMSUtilities.getTopicConnection(ts.parseInState(this.n.getJndiServerURL()),
										  ts.parseInState(this.n.getUser()),
										  ts.parseInState(this.n.getPassword()),
										  null, m); 
		// The engine registers itself as exception listener before the connection is stored or
		// shared.
		if ( null != this.connection) this.connection.setExceptionListener(this);
		// ok, save if we have one..
		if ( null != this.connection && ( this.n.isKeepRef(this.ts) || this.n.isAsyncReceiver()) ) {
			// The connection is wrapped because it can't be serialized, and getSession reads it
			// back from this same key.
			this.ts.setStateValue(sessKey+CONNECTION_ADDON_KEY, new NotSerializableStateWrapper(this.connection));
			sharedConnections.add(this.connection);
		}
	}

	/**
	 * Check state for an already made session. otherwise create it.
	 */
	protected synchronized Session getSession(boolean trans, String key) throws Exception {
		String sessKey = ts.parseInState(key);
		if ( cat.isDebugEnabled() ) cat.debug("TIBCO-DIRECT-JMS SessionKey: "+sessKey);
		Session o = null;
		NotSerializableStateWrapper nssw = (NotSerializableStateWrapper) ts.getStateObject(sessKey);
		if ( null != nssw ) {
			// Version 1.0 selects the topic-specific JMS 1.0 types, while later versions use the
			// unified Session and Connection.
			if ( version == 1.0 ) 
				o = (TopicSession) nssw.getObject();
			else
				o = (Session    ) nssw.getObject();
			// A wrapper holding null falls through, and a new connection and session are made.
			if ( null != o  ) {
				NotSerializableStateWrapper qconn = (NotSerializableStateWrapper) ts.getStateObject(sessKey+CONNECTION_ADDON_KEY);
				if ( version == 1.0 ) 
					connection = (TopicConnection) qconn.getObject();
				else
					connection = (Connection) qconn.getObject();
				
				return o;
			}
		}
		
		Session s = null;
		// This method opens and starts a connection but does not write the new session to state.
		setUpConnectionFactory(sessKey);
		// JMS delivers no messages to consumers until the connection is started, so this happens
		// before the session is made.
		connection.start();
		if ( version == 1.0 ) 
			s = ((TopicConnection) connection).createTopicSession(trans,Session.AUTO_ACKNOWLEDGE);
		else
			s = connection.createSession(trans,Session.AUTO_ACKNOWLEDGE);
		return s; 
	}

	/**
	 * Returns the publish topic from state, or creates it from the configured destination name.
	 */
	protected synchronized Topic getPublishTopic() throws Exception {
		Topic pq = null;
		// Returns null, with a debug note, when publishing is disabled or this engine is not the
		// publisher.
		if ( this.n.isPublishEnabled() && PUBLISHER ) {
			pq = checkState4DestinationObject(this.n.getPublishDestination());
			if ( null == pq ) {
				final String dest = ts.parseInState(this.n.getPublishDestination());
				if ( cat.isDebugEnabled() )
					cat.debug("TIBCO-DIRECT-JMS Publish "+this.instanceName+" dest name: "+dest);
				pq = this.pubSession.createTopic(dest);	
			}	
		} else if ( cat.isDebugEnabled() ) {
			cat.debug("TIBCO-DIRECT-JMS Publish "+this.instanceName+" is not enabled to send... ");
		}
		return pq;
	}	
	
	/**
	 * Returns the subscribe topic (temporary, from state, or by name) and creates its consumer.
	 */
	protected synchronized Topic getSubscribeTopic() throws Exception  {
		// A publisher engine never subscribes, and null is also returned when subscribing is
		// disabled.
		if ( this.PUBLISHER ) return null;
		if ( ! this.n.isSubscribeEnabled() ) return null;
		Topic rt = null;
		if ( n.isUseTempEnabled() ) {
			// temp topic
			rt = (Topic) createTempResponseQueueOrTopic(this.subSession);
		} else {
			rt = checkState4DestinationObject(this.n.getSubscribeDestination());
			if ( null == rt ) {
				final String dest = ts.parseInState(this.n.getSubscribeDestination());
				if ( cat.isDebugEnabled() )
					cat.debug("TIBCO-DIRECT-JMS Subscribe "+this.instanceName+" dest name: "+dest);
				rt = this.subSession.createTopic(dest);
			}
		}
		// When a selector is set, it is parsed in state and noLocal is false, so messages
		// published on the same connection are still delivered.
		if ( null != selector ) {
			this.tMessageConsumer = this.subSession.createConsumer(rt,ts.parseInState(selector),false);
		} else {
			this.tMessageConsumer = this.subSession.createConsumer(rt);
		}
		return rt;
	}	

	protected synchronized Destination getReplyToQueueOrTopic(Session session) throws Exception {
		String dest = this.n.getReplyToName();
		// The state lookup uses the raw configured name. Only if nothing is found is the name
		// parsed, and an empty result raises TestDefException. The reply-to is always a topic
		// created on pubSession.
		Destination d = checkState4DestinationObject(dest);
		if ( null == d ) {
			dest = ts.parseInState(dest);
			if ( StrUtil.isEmpty(dest) ) {
				throw new TestDefException(ModuleLegacy.resources.get("jms.engine.empty.replyto"),null);
			}
			d = this.pubSession.createTopic(dest);				
		}
		if ( cat.isDebugEnabled() )
			cat.debug("JMS ReplyTo " + this.instanceName + " dest name: " + dest);
		return d;
	}

}
