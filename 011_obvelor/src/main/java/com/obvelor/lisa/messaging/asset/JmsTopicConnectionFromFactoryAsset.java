/*
 * Declares an asset class for a JMS topic connection from a factory, tagged with the
 * TopicConnection subtype. Its only own behaviour is fixing the starting domain to PUB_SUB and
 * cloning into its own type; everything else is inherited from the generic superclass.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.Asset;

import javax.jms.TopicConnection;

/**
 * An {@link Asset} representing a {@link javax.jms.TopicConnection} created by a
 * {@link javax.jms.ConnectionFactory}
 */
@AssetClass(tag = JmsTopicConnectionFromFactoryAsset.TAG, // NON-NLS
		type = "javax.jms.Connection",
		subTypes = "javax.jms.TopicConnection",
		categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
		typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.connection",
		classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.topic.connection.from.factory",
		descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.topic.connection.from.factory")
public class JmsTopicConnectionFromFactoryAsset extends AbstractJmsConnectionFromFactoryAsset<TopicConnection> {
	
	/**
	 * Serves as the AssetClass tag above, so changing this string changes the tag this asset class
	 * is declared under.
	 */
	@NonNls
    public static final String TAG = "TopicConnectionFromFactory";
	/**
	 * Constructor. Sets default domain to <code>PUB_SUB</code>
	 */
	public JmsTopicConnectionFromFactoryAsset() {
		super(JmsDomain.PUB_SUB);
	}

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public Asset<TopicConnection> deepClone() {
        // copyTo is handed a fresh instance of this class, so the clone keeps this concrete type.
        return copyTo( new JmsTopicConnectionFromFactoryAsset() );
    }

}
