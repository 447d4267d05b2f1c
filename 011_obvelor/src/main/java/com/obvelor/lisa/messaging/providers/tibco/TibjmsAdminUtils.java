/*
 * Connects to a TIBCO EMS server through its admin API and turns the connection factories, queues
 * and topics it reports into assets saved in the asset database. createTibJmsAdmin builds the
 * TibjmsAdmin that ping, runDiscovery and close then use. runDiscovery saves JNDI lookup assets
 * when the admin asset has a JNDI asset. When it has a connection factory asset, it prepares
 * session destination assets by name and leaves saving them to a listener that attaches them to
 * Session assets. Admin API failures are wrapped in LisaException with localized messages, and
 * progress is reported in thirds.
 */
package com.obvelor.lisa.messaging.providers.tibco;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetSearch;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.messaging.asset.AbstractJmsJndiConnectionFactoryAsset;
import com.obvelor.lisa.messaging.asset.JmsJndiConnectionFactoryAsset;
import com.obvelor.lisa.messaging.asset.JmsJndiDestinationAsset;
import com.obvelor.lisa.messaging.asset.JmsJndiQueueAsset;
import com.obvelor.lisa.messaging.asset.JmsJndiQueueConnectionFactoryAsset;
import com.obvelor.lisa.messaging.asset.JmsJndiTopicAsset;
import com.obvelor.lisa.messaging.asset.JmsJndiTopicConnectionFactoryAsset;
import com.obvelor.lisa.messaging.asset.JmsSessionDestinationAsset;
import com.obvelor.lisa.messaging.asset.JmsSessionQueueAsset;
import com.obvelor.lisa.messaging.asset.JmsSessionTopicAsset;
import com.obvelor.lisa.test.LisaException;
import com.tibco.tibjms.admin.ConnectionFactoryInfo;
import com.tibco.tibjms.admin.DestinationInfo;
import com.tibco.tibjms.admin.QueueInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;
import com.tibco.tibjms.admin.TopicInfo;

import java.util.LinkedList;
import java.util.List;

import javax.jms.Session;
import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities for working with TIBCO JMS Admin objects
 *
 */
public class TibjmsAdminUtils {
	
	/**
	 * Used only by the destination listener, which logs save failures instead of rethrowing them.
	 */
	private static final Log logger = LogFactory.getLog(TibjmsAdminUtils.class);

	public static TibjmsAdmin createTibJmsAdmin(String url, String username, String password) throws LisaException {
		//strip off everything up to and including "//" if present
		if(url.contains("//")) url = url.substring(url.indexOf("//") + 2);
		
		try {
			// A connection failure is reported with the stripped url, not the one passed in.
			return new TibjmsAdmin(url, username, password);
		} catch (TibjmsAdminException e) {
			throw new LisaException(ModuleTibco.resources.get(
				"autogen.messaging.providers.tibco.TibjmsAdminUtils.str.0", //$NON-NLS-1$
					new String[] {url, e.getMessage()}), e);
		}
	}
	
	public static void ping(AssetContext context, TibjmsAdmin admin, TibjmsAdminAsset adminAsset) throws LisaException {
		try {
			// getInfo serves as a liveness check; its result is discarded and only a failure
			// matters.
			admin.getInfo();
		} catch (TibjmsAdminException e) {
			throw new LisaException(ModuleTibco.resources.get(
				"autogen.messaging.providers.tibco.TibjmsAdminUtils.str.1", //$NON-NLS-1$
					new String[] {AssetUtils.getAssetName(context, adminAsset), e.getMessage()}), e);
		}
	}
	
	public static void close(AssetContext context, TibjmsAdmin admin, TibjmsAdminAsset adminAsset) throws LisaException {
		try {
			admin.close();
		} catch (TibjmsAdminException e) {
			throw new LisaException(ModuleTibco.resources.get(
				"autogen.messaging.providers.tibco.TibjmsAdminUtils.str.2", //$NON-NLS-1$
					new String[] {AssetUtils.getAssetName(context, adminAsset), e.getMessage()}), e);
		}
	}
	
	/**
	 * Both branches may run, JNDI discovery first; if the admin asset has neither asset, nothing
	 * happens.
	 */
	public static void runDiscovery(AssetContext context, ProgressCallback progress, TibjmsAdmin admin, TibjmsAdminAsset adminAsset) throws LisaException, InterruptedException {
		if(adminAsset.getJndiAsset() != null) {
			runJndiDiscovery(context, progress, admin, adminAsset);
		}
		
		if(adminAsset.getConnectionFactoryAsset() != null) {
			runConnectionFactoryDiscovery(context, progress, admin, adminAsset);
		}
	}
	
