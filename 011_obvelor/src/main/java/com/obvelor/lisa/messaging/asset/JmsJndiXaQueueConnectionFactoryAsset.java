/*
 * Describes an XA queue connection factory that is looked up through JNDI as an asset. It is
 * hidden from normal usage and registered under its own tag, with the XA queue factory interface
 * as its lookup base class. Under searchThisBefore it lists both the generic JNDI XA factory asset
 * and the JNDI queue factory asset. Lookup and copying are left to the XA superclass; this class
 * only supplies a fresh instance for cloning.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.api.annotations.asset.jndi.JndiLookupAssetClass;
import com.obvelor.lisa.asset.Asset;

import javax.jms.XAQueueConnectionFactory;

/**
 * Wrapper for {@link XAQueueConnectionFactory} retrieved from JNDI.
 */
@AssetClass(//NO I18n
    tag = "JndiXAQueueConnectionFactory",
    type = "javax.jms.XAConnectionFactory",
    subTypes = "javax.jms.XAQueueConnectionFactory",
    usages = {AssetClassUsage.HIDDEN},
    categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
    typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.xa.connection.factory", //$NON-NLS-1$
    classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.jndi.xa.queue.connection.factory", //$NON-NLS-1$
    descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.jndi.xa.queue.connection.factory")
@JndiLookupAssetClass(//NO I18n
    lookupBaseClass = "javax.jms.XAQueueConnectionFactory",
    searchThisBefore = {"com.obvelor.lisa.messaging.asset.JmsJndiXaConnectionFactoryAsset",
                        "com.obvelor.lisa.messaging.asset.JmsJndiQueueConnectionFactoryAsset"})
public class JmsJndiXaQueueConnectionFactoryAsset extends AbstractJmsJndiXaConnectionFactoryAsset<XAQueueConnectionFactory> {

    // A tag of its own, so a saved queue factory is read back as this class.
    @NonNls
    public static final String TAG = "JndiXAQueueConnectionFactory";

    // Copies the current settings into a new instance of this class through the superclass, so the
    // clone keeps its concrete type.
    public Asset<XAQueueConnectionFactory> deepClone() {
        return super.copyTo(new JmsJndiXaQueueConnectionFactoryAsset());
    }

}
