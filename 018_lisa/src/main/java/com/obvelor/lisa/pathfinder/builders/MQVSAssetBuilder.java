/*
 * Converts a recorded MQ frame into a virtual service transaction by building its request/response
 * info and handing that to the shared messaging conversion.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqModelUtils;
import com.obvelor.lisa.pathfinder.builders.messaging.RequestResponseFrameInfo;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.stateful.model.Transaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MQVSAssetBuilder extends AbstractVSAssetBuilder {
	private static final Log log = LogFactory.getLog(MQVSAssetBuilder.class);
	
	private AssetContext assetContext = IbmMqModelUtils.newPathfinderProAssetContext(); 
	
	public MQVSAssetBuilder() {
		super(false, false, true);
	}

	/**
	 * Returns null when the conversion fails; the failure is only logged.
	 */
	protected Transaction toTransaction(TransactionFrame fr) {
		RequestResponseFrameInfo<MQMessage,MQQueue> rri = MQSupport.getRequestResponseFrameInfo(assetContext, fr);
		try {
			// No configuration parameters are passed to the conversion.
			return MessagingSupport.toTransaction(assetContext, rri, null);
		}
		catch (LisaException le) {
			log.error("Unable to create VSE transaction from transaction frame: " + le.getMessage(), le);
		}
		return null;
	}
}
