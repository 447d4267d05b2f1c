/*
 * Describes an IBM MQ asset registered under the javax.jms.ConnectionFactory type with
 * QueueConnectionFactory as its subtype, so it serves only point-to-point messaging. The
 * constructor sets that domain on the shared abstract superclass. deepClone passes a blank
 * instance of this class to the inherited copy step. generateName formats a display name from the
 * queue manager, host and port held by the superclass.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.jms;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.asset.JmsDomain;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;

import javax.jms.QueueConnectionFactory;

/**
 * Represents a queue connection factory for IBM MQ JMS applications.
 */
@AssetClass(
        tag = IbmMqJmsQueueConnectionFactoryAsset.TAG,
        type = "javax.jms.ConnectionFactory",
        subTypes = {"javax.jms.QueueConnectionFactory"},
        categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.category.ibmmq.jms",
        typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.connection.factory",
        classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.class.queue.connection.factory",
        descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.desc.queue.connection.factory")
public class IbmMqJmsQueueConnectionFactoryAsset extends AbstractIbmMqJmsConnectionFactoryAsset<QueueConnectionFactory> {
    // The annotation's tag attribute is bound to this constant, so renaming it changes the
    // registered tag as well.
    @NonNls
    public static final String TAG = "IbmMqJmsQueueConnectionFactory";

    /**
     * Create a new IBM MQ JMS Queue Connection Factory Asset
     */
    public IbmMqJmsQueueConnectionFactoryAsset() {
        // POINT_TO_POINT limits the factory to queues, matching the QueueConnectionFactory subtype
        // declared in the annotation.
        super(JmsDomain.POINT_TO_POINT);
    }

    /**
     * @see com.obvelor.lisa.asset.Asset#deepClone()
     */
    @Override
    public Asset<QueueConnectionFactory> deepClone() {
        // A new instance of this subclass is created so the copy keeps the queue domain; the
        // inherited copyTo fills it and returns it.
        return super.copyTo(new IbmMqJmsQueueConnectionFactoryAsset());
    }

    /**
     * @see com.obvelor.lisa.asset.Asset#generateName(com.obvelor.lisa.asset.AssetContext)
     */
    @Override
    public String generateName(AssetContext context) {
        // Uses a queue-specific template key and fills it with queue manager, hostname and port,
        // in that order.
        return ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqJmsQueueConnectionFactoryAsset.str.0",  //$NON-NLS-1$
                new Object[]{getQueueManager(), getHostname(), getPort()});
    }

}