	/**
	 * Progress moves through 0, 1/3 and 2/3 here. An interrupt makes the method return quietly,
	 * keeping whatever was already saved; isInterrupted leaves the interrupt flag set for the
	 * caller.
	 */
	private static void runJndiDiscovery(AssetContext context, ProgressCallback progress, TibjmsAdmin admin, TibjmsAdminAsset adminAsset) throws LisaException{
		progress.setDeterminate(0d);
		progress.setStatus(ModuleTibco.resources.get(
				"autogen.messaging.providers.tibco.TibjmsAdminUtils.str.3", new String[] { //$NON-NLS-1$
					AssetUtils.getAssetName(context, adminAsset)}));
		
		//PROCESS CONNECTION FACTORIES
		ConnectionFactoryInfo[] connectionFactories ;
		try {
			// A failed fetch aborts this and all later phases, but factories are saved one by one,
			// so earlier saves are not undone.
			connectionFactories = admin.getConnectionFactories();
		} catch (TibjmsAdminException e) {
			throw new LisaException(ModuleTibco.resources.get(
					"autogen.messaging.providers.tibco.TibjmsAdminUtils.str.4", new String[] { //$NON-NLS-1$
						AssetUtils.getAssetName(context, adminAsset), e.getMessage()}), e);
		}
		
		for(ConnectionFactoryInfo cfi : connectionFactories) {
			if (Thread.currentThread().isInterrupted())
				return;
			
			processConnectionFactoryInfo(context, adminAsset, cfi);
		}
		
		//PROCESS NONTEMPORARY QUEUES
		progress.setDeterminate(1d/3);
		progress.setStatus(ModuleTibco.resources.get(
				"autogen.messaging.providers.tibco.TibjmsAdminUtils.str.5", new String[] { //$NON-NLS-1$
					AssetUtils.getAssetName(context, adminAsset)}));
		
		DestinationInfo[] queues;
		try {
			// The queues come back as QueueInfo (see runConnectionFactoryDiscovery) and are
			// handled here through their DestinationInfo supertype.
			queues = admin.getQueues();
		} catch (TibjmsAdminException e) {
			throw new LisaException(ModuleTibco.resources.get(
					"autogen.messaging.providers.tibco.TibjmsAdminUtils.str.6", new String[] { //$NON-NLS-1$
						AssetUtils.getAssetName(context, adminAsset), e.getMessage()}), e);
		}
		for(DestinationInfo qi : queues) {
			if (Thread.currentThread().isInterrupted())
				return;
			
			processJndiDestinationInfo(context, adminAsset, qi, false);
		}
		
		//PROCESS NONTEMPORARY TOPICS
		progress.setDeterminate(2d/3);
		progress.setStatus(ModuleTibco.resources.get(
				"autogen.messaging.providers.tibco.TibjmsAdminUtils.str.7", new String[] { //$NON-NLS-1$
					AssetUtils.getAssetName(context, adminAsset)}));
		
		TopicInfo[] topics;
		try {
			topics = admin.getTopics();
		} catch (TibjmsAdminException e) {
			throw new LisaException(ModuleTibco.resources.get(
					"autogen.messaging.providers.tibco.TibjmsAdminUtils.str.8", new String[] { //$NON-NLS-1$
						AssetUtils.getAssetName(context, adminAsset), e.getMessage()}), e);
		}
		for(DestinationInfo qi : topics) {
			if (Thread.currentThread().isInterrupted())
				return;
			
			processJndiDestinationInfo(context, adminAsset, qi, true);
		}
	}
	
	/**
	 * Unlike JNDI discovery, this checks for no interrupts and saves nothing directly.
	 * Destinations are only collected in memory for the listener.
	 */
	private static void runConnectionFactoryDiscovery(AssetContext context, ProgressCallback progress, TibjmsAdmin admin, TibjmsAdminAsset adminAsset) throws LisaException {
		List<JmsSessionDestinationAsset> list = new LinkedList<JmsSessionDestinationAsset>();
		
		progress.setDeterminate(0d);
		progress.setStatus(ModuleTibco.resources.get(
				"autogen.messaging.providers.tibco.TibjmsAdminUtils.str.5", new String[] { //$NON-NLS-1$
					AssetUtils.getAssetName(context, adminAsset)}));
		//PROCESS NONTEMPORARY QUEUES
		QueueInfo[] queues;
		try {
			queues = admin.getQueues();
		} catch (TibjmsAdminException e) {
			throw new LisaException(ModuleTibco.resources.get(
					"autogen.messaging.providers.tibco.TibjmsAdminUtils.str.6", new String[] { //$NON-NLS-1$
						AssetUtils.getAssetName(context, adminAsset), e.getMessage()}), e);
		}
		for(QueueInfo qi : queues) {
			JmsSessionDestinationAsset da = processSessionDestinationInfo(qi, false);
			if(da != null) list.add(da);
		}
		
		//PROCESS NONTEMPORARY TOPICS
		progress.setDeterminate(1d/3);
		progress.setStatus(ModuleTibco.resources.get(
				"autogen.messaging.providers.tibco.TibjmsAdminUtils.str.7", new String[] { //$NON-NLS-1$
					AssetUtils.getAssetName(context, adminAsset)}));
		
		TopicInfo[] topics;
		try {
			topics = admin.getTopics();
		} catch (TibjmsAdminException e) {
			throw new LisaException(ModuleTibco.resources.get(
					"autogen.messaging.providers.tibco.TibjmsAdminUtils.str.8", new String[] { //$NON-NLS-1$
						AssetUtils.getAssetName(context, adminAsset), e.getMessage()}), e);
		}
		for(DestinationInfo qi : topics) {
			JmsSessionDestinationAsset da = processSessionDestinationInfo(qi, true);
			if(da != null) list.add(da);
		}
		
		// With no non-temporary named destinations, no listener is registered and progress stays
		// at 1/3.
		if(list.isEmpty()) return;
		
		progress.setDeterminate(2d/3);
		// The listener keeps the collected list, so every Session asset it receives gets the full
		// set of destinations.
		context.getAssetDatabase().addListener(context, new DestinationAddingListener(context, list));
	}
	
