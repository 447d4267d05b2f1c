package com.obvelor.lisa.messaging.providers.tibco.repo;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.test.LisaException;

import java.util.Collections;
import java.util.List;

/**
 * JMS events
 *
 */
class JMSQueueEventSource extends BaseJmsActivity {

	/**
	 * Return a list of assets from the event source
	 */
	@Override
	public List<? extends Asset<?>> toAssets(TibcoRepo repo, AssetContext assetContext) throws LisaException {
		// we just create a consumer asset in the context
		return Collections.singletonList(createConsumer(repo, assetContext, false));
	}
}
