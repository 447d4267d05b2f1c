/*
 * Describes an XA topic connection factory that is looked up through JNDI as an asset. It is
 * hidden from normal usage and registered under its own tag, with the XA topic factory interface
 * as its lookup base class. Under searchThisBefore it lists both the generic JNDI XA factory asset
 * and the JNDI topic factory asset. Lookup and copying are left to the XA superclass; this class
 * only supplies a fresh instance for cloning.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.api.annotations.asset.jndi.JndiLookupAssetClass;
import com.obvelor.lisa.asset.Asset;

import javax.jms.XATopicConnectionFactory;

/**
 * Wrapper for {@link XATopicConnectionFactory} retrieved from JNDI.
 */
@AssetClass(//NO I18n
    tag = "JndiXATopicConnectionFactory",
    type = "javax.jms.XAConnectionFactory",
    subTypes = "javax.jms.XATopicConnectionFactory",
    usages = {AssetClassUsage.HIDDEN},
    categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
    typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.xa.connection.factory", //$NON-NLS-1$
    classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.jndi.xa.topic.connection.factory", //$NON-NLS-1$
    descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.jndi.xa.topic.connection.factory")
@JndiLookupAssetClass(//NO I18n
    lookupBaseClass = "javax.jms.XATopicConnectionFactory",
    searchThisBefore = {"com.obvelor.lisa.messaging.asset.JmsJndiXaConnectionFactoryAsset",
                        "com.obvelor.lisa.messaging.asset.JmsJndiTopicConnectionFactoryAsset"})
public class JmsJndiXaTopicConnectionFactoryAsset extends AbstractJmsJndiXaConnectionFactoryAsset<XATopicConnectionFactory> {

    // A tag of its own, so a saved topic factory is read back as this class.
    @NonNls
    public static final String TAG = "JndiXATopicConnectionFactory";

    // Copies the current settings into a new instance of this class through the superclass, so the
    // clone keeps its concrete type.
    public Asset<XATopicConnectionFactory> deepClone() {
        return super.copyTo(new JmsJndiXaTopicConnectionFactoryAsset());
    }

}