	/**
	 * Asks the discovery search for one parameter of type javax.jms.Session and saves a copy of
	 * every collected destination bound to that session.
	 */
	private static class DestinationAddingListener extends AssetSearch.AbstractDiscoveryListener {
		private final List<JmsSessionDestinationAsset> list;
		private DestinationAddingListener(AssetContext context, List<JmsSessionDestinationAsset> list) {
			super(new String[]{"javax.jms.Session"});
			this.list = list;
		}
		@Override
		protected void buildAssets(AssetContext context, List<Asset<?>> parameters) {
			// Index 0 holds the Session asset because the constructor requested exactly one type;
			// the cast is unchecked.
			Asset<? extends Session> sessionAsset = (Asset<? extends Session>)parameters.get(0);
			try {
				for(JmsSessionDestinationAsset da : list) {
					// Cloning keeps the shared templates in list unbound, so a later session does
					// not change destinations already saved for an earlier one.
					da = (JmsSessionDestinationAsset)da.deepClone();
					da.setSessionAsset(sessionAsset);
					context.getAssetDatabase().saveAsset(context, da);
				}
			} catch(LisaException e) {
				logger.warn("Error adding discovered session destinations to asset DB: " + e.getMessage(), e);
			}
		}
	}
	
	private static void processConnectionFactoryInfo(AssetContext context, TibjmsAdminAsset adminAsset, ConnectionFactoryInfo cfi) throws LisaException {
		// XA connection factories produce no assets at all.
		if(cfi.getXAType()) return;
		
		// One asset per JNDI name; a factory registered under no JNDI name yields nothing.
		for(String lookupName : cfi.getJNDINames()) {
			AbstractJmsJndiConnectionFactoryAsset<?> asset = null;
			// destination type: 1 = queue, 2 = topic, anything else = generic
			switch(cfi.getDestinationType()) {
			// For example, a factory with destination type 2 and JNDI names "A" and "B" yields two
			// topic connection factory assets with lookup names "A" and "B".
			case 1:
				asset = new JmsJndiQueueConnectionFactoryAsset();
				break;
			case 2:
				asset = new JmsJndiTopicConnectionFactoryAsset();
				break;
			default:
				asset = new JmsJndiConnectionFactoryAsset();
				break;
			}
			
			// The lookup goes through the admin asset's JNDI context, the same one that holds
			// these names.
			asset.setJndiContextAsset(adminAsset.getJndiAsset());
			asset.setLookupName(lookupName);
			context.getAssetDatabase().saveAsset(context, asset);
		}
	}
	
	private static void processJndiDestinationInfo(AssetContext context, TibjmsAdminAsset adminAsset, DestinationInfo qi, boolean isTopic) throws LisaException {
		// Temporary destinations are skipped, because they exist only while their creating
		// connection lives.
		if(qi.isTemporary()) return;
		
		//we only make JNDI assets out of queues and topics.
		Asset<? extends Context> jndiAsset = adminAsset.getJndiAsset();
		// Without a JNDI context nothing is saved, since a lookup name alone could not be
		// resolved.
		if(jndiAsset != null) {
			for(String lookupName : qi.getJNDINames()) {
				JmsJndiDestinationAsset asset =
					isTopic ? new JmsJndiTopicAsset() : new JmsJndiQueueAsset();
				
				asset.setJndiContextAsset(jndiAsset);
			    asset.setLookupName(lookupName);
			    context.getAssetDatabase().saveAsset(context, asset);
			}
		}
	}
	
    private static JmsSessionDestinationAsset processSessionDestinationInfo(DestinationInfo qi, boolean isTopic) throws LisaException {
    	// Returns null for temporary or unnamed destinations, and callers add only non-null
    	// results to the list.
    	if(qi.isTemporary()) return null;
		if(qi.getName() == null) return null;
		
		JmsSessionDestinationAsset asset =
			isTopic ? new JmsSessionTopicAsset() : new JmsSessionQueueAsset();
		
		// Session destinations are identified by name alone; the session is attached later, when
		// the listener saves a clone.
		asset.setDestinationName(qi.getName());
		return asset;
	}
}
