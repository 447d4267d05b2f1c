/*
 * Asset for a JMS ConnectionFactory obtained by JNDI lookup and registered for the common domain
 * instead of one tied to queues or topics. Lookup and persistence behaviour are inherited from the
 * base class.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.jndi.JndiLookupAssetClass;
import com.obvelor.lisa.asset.Asset;

import javax.jms.ConnectionFactory;

@AssetClass(tag = JmsJndiConnectionFactoryAsset.TAG,
	type = "javax.jms.ConnectionFactory",
	categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
	typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.connection.factory",
	classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.jndi.connection.factory",
	descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.jndi.connection.factory")
@JndiLookupAssetClass(lookupBaseClass="javax.jms.ConnectionFactory")
public class JmsJndiConnectionFactoryAsset extends AbstractJmsJndiConnectionFactoryAsset<ConnectionFactory> {
	
	@NonNls
	public static final String TAG = "JndiConnectionFactory";
	
	public JmsJndiConnectionFactoryAsset() {
		super(JmsDomain.COMMON);
	}

	/**
	 * The clone target is a fresh instance, so it starts with domain COMMON before copyTo copies
	 * the base state onto it.
	 */
	@Override
	public Asset<ConnectionFactory> deepClone() {
		return super.copyTo(new JmsJndiConnectionFactoryAsset());
	}
}
