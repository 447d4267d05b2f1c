/*
 * Publish/subscribe variant of the direct TIBCO connection factory asset, typed as
 * TopicConnectionFactory. Its annotation lists the topic factory as a subtype of the generic JMS
 * factory type and names the queue asset class in searchThisAfter, making it the last link after
 * the generic and queue classes.
 */
package com.obvelor.lisa.messaging.providers.tibco;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.asset.JmsDomain;

import javax.jms.TopicConnectionFactory;

@AssetClass(tag = TibcoDirectTopicConnectionFactoryAsset.TAG, type = "javax.jms.ConnectionFactory", subTypes = {"javax.jms.TopicConnectionFactory"}, searchThisAfter = TibcoDirectQueueConnectionFactoryAsset.CLASS, categoryI18N = "com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#asset.category.tibco", typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.connection.factory", classI18N = "com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#asset.class.topic.connection.factory", descriptionI18N = "com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#asset.desc.topic.connection.factory")
public class TibcoDirectTopicConnectionFactoryAsset extends AbstractTibcoDirectConnectionFactoryAsset<TopicConnectionFactory> {
    @NonNls
    public static final String TAG = "TibcoDirectTopicConnectionFactory";
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.messaging.providers.tibco.TibcoDirectTopicConnectionFactoryAsset";

    public TibcoDirectTopicConnectionFactoryAsset() {
        // PUB_SUB is the JMS topic domain, matching the TopicConnectionFactory type parameter.
        super(JmsDomain.PUB_SUB);
    }

    @Override
    public Asset<TopicConnectionFactory> deepClone() {
        // The new instance already carries PUB_SUB from its constructor before copyTo fills it, so
        // the clone keeps this class and domain.
        return super.copyTo(new TibcoDirectTopicConnectionFactoryAsset());
    }

    @Override
    public String generateName(AssetContext context) {
        return ModuleTibco.resources.get("autogen.messaging.providers.tibco.TibcoDirectTopicConnectionFactoryAsset.str.0", new String[]{getUrl()});
    }
}
