package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.Asset;

import javax.jms.TopicSession;

/**
 * An {@link Asset} for {@link javax.jms.Session}s
 * created by a parent {@link javax.jms.TopicConnection}.
 */

@AssetClass(tag = JmsTopicSessionAsset.TAG,  // NON-NLS
            type = "javax.jms.Session",
            subTypes = "javax.jms.TopicSession",
            categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
            typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.session",
            classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.topic.session",
            descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.topic.session")
public class JmsTopicSessionAsset extends AbstractJmsSessionAsset<TopicSession> {
	
	@NonNls
    public static final String TAG = "TopicSessionFromConnection";
	
	/**
	 * Constructor for creating a session asset for a
	 * {@link javax.jms.TopicSession}
	 */
	public JmsTopicSessionAsset() {
		// PUB_SUB fixes the default domain for the TopicSession this asset produces.
		super(JmsDomain.PUB_SUB);
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
    public Asset<TopicSession> deepClone() {
		// The new instance starts in the PUB_SUB domain before copyTo brings over the remaining
		// state.
		return copyTo(new JmsTopicSessionAsset());
	}
}
