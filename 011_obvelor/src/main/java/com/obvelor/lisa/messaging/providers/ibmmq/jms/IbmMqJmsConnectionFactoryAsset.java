/*
 * Describes an IBM MQ asset whose instances are generic javax.jms.ConnectionFactory objects usable
 * in every JMS domain. The constructor fixes the domain given to the shared abstract superclass,
 * deepClone hands a blank instance of this same class to the inherited copy step, and generateName
 * builds a display name from inherited connection settings.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.jms;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.asset.JmsDomain;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;

import javax.jms.ConnectionFactory;

/**
 * Represents a connection factory for IBM MQ JMS applications.
 */
@AssetClass(
        tag = IbmMqJmsConnectionFactoryAsset.TAG,
        type = "javax.jms.ConnectionFactory",
        categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.category.ibmmq.jms",
        typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.connection.factory",
        classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.class.connection.factory",
        descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.desc.connection.factory")
public class IbmMqJmsConnectionFactoryAsset extends AbstractIbmMqJmsConnectionFactoryAsset<ConnectionFactory> {
    /**
     * The annotation's tag attribute reads this constant, so the registered tag and the field
     * always agree.
     */
    @NonNls
    public static final String TAG = "IbmMqJmsConnectionFactory";

    /**
     * Create a new IBM MQ JMS Connection Factory Asset
     */
    public IbmMqJmsConnectionFactoryAsset() {
        // ALL covers both messaging styles, whereas the queue and topic variants pass
        // POINT_TO_POINT and PUB_SUB.
        super(JmsDomain.ALL);
    }

    /**
     * @see com.obvelor.lisa.asset.Asset#deepClone()
     */
    @Override
    public Asset<ConnectionFactory> deepClone() {
        // Building a new instance of this class keeps the clone's type and domain; copyTo receives
        // it and its result is returned.
        return super.copyTo(new IbmMqJmsConnectionFactoryAsset());
    }

    /**
     * @see com.obvelor.lisa.asset.Asset#generateName(com.obvelor.lisa.asset.AssetContext)
     */
    @Override
    public String generateName(AssetContext context) {
        // The three values fill the resource template in this order: queue manager, hostname,
        // port.
        return ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqQueueManagerAsset.str.0",  //$NON-NLS-1$
                new Object[]{getQueueManager(), getHostname(), getPort()});
    }

}
