/*
 * Defines a session asset limited to the point-to-point domain and typed as a QueueSession. It
 * only fixes that domain in its constructor and makes deepClone start from a fresh instance of its
 * own class.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.Asset;

import javax.jms.QueueSession;

@AssetClass(
		tag=JmsQueueSessionAsset.TAG,
		type="javax.jms.Session",
		subTypes="javax.jms.QueueSession",
		categoryI18N="com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
		typeI18N="com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.session",
		classI18N="com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.queue.session",
		descriptionI18N="com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.queue.session"
)
/**
 * A JmsSessionAsset that limits the domain to point-to-point actions
 */
public class JmsQueueSessionAsset extends AbstractJmsSessionAsset<QueueSession> {

    @NonNls
	public static final String TAG = "QueueSessionFromConnection";

	public JmsQueueSessionAsset() {
		// The domain is passed once to the superclass, and this class offers no way to change it.
		super(JmsDomain.POINT_TO_POINT);
	}

	public Asset<QueueSession> deepClone() {
		return copyTo(new JmsQueueSessionAsset());
	}

}
