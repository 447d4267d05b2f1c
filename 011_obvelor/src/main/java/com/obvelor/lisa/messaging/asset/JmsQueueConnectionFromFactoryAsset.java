/*
 * Describes a queue connection that is created from a connection factory as an asset. The
 * superclass does the creation work; this class only fixes the point-to-point domain and supplies
 * a fresh instance for cloning.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.Asset;

import javax.jms.QueueConnection;

/**
 * Wrapper for {@link QueueConnection} created from {@link QueueConnectionFactory}.
 */
@AssetClass(//NO I18n
    tag = "QueueConnectionFromFactory",
    type = "javax.jms.Connection",
    subTypes = "javax.jms.QueueConnection",
    categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
    typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.connection", //$NON-NLS-1$
    classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.queue.connection.from.factory", //$NON-NLS-1$
    descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.queue.connection.from.factory")
public class JmsQueueConnectionFromFactoryAsset extends AbstractJmsConnectionFromFactoryAsset<QueueConnection> {

    /**
     * Must match the tag in the class annotation.
     */
    @NonNls
    public static final String TAG = "QueueConnectionFromFactory";

    public JmsQueueConnectionFromFactoryAsset() {
        // Fixes the domain to point-to-point, so this connection is treated as queue-only.
        super(JmsDomain.POINT_TO_POINT);
    }

    /**
     * Creates an empty instance of this class and lets the superclass copy the current settings
     * into it, so the clone keeps its concrete type.
     */
    public Asset<QueueConnection> deepClone() {
        return super.copyTo(new JmsQueueConnectionFromFactoryAsset());
    }

}
