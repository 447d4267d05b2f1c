/*
 * Describes a topic connection factory that is looked up through JNDI as an asset. The annotations
 * register its tag and the publish/subscribe factory interface as its lookup base class, and list
 * the general JNDI connection factory asset under searchThisBefore. The superclass does the
 * lookup; this class only fixes the domain and supplies a fresh instance for cloning.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.jndi.JndiLookupAssetClass;
import com.obvelor.lisa.asset.Asset;

import javax.jms.TopicConnectionFactory;

/**
 * Wrapper for {@link TopicConnectionFactory} retrieved from JNDI.
 */
@AssetClass(//NO I18n
    tag = "JndiTopicConnectionFactory",
    type = "javax.jms.ConnectionFactory",
    subTypes = "javax.jms.TopicConnectionFactory",
    categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
    typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.connection.factory", //$NON-NLS-1$
    classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.jndi.topic.connection.factory", //$NON-NLS-1$
    descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.jndi.topic.connection.factory")
@JndiLookupAssetClass(//NO I18n
    lookupBaseClass = "javax.jms.TopicConnectionFactory",
    searchThisBefore = {"com.obvelor.lisa.messaging.asset.JmsJndiConnectionFactoryAsset"})
public class JmsJndiTopicConnectionFactoryAsset extends AbstractJmsJndiConnectionFactoryAsset<TopicConnectionFactory> {

    // Must match the tag in the class annotation.
    @NonNls
    public static final String TAG = "JndiTopicConnectionFactory";

    public JmsJndiTopicConnectionFactoryAsset() {
        // Fixes the domain to publish/subscribe, so this factory is treated as topic-only.
        super(JmsDomain.PUB_SUB);
    }

    // Copies this asset's settings into a new instance of this class through the superclass, so
    // the clone keeps its concrete type.
    public Asset<TopicConnectionFactory> deepClone() {
        return super.copyTo(new JmsJndiTopicConnectionFactoryAsset());
    }

}
