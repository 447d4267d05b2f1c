/*
 * Describes a queue connection factory that is looked up through JNDI as an asset. The annotations
 * register it under its tag, with the point-to-point factory interface as its lookup base class,
 * and list the general JNDI connection factory asset under searchThisBefore. The superclass does
 * the lookup; this class only fixes the domain and supplies a fresh instance for cloning.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.jndi.JndiLookupAssetClass;
import com.obvelor.lisa.asset.Asset;

import javax.jms.QueueConnectionFactory;

/**
 * Wrapper for {@link QueueConnectionFactory} retrieved from JNDI.
 */
@AssetClass(//NO I18n
    tag = "JndiQueueConnectionFactory",
    type = "javax.jms.ConnectionFactory",
    subTypes = "javax.jms.QueueConnectionFactory",
    categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
    typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.connection.factory", //$NON-NLS-1$
    classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.jndi.queue.connection.factory", //$NON-NLS-1$
    descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.jndi.queue.connection.factory")
@JndiLookupAssetClass(//NO I18n
    lookupBaseClass = "javax.jms.QueueConnectionFactory",
    searchThisBefore = {"com.obvelor.lisa.messaging.asset.JmsJndiConnectionFactoryAsset"})
public class JmsJndiQueueConnectionFactoryAsset extends AbstractJmsJndiConnectionFactoryAsset<QueueConnectionFactory> {

    // Must match the tag in the class annotation.
    @NonNls
    public static final String TAG = "JndiQueueConnectionFactory";

    public JmsJndiQueueConnectionFactoryAsset() {
        // Fixes the domain to point-to-point, so this factory is treated as queue-only.
        super(JmsDomain.POINT_TO_POINT);
    }

    // Builds an empty instance of this same class and lets the superclass copy this asset's
    // settings into it, so the clone keeps its concrete type.
    public Asset<QueueConnectionFactory> deepClone() {
        return super.copyTo(new JmsJndiQueueConnectionFactoryAsset());
    }

}
