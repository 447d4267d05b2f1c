/*
 * Defines the SonicMQ connection factory asset for the publish-subscribe JMS domain, registered by
 * its annotation as a topic connection factory. The constructor passes that domain to the shared
 * SonicMQ base class. Cloning copies this asset's state into a new instance. The display name is
 * built from the broker URL that the base class assembles.
 */
package com.obvelor.lisa.messaging.providers.sonicmq;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.asset.JmsDomain;

import javax.jms.TopicConnectionFactory;

/**
 * Holds the data necessary to create a new JMS Topic Connection Factory connection
 */
@AssetClass(tag = SonicMqDirectTopicConnectionFactoryAsset.TAG,
            type = "javax.jms.ConnectionFactory",
            subTypes = "javax.jms.TopicConnectionFactory",
            categoryI18N = "com.obvelor.lisa.messaging.providers.sonicmq.ModuleSonicMq#asset.category.sonicmq",
            typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.connection.factory",
            classI18N = "com.obvelor.lisa.messaging.providers.sonicmq.ModuleSonicMq#asset.class.topic.connection.factory",
            descriptionI18N = "com.obvelor.lisa.messaging.providers.sonicmq.ModuleSonicMq#asset.desc.topic.connection.factory")
public class SonicMqDirectTopicConnectionFactoryAsset
        extends AbstractSonicMqDirectConnectionFactoryAsset<TopicConnectionFactory> {
    /**
     * Tag that the asset annotation above refers to; it identifies this asset class, so changing
     * it changes how the asset is registered.
     */
    @NonNls
    public static final String TAG = "SonicMqDirectTopicConnectionFactory";
    public SonicMqDirectTopicConnectionFactoryAsset() {
        // Fixes publish-subscribe as the JMS domain handed to the base class.
        super(JmsDomain.PUB_SUB);
    }
    @Override
    public Asset<TopicConnectionFactory> deepClone() {
        // copyTo fills a fresh instance, whose own constructor already set the publish-subscribe
        // domain, with this asset's state.
        return copyTo(new SonicMqDirectTopicConnectionFactoryAsset());
    }
    @Override
    public String generateName(AssetContext ctx) {
        // The localized name takes the broker URL as its only argument, so two topic factories for
        // the same broker get the same name.
        return ModuleSonicMq.resources.get("autogen.messaging.providers.sonicmq.SonicMqDirectTopicConnectionFactoryAsset.str.0", new String[]{buildBrokerUrl()});
    }
}
