/*
 * Asset for a TIBCO connection factory that serves both JMS domains (JmsDomain.ALL). The shared
 * setup lives in the abstract base class; this class supplies the domain, a clone of the same type
 * and a display name built from the URL.
 */
package com.obvelor.lisa.messaging.providers.tibco;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.asset.JmsDomain;

import javax.jms.ConnectionFactory;

@AssetClass(tag = TibcoDirectConnectionFactoryAsset.TAG, type = "javax.jms.ConnectionFactory", categoryI18N = "com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#asset.category.tibco", typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.connection.factory", classI18N = "com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#asset.class.connection.factory", descriptionI18N = "com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#asset.desc.connection.factory")
public class TibcoDirectConnectionFactoryAsset extends AbstractTibcoDirectConnectionFactoryAsset<ConnectionFactory> {
    @NonNls
    public static final String TAG = "TibcoDirectConnectionFactory";
    /**
     * Fully qualified class name; the queue factory's annotation names it in searchThisAfter.
     */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.messaging.providers.tibco.TibcoDirectConnectionFactoryAsset";

    public TibcoDirectConnectionFactoryAsset() {
        super(JmsDomain.ALL);
    }

    @Override
    public Asset<ConnectionFactory> deepClone() {
        // The fresh instance already carries JmsDomain.ALL from its constructor, and copyTo is
        // given it, so the result keeps this concrete type.
        return super.copyTo(new TibcoDirectConnectionFactoryAsset());
    }

    @Override
    public String generateName(AssetContext context) {
        return ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoDirectConnectionFactoryAsset.str.0", new String[]{getUrl()});
    }
}
