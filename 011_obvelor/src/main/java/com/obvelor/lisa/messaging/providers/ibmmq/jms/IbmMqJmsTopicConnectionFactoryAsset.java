/*
 * Describes an IBM MQ asset registered under the javax.jms.ConnectionFactory type with
 * TopicConnectionFactory as its subtype, limited to publish/subscribe messaging. The constructor
 * fixes that domain in the shared abstract superclass. deepClone gives the inherited copy step a
 * blank instance of this class. generateName builds a display name from the queue manager, host
 * and port values inherited from the superclass.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.jms;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.asset.JmsDomain;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;

import javax.jms.TopicConnectionFactory;

/**
 * Represents a topic connection factory for IBM MQ JMS applications.
 */
@AssetClass(
        tag = IbmMqJmsTopicConnectionFactoryAsset.TAG,
        type = "javax.jms.ConnectionFactory",
        subTypes = {"javax.jms.TopicConnectionFactory"},
        categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.category.ibmmq.jms",
        typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.connection.factory",
        classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.class.topic.connection.factory",
        descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.desc.topic.connection.factory")
public class IbmMqJmsTopicConnectionFactoryAsset extends AbstractIbmMqJmsConnectionFactoryAsset<TopicConnectionFactory> {
    // The annotation's tag attribute refers to this constant, so the field and the registered tag
    // cannot drift apart.
    @NonNls
    public static final String TAG = "IbmMqJmsTopicConnectionFactory";

    /**
     * Create a new IBM MQ JMS Topic Connection Factory Asset
     */
    public IbmMqJmsTopicConnectionFactoryAsset() {
        // PUB_SUB restricts the factory to topics, in line with the TopicConnectionFactory subtype
        // declared above.
        super(JmsDomain.PUB_SUB);
    }

    /**
     * @see com.obvelor.lisa.asset.Asset#deepClone()
     */
    @Override
    public Asset<TopicConnectionFactory> deepClone() {
        // Starting from a fresh instance of this subclass keeps the topic domain; the inherited
        // copyTo populates it and returns it.
        return super.copyTo(new IbmMqJmsTopicConnectionFactoryAsset());
    }

    /**
     * @see com.obvelor.lisa.asset.Asset#generateName(com.obvelor.lisa.asset.AssetContext)
     */
    @Override
    public String generateName(AssetContext context) {
        // Uses a topic-specific template key, filled with queue manager, hostname and port in that
        // order.
        return ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqJmsTopicConnectionFactoryAsset.str.0",  //$NON-NLS-1$
                new Object[]{getQueueManager(), getHostname(), getPort()});
    }

}
