/*
 * Describes a generic XA connection factory that is looked up through JNDI as an asset. It is
 * marked hidden in its usages and lists the non-XA JNDI connection factory asset under
 * searchThisBefore. The XA superclass does the work, and no domain is passed here. The class only
 * supplies its tag and a fresh instance for cloning.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.api.annotations.asset.jndi.JndiLookupAssetClass;
import com.obvelor.lisa.asset.Asset;

import javax.jms.XAConnectionFactory;

/**
 * Wrapper for {@link XAConnectionFactory} retrieved from JNDI.
 */
@AssetClass(//NO I18n
    tag = "JndiXAConnectionFactory",
    type = "javax.jms.XAConnectionFactory",
    usages = {AssetClassUsage.HIDDEN},
    categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
    typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.xa.connection.factory", //$NON-NLS-1$
    classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.jndi.xa.connection.factory", //$NON-NLS-1$
    descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.jndi.xa.connection.factory")
@JndiLookupAssetClass(//NO I18n
    lookupBaseClass = "javax.jms.XAConnectionFactory",
    searchThisBefore = {"com.obvelor.lisa.messaging.asset.JmsJndiConnectionFactoryAsset"})
public class JmsJndiXaConnectionFactoryAsset extends AbstractJmsJndiXaConnectionFactoryAsset<XAConnectionFactory> {

    // The queue and topic XA factory assets have tags of their own.
    @NonNls
    public static final String TAG = "JndiXAConnectionFactory";

    // Creates an empty instance of this class and lets the superclass copy the current settings
    // into it, so the clone keeps its concrete type.
    public Asset<XAConnectionFactory> deepClone() {
        return super.copyTo(new JmsJndiXaConnectionFactoryAsset());
    }

}
