/*
 * Point-to-point variant of the direct TIBCO connection factory asset, typed as
 * QueueConnectionFactory. Its annotation lists the queue factory as a subtype of the generic JMS
 * factory type and names the generic asset class in searchThisAfter. The topic variant in turn
 * names this class.
 */
package com.obvelor.lisa.messaging.providers.tibco;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.asset.JmsDomain;

import javax.jms.QueueConnectionFactory;

@AssetClass(tag = TibcoDirectQueueConnectionFactoryAsset.TAG, type = "javax.jms.ConnectionFactory", subTypes = {"javax.jms.QueueConnectionFactory"}, searchThisAfter = TibcoDirectConnectionFactoryAsset.CLASS, categoryI18N = "com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#asset.category.tibco", typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.connection.factory", classI18N = "com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#asset.class.queue.connection.factory", descriptionI18N = "com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#asset.desc.queue.connection.factory")
public class TibcoDirectQueueConnectionFactoryAsset extends AbstractTibcoDirectConnectionFactoryAsset<QueueConnectionFactory> {
    @NonNls
    public static final String TAG = "TibcoDirectQueueConnectionFactory";
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.messaging.providers.tibco.TibcoDirectQueueConnectionFactoryAsset";

    public TibcoDirectQueueConnectionFactoryAsset() {
        // Point-to-point is the JMS queue domain, matching the QueueConnectionFactory type
        // parameter.
        super(JmsDomain.POINT_TO_POINT);
    }

    @Override
    public Asset<QueueConnectionFactory> deepClone() {
        // The new instance is built with POINT_TO_POINT before copyTo receives it, so the clone
        // keeps this class and domain.
        return super.copyTo(new TibcoDirectQueueConnectionFactoryAsset());
    }

    @Override
    public String generateName(AssetContext context) {
        // Whatever getUrl returns becomes the single argument of the localized display name.
        return ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoDirectQueueConnectionFactoryAsset.str.0", new String[]{getUrl()});
    }
}
